/*
 * Walks the user through linking the app to a registration id using three values of state: 0 means
 * the id still has to be checked, 1 means the server found it (or the user chose to register
 * anyway) and a commit is pending, and 2 means the commit succeeded. The single button drives all
 * three: in state 0 it calls inquireForRegister, in state 1 commitRegistration, and in state 2 it
 * closes the activity. Both server calls are JSON POSTs queued through Communication, and their
 * callbacks move the state forward, re-enable the button and show dialogs. Results are written to
 * the shared preferences file, either as a full registration or, when the user skips, as just the
 * completion flag.
 */
package gr.ixnonia.android.brevetgps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RegisterActivity extends AppCompatActivity {

    Button bt_check;
    TextView tv_registrationMessage;
    EditText et_registrationId;
    TextView tv_registrationName;
    Context myContext;
    String dialogTitle;
    SharedPreferences sharedPreferences;

    int state = 0 ;     // 0 start/reset 1 check done 2 done
    /**
     * Holds each dialog shown from inquireForRegister, so that onBackPressed can check it and do
     * nothing while one of those dialogs is open.
     */
    AlertDialog alertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        myContext = this;
        dialogTitle = getString(R.string.register_dialoge_title);
        // Opened in private mode; both saveToPreferences overloads write to this file.
        sharedPreferences = this.getSharedPreferences(Various.SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
        setContentView(R.layout.activity_register);

        tv_registrationMessage = findViewById(R.id.tv_registrationMessage);
        et_registrationId = findViewById(R.id.et_registrationId);
        tv_registrationName = findViewById(R.id.tv_registrationName);
        bt_check = findViewById(R.id.bt_check);

        // Gaining focus means the user may change the id, so any earlier check result is dropped:
        // the name is cleared, the button returns to its check label and enabled state, and state
        // goes back to 0, which forces a fresh check after an edit.
        et_registrationId.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus){
                tv_registrationName.setText(R.string.empty_string);
                bt_check.setText(R.string.button_check);
                bt_check.setEnabled(true);
                bt_check.setClickable(true);
                state = 0;
            }
        });

        // Focus is cleared first so that tapping the field again fires the focus listener and
        // resets the state. The button is disabled before each server call so a second tap cannot
        // queue another request, and the request's callbacks enable it again.
        bt_check.setOnClickListener(v -> {
            et_registrationId.clearFocus();
            if (state == 0){
                bt_check.setEnabled(false);
                bt_check.setClickable(false);
                inquireForRegister();
            } else if (state == 1) {
                bt_check.setEnabled(false);
                bt_check.setClickable(false);
                commitRegistration();
            } else if (state == 2){
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a dialog from inquireForRegister is open, so that dialog has to
        // be answered first.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        // Before a commit has succeeded, leaving asks for confirmation; choosing skip stores only
        // the completion flag, so the id, code and name keys keep whatever they held before.
        if (state != 2) {
            new AlertDialog.Builder(RegisterActivity.this)
                    .setTitle(dialogTitle)
                    .setMessage(R.string.register_skip_message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.register_skip_button, (dialog, which) -> {
                        saveToPreferences();
                        finish();
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    private void inquireForRegister() {
        Integer registrationId = Various.parseInteger(et_registrationId.getText().toString());
        if (registrationId == null) {
            // no usable registrationId given: offer to skip registration
            alertDialog = new AlertDialog.Builder(RegisterActivity.this)
                    .setTitle(dialogTitle)
                    .setMessage(R.string.register_skip_message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.register_skip_button, (dialog, which) -> {
                        saveToPreferences();
                        finish();
                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                        // No keeps the user on this screen; the click handler had disabled the
                        // button, so it is enabled here for another try.
                        bt_check.setEnabled(true);
                        bt_check.setClickable(true);
                    })
                    .show();
            return;
        }
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("registrationId", registrationId);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // registrationId is captured by the response handler, which compares it with the field's
        // current value to detect a stale answer.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Various.REQUEST_REGISTRATION_BY_REGISTRATION_ID, jsonRequest, response -> {
            try {
                Timber.i("onResponse " + response);
                // The id was edited while this request was pending: the answer is for another id
                if (!registrationId.equals(Various.parseInteger(et_registrationId.getText().toString())))
                    return;
                JSONObject jsonRegistrationObject = null;
                try {
                    // A missing registrationObject key is caught and left as null, and the next
                    // branch treats that as an id the server does not know.
                    jsonRegistrationObject = response.getJSONObject("registrationObject");
                }catch (JSONException ignored) {}
                // The button is enabled here for the not-found, duplicate and success branches
                // below; a stale answer returned earlier and leaves the button to the focus
                // listener.
                bt_check.setEnabled(true);
                bt_check.setClickable(true);
                if (jsonRegistrationObject == null){
                    tv_registrationName.setText(R.string.empty_string);
                    alertDialog = new AlertDialog.Builder(myContext)
                            .setTitle(dialogTitle)
                            .setMessage(R.string.register_missing_registration_id_message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes moves to state 1 with no name shown, so the next tap
                                    // commits the unknown id; No leaves state at 0 for another
                                    // check.
                                    state = 1;
                                    bt_check.setText(R.string.register_anyway);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    return;
                }
                // duplicate and name are required: if either is missing, getBoolean or getString
                // throws and the catch below clears the name and re-enables the button.
                boolean duplicate = response.getBoolean("duplicate");
                String name = jsonRegistrationObject.getString("name");
                tv_registrationName.setText(Various.nvl(name, getString(R.string.empty_string)));
                if (duplicate) {
                    alertDialog = new AlertDialog.Builder(myContext)
                            .setTitle(dialogTitle)
                            .setMessage(R.string.registration_duplicate_message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes here stores only the completion flag and closes, without
                                    // committing this id; No stays in state 0.
                                    saveToPreferences();
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    return;
                }
                // The id is known and not a duplicate, so the next tap on the button commits it.
                state = 1;
                bt_check.setText(R.string.yes_this_is_me);
                bt_check.requestFocus();
            } catch (Exception e) {
                Timber.i("onResponse Exception:" + e.getMessage());
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                tv_registrationName.setText(R.string.empty_string);
                bt_check.setEnabled(true);
                bt_check.setClickable(true);
            }
        }, error -> {
            // A network or HTTP failure: simplifyVolleyError turns the error into the toast text,
            // and state stays at 0 so the user can check again.
            Timber.i("onError " + error.getMessage());
            Toast.makeText(getApplicationContext(), Various.simplifyVolleyError(error), Toast.LENGTH_LONG).show();
            tv_registrationName.setText(R.string.empty_string);
            bt_check.setEnabled(true);
            bt_check.setClickable(true);
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Accept-Language", BrevetGpsApp.getCurrentLocale().getLanguage());
                return params;
            }
        };
        Communication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void commitRegistration() {
        // The id is parsed again from the field. It cannot differ from the checked, non-null id,
        // because editing resets state to 0 and an answer for an older id is dropped.
        // Integer.toString in saveToPreferences unboxes it and relies on this.
        Integer registrationId = Various.parseInteger(et_registrationId.getText().toString());
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("registrationId", registrationId);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // The response must carry registrationObject with a name, plus registrationIdCode; if any
        // of these is missing, getJSONObject or getString throws, the catch shows the message and
        // state stays 1, so another tap retries the commit.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Various.COMMIT_REGISTRATION_BY_REGISTRATION_ID, jsonRequest, response -> {
            try {
                Timber.i("onResponse " + response);
                bt_check.setEnabled(true);
                bt_check.setClickable(true);
                JSONObject jsonRegistrationObject = response.getJSONObject("registrationObject");
                String registrationIdCode = response.getString("registrationIdCode");
                String name = jsonRegistrationObject.getString("name");
                // Saved before the views change, so the preferences and the broadcast already hold
                // the new values by the time state becomes 2.
                saveToPreferences(registrationId, registrationIdCode, name);
                tv_registrationName.setText(Various.nvl(name, ""));
                state = 2;
                bt_check.setText(R.string.done);
                bt_check.requestFocus();
                // The field can no longer gain focus, which would otherwise reset state to 0 after
                // the registration was saved.
                et_registrationId.setFocusable(false);
                et_registrationId.setEnabled(false);
            } catch (Exception e) {
                Timber.i("onResponse Exception:" + e.getMessage());
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                bt_check.setEnabled(true);
                bt_check.setClickable(true);
            }
        }, error -> {
            // State stays 1 on failure, so another tap sends the commit again.
            Timber.i("onError " + error.getMessage());
            Toast.makeText(getApplicationContext(), Various.simplifyVolleyError(error), Toast.LENGTH_LONG).show();
            bt_check.setEnabled(true);
            bt_check.setClickable(true);
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Accept-Language", BrevetGpsApp.getCurrentLocale().getLanguage());
                return params;
            }
        };
        Communication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Stores a completed registration: the flag, the id as a decimal string (1234 becomes "1234"),
     * the code and the name, then announces the change.
     */
    private void saveToPreferences(Integer registrationId, String registrationIdCode, String name) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Various.SHARED_PREFERENCE_REGISTRATION_COMPLETE, true);
        editor.putString(Various.SHARED_PREFERENCE_REGISTRATION_ID, Integer.toString(registrationId));
        editor.putString(Various.SHARED_PREFERENCE_REGISTRATION_ID_CODE, registrationIdCode);
        editor.putString(Various.SHARED_PREFERENCE_REGISTRATION_NAME, name);
        // commit writes synchronously before the broadcast is sent, so a receiver of
        // RELOAD_PREFS_INTENT that reads the file sees all four values.
        editor.commit();
        Timber.i("send RELOAD_PREFS_INTENT broadcast");
        sendBroadcast(new Intent(Various.RELOAD_PREFS_INTENT));
    }

    /**
     * Used by the skip paths: it sets only the completion flag, writes no id, code or name, and
     * sends no broadcast.
     */
    private void saveToPreferences() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Various.SHARED_PREFERENCE_REGISTRATION_COMPLETE, true);
        editor.commit();
    }
}
