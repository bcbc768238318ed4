/*
 * Shows the app's settings from the shared preferences file, hides entries that do not apply, and
 * keeps the shown summaries in step with the stored values. onCreate reads the registration values
 * once into fields and prunes the screen. Outside debug mode it also resets the location method,
 * then fills the summaries and starts listening for changes. Each change is checked or trimmed,
 * written back and re-summarised. Changes to the interval or login fields are also announced with
 * a reload broadcast. The listener registered at the end of onCreate is removed in onDestroy.
 */
package gr.ixnonia.android.brevetgps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import timber.log.Timber;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    Context		context;
    SharedPreferences sharedPreferences;
    /**
     * Loaded once in onCreate, and setSummary formats the registration entries from these fields
     * rather than from the current stored values.
     */
    String registrationId;
    String registrationIdCode;
    String registrationName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
        getPreferenceManager().setSharedPreferencesName(Various.SHARED_PREFERENCES_FILE_NAME);
        addPreferencesFromResource(R.xml.preferences);

        sharedPreferences = getSharedPreferences(Various.SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
        registrationId = sharedPreferences.getString(Various.SHARED_PREFERENCE_REGISTRATION_ID, "");
        registrationIdCode = sharedPreferences.getString(Various.SHARED_PREFERENCE_REGISTRATION_ID_CODE, "");
        registrationName = sharedPreferences.getString(Various.SHARED_PREFERENCE_REGISTRATION_NAME, "");

        PreferenceCategory preferenceCategoryUser = (PreferenceCategory) findPreference("PreferenceCategoryUser");
        Preference preferenceRegistrationId =  findPreference(Various.SHARED_PREFERENCE_REGISTRATION_ID);
        Preference preferenceRegistrationIdCode =  findPreference(Various.SHARED_PREFERENCE_REGISTRATION_ID_CODE);
        Preference preferenceRegistrationKey =  findPreference(getString(R.string.preference_registration_key));

        // With no id, both the id and code entries are hidden; with an id but an empty code, only
        // the code entry is hidden.
        if (registrationId.length() == 0) {
            // Do not show registration fields if we don't have a registration id.
            preferenceCategoryUser.removePreference(preferenceRegistrationId);
            preferenceCategoryUser.removePreference(preferenceRegistrationIdCode);
        } else if (registrationIdCode.length() == 0) {
            preferenceCategoryUser.removePreference(preferenceRegistrationIdCode);
        }

        // Outside debug mode the location-method choice is hidden. Removing the key makes
        // MainActivity fall back to its alarm default on the next start.
        if (!sharedPreferences.getBoolean(Various.SHARED_PREFERENCE_DEBUG_MODE, false)) {
            PreferenceCategory preferenceCategoryLocationMethod = (PreferenceCategory) findPreference("PreferenceCategoryLocationMethod");
            getPreferenceScreen().removePreference(preferenceCategoryLocationMethod);

            // Reset to the default location method
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(Various.SHARED_PREFERENCE_LOCATION_METHOD);
            editor.apply();
        }

        Prefs prefs = new Prefs(context);
        if (!prefs.isAnyCredential()) {
            // The register entry is active only when no credential exists. finish() closes this
            // screen so that leaving registration does not land back on settings.
            preferenceRegistrationKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(context, RegisterActivity.class));
                    finish();
                    return true;
                }
            });
        } else {
            preferenceCategoryUser.removePreference(preferenceRegistrationKey);
        }

        // Initial summaries are set here because the change listener below fires only on later
        // edits.
        setSummary(sharedPreferences, Various.SHARED_PREFERENCE_SAMPLE_INTERVAL);
        setSummary(sharedPreferences, Various.SHARED_PREFERENCE_USERNAME);
        setSummary(sharedPreferences, Various.SHARED_PREFERENCE_PASSWORD);
        setSummary(sharedPreferences, Various.SHARED_PREFERENCE_REGISTRATION_ID);
        setSummary(sharedPreferences, Various.SHARED_PREFERENCE_REGISTRATION_ID_CODE);
        setSummary(sharedPreferences, Various.SHARED_PREFERENCE_LOCATION_METHOD);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // All corrections go into one editor that is applied at the end. Writing a corrected value
        // back can trigger this listener again for that key, and the second pass then sees a valid
        // or already-trimmed value.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (key.equals(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL)) {
            try {
                // Text that is not a number, such as "abc", throws and is replaced by the default
                // with an error toast. A number below the minimum is raised to the minimum.
                int val = Integer.parseInt(sharedPreferences.getString(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL, Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_DEFAULT_VALUE));
                if (val < Integer.parseInt(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_MIN_VALUE)) {
                    Toast.makeText(this, R.string.preference_frequency_interval_min, Toast.LENGTH_SHORT).show();
                    editor.putString(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL, Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_MIN_VALUE);
                }
                // Entering 378 as the interval toggles debug mode
                if (val == Various.SHARED_PREFERENCE_DEBUG_TOGGLE_SAMPLE_INTERVAL_VALUE) {
                    boolean newSetting = !sharedPreferences.getBoolean(Various.SHARED_PREFERENCE_DEBUG_MODE, false);
                    editor.putBoolean(Various.SHARED_PREFERENCE_DEBUG_MODE, newSetting);
                    Toast.makeText(this, "DebugMode is " + (newSetting ? "ON" : "OFF"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.preference_frequency_interval_error, Toast.LENGTH_SHORT).show();
                editor.putString(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL, Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_DEFAULT_VALUE);
            }
        }

        if (key.equals(Various.SHARED_PREFERENCE_USERNAME) || key.equals(Various.SHARED_PREFERENCE_PASSWORD)) {
            // Surrounding spaces are removed, so " bob " is stored as "bob" and the credential
            // checks in Prefs see the trimmed text.
            editor.putString(key, sharedPreferences.getString(key, "").trim());
        }

        // apply updates the in-memory values at once, so the setSummary call that follows already
        // reads the corrected value.
        editor.apply();
        setSummary(sharedPreferences, key);

        // Only these keys trigger a reload broadcast, so code listening for RELOAD_PREFS_INTENT
        // re-reads the settings after they change.
        if (key.equals(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL) || key.equals(Various.SHARED_PREFERENCE_USERNAME) || key.equals(Various.SHARED_PREFERENCE_PASSWORD)) {
            Timber.i("send RELOAD_PREFS_INTENT broadcast");
            this.sendBroadcast(new Intent(Various.RELOAD_PREFS_INTENT));
        }

    }

    /**
     * Keys with no preference on screen are ignored. The interval uses the singular word only for
     * exactly "1", and the location method shows the label of the matching list entry, leaving the
     * summary unchanged when no entry matches.
     */
    @SuppressWarnings("deprecation")
    private void setSummary(SharedPreferences sharedPreferences, String key) {
        Preference p = findPreference(key);
        if (p == null) return;

        String val = sharedPreferences.getString(key, "");

        if (key.equals(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL)) {
            p.setSummary(String.format(getString(R.string.preference_frequency_format), val,
                    getText(val.equals("1")? R.string.literal_minute: R.string.literal_minutes)));
        } else if (key.equals(Various.SHARED_PREFERENCE_PASSWORD)) {
            if (val.length() > 0) {
                // A fresh char array is filled with '\0', and each one is replaced by '*', so
                // "abc" shows as "***" without revealing the password.
                String pass = new String(new char[val.length()]).replace('\0', '*');
                p.setSummary(pass);
            } else {
                p.setSummary(R.string.preference_default_password_summary);
            }
        } else if (key.equals(Various.SHARED_PREFERENCE_USERNAME)) {
            if (val.length() > 0) {
                p.setSummary(val);
            } else {
                p.setSummary(R.string.preference_default_username_summary);
            }
        } else if (key.equals(Various.SHARED_PREFERENCE_REGISTRATION_ID)) {
            p.setSummary(Various.concatWithDelimiter(" - ", registrationId, registrationName));
        } else if (key.equals(Various.SHARED_PREFERENCE_REGISTRATION_ID_CODE)) {
            p.setSummary(Various.nvl(registrationIdCode, ""));
        } else if (key.equals(Various.SHARED_PREFERENCE_LOCATION_METHOD)) {
            if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                int i = listPref.findIndexOfValue(val);
                if (i >= 0) {
                    p.setSummary(listPref.getEntries()[i]);
                }
            }
        }
    }

}
