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
    String registrationId;
    String registrationIdCode;
    String registrationName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
        getPreferenceManager().setSharedPreferencesName("brevetGps.conf");
        addPreferencesFromResource(R.xml.preferences);

        sharedPreferences = getSharedPreferences("brevetGps.conf", MODE_PRIVATE);
        registrationId = sharedPreferences.getString("RegistrationId", "");
        registrationIdCode = sharedPreferences.getString("RegistrationIdCode", "");
        registrationName = sharedPreferences.getString("RegistrationName", "");

        PreferenceCategory preferenceCategoryUser = (PreferenceCategory) findPreference("PreferenceCategoryUser");
        Preference preferenceRegistrationId =  findPreference("RegistrationId");
        Preference preferenceRegistrationIdCode =  findPreference("RegistrationIdCode");
        Preference preferenceRegistrationKey =  findPreference(getString(R.string.preference_registration_key));

        if (registrationId.length() == 0) {
            // Do not show registration fields if we don't have a registration id.
            preferenceCategoryUser.removePreference(preferenceRegistrationId);
            preferenceCategoryUser.removePreference(preferenceRegistrationIdCode);
        } else if (registrationIdCode.length() == 0) {
            preferenceCategoryUser.removePreference(preferenceRegistrationIdCode);
        }

        if (!sharedPreferences.getBoolean("DebugMode", false)) {
            PreferenceCategory preferenceCategoryLocationMethod = (PreferenceCategory) findPreference("PreferenceCategoryLocationMethod");
            getPreferenceScreen().removePreference(preferenceCategoryLocationMethod);

            // Reset to the default location method
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("LocationMethod");
            editor.apply();
        }

        Prefs prefs = new Prefs(context);
        if (!prefs.isAnyCredential()) {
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

        setSummary(sharedPreferences, "SampleInterval");
        setSummary(sharedPreferences, "Username");
        setSummary(sharedPreferences, "Password");
        setSummary(sharedPreferences, "RegistrationId");
        setSummary(sharedPreferences, "RegistrationIdCode");
        setSummary(sharedPreferences, "LocationMethod");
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
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (key.equals("SampleInterval")) {
            try {
                int val = Integer.parseInt(sharedPreferences.getString("SampleInterval", Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_DEFAULT_VALUE));
                if (val < Integer.parseInt(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_MIN_VALUE)) {
                    Toast.makeText(this, R.string.preference_frequency_interval_min, Toast.LENGTH_SHORT).show();
                    editor.putString("SampleInterval", Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_MIN_VALUE);
                }
                // Entering 378 as the interval toggles debug mode
                if (val == Various.SHARED_PREFERENCE_DEBUG_TOGGLE_SAMPLE_INTERVAL_VALUE) {
                    boolean newSetting = !sharedPreferences.getBoolean("DebugMode", false);
                    editor.putBoolean("DebugMode", newSetting);
                    Toast.makeText(this, "DebugMode is " + (newSetting ? "ON" : "OFF"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.preference_frequency_interval_error, Toast.LENGTH_SHORT).show();
                editor.putString("SampleInterval", Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_DEFAULT_VALUE);
            }
        }

        if (key.equals("Username") || key.equals("Password")) {
            editor.putString(key, sharedPreferences.getString(key, "").trim());
        }

        editor.apply();
        setSummary(sharedPreferences, key);

        if (key.equals("SampleInterval") || key.equals("Username") || key.equals("Password")) {
            Timber.i("send RELOAD_PREFS_INTENT broadcast");
            this.sendBroadcast(new Intent("gr.ixnonia.android.brevetgps.RELOAD_PREFS"));
        }

    }

    @SuppressWarnings("deprecation")
    private void setSummary(SharedPreferences sharedPreferences, String key) {
        Preference p = findPreference(key);
        if (p == null) return;

        String val = sharedPreferences.getString(key, "");

        if (key.equals("SampleInterval")) {
            p.setSummary(String.format(getString(R.string.preference_frequency_format), val,
                    getText(val.equals("1")? R.string.literal_minute: R.string.literal_minutes)));
        } else if (key.equals("Password")) {
            if (val.length() > 0) {
                String pass = new String(new char[val.length()]).replace('\0', '*');
                p.setSummary(pass);
            } else {
                p.setSummary(R.string.preference_default_password_summary);
            }
        } else if (key.equals("Username")) {
            if (val.length() > 0) {
                p.setSummary(val);
            } else {
                p.setSummary(R.string.preference_default_username_summary);
            }
        } else if (key.equals("RegistrationId")) {
            p.setSummary(Various.concatWithDelimiter(" - ", registrationId, registrationName));
        } else if (key.equals("RegistrationIdCode")) {
            p.setSummary(Various.nvl(registrationIdCode, ""));
        } else if (key.equals("LocationMethod")) {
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
