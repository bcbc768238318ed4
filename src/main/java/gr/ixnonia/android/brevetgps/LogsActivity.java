/*
 * Shows the device's logcat dump in a scrolling text view and lets the user post it to a server.
 * onResume reads the log into a field and shows it. The button disables itself and calls
 * uploadLogcat, which queues a POST with the stored credentials plus that field. Both the success
 * listener and the error listener restore the button.
 */
package gr.ixnonia.android.brevetgps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class LogsActivity extends AppCompatActivity {
    TextView tv_logContent;
    Button bt_submitLog;

    SharedPreferences sharedPreferences;
    /**
     * Null until the first onResume; an upload sends the text read at the last resume, not a fresh
     * dump.
     */
    String logcatContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        tv_logContent = findViewById(R.id.tv_registrationMessage);
        tv_logContent.setMovementMethod(new ScrollingMovementMethod());
        // Buttons
        bt_submitLog = findViewById(R.id.bt_check);
        // The button is made unclickable until a response or error arrives, so repeated taps
        // cannot queue duplicate uploads.
        bt_submitLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bt_submitLog.setText(R.string.button_upload_busy);
                bt_submitLog.setClickable(false);
                Timber.i("Uploading logcat button pressed");
                uploadLogcat();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        sharedPreferences = getSharedPreferences(Various.SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);

        logcatContent = readLogcat();
        tv_logContent.setText(logcatContent);
    }


    private String readLogcat() {
        try {
            // The "-d" option makes logcat dump its buffer and exit, so the read loop below ends
            // at end of stream.
            Process process = Runtime.getRuntime().exec("logcat -d");
            try (BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {

                StringBuilder log = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line).append("\n");
                }
                Timber.e("Log file size is %d", log.length());
                return log.toString();
            } finally {
                // The process is destroyed in finally, so it is ended even when reading fails.
                process.destroy();
            }
        } catch (IOException e) {
            // On IOException the exception message replaces the log, so it is what gets shown and
            // uploaded.
            return e.getMessage();
        }
    }

    private void uploadLogcat() {

        Prefs prefs = new Prefs(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Various.REQUEST_UPLOAD_LOGCAT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley delivers listener callbacks on the main thread, so the button can be
                // changed here directly.
                Timber.i("onResponse " + response);
                bt_submitLog.setText(R.string.button_upload);
                bt_submitLog.setClickable(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.i("onError " + error.getMessage());
                bt_submitLog.setText(R.string.button_upload);
                bt_submitLog.setClickable(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                Timber.i("getting params");
                prefs.putCredentials(parameters);
                parameters.put("logcatContent", logcatContent);

                return parameters;
            }
        };

        Communication.getInstance().addToRequestQueue(stringRequest);

    }

}
