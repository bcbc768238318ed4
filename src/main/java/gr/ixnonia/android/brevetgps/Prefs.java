/*
 * Reads the stored login and registration values once, at construction, and tells whether a usable
 * credential exists. Username and password are preferred over a registration id when both are
 * present. The put methods copy the chosen kind into a JSON body or a parameter map, and
 * describeUser gives matching display text. Every method works from that snapshot, so a new
 * instance is needed to see later changes.
 */
package gr.ixnonia.android.brevetgps;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Prefs {

	String	username;
	String	password;
	/**
	 * Kept as an Integer, so null marks an id that is absent.
	 */
	Integer	registrationId;
	String	registrationIdCode;
	String	registrationName;
	
	public Prefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Various.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        username = sharedPreferences.getString(Various.SHARED_PREFERENCE_USERNAME, null);
        password = sharedPreferences.getString(Various.SHARED_PREFERENCE_PASSWORD, null);

        registrationId = Various.parseInteger(sharedPreferences.getString(Various.SHARED_PREFERENCE_REGISTRATION_ID, null));
        registrationIdCode = sharedPreferences.getString(Various.SHARED_PREFERENCE_REGISTRATION_ID_CODE, null);
        registrationName = sharedPreferences.getString(Various.SHARED_PREFERENCE_REGISTRATION_NAME, null);
	}

	public boolean isAnyCredential() {
		return isUsernamePassword() || isRegistrationId();
	}
	
	public boolean isUsernamePassword() {
		return username != null && username.length() > 0 && password != null && password.length() > 0;
	}
	
	public boolean isRegistrationId() {
		// Only null values fail here; string lengths are not checked, unlike the username and
		// password test.
		return registrationId != null && registrationIdCode != null;
	}

	public void putCredentials(JSONObject json) throws JSONException {
		// When neither kind is present, nothing is written and the JSON is left as it was.
		if (isUsernamePassword()) {
			json.put("username", username);
			json.put("password", password);
		} else if (isRegistrationId()) {
			json.put("registrationId", registrationId);
			json.put("registrationIdCode", registrationIdCode);
		}
	}

	/**
	 * Makes the same choice as putCredentials but leaves out the password and the registration
	 * code.
	 */
	public void putCredentialsWithoutPassword(JSONObject json) throws JSONException {
		if (isUsernamePassword()) {
			json.put("username", username);
		} else if (isRegistrationId()) {
			json.put("registrationId", registrationId);
		}
	}

	public void putCredentials(Map<String, String> params) {
		if (isUsernamePassword()) {
			params.put("username", username);
			params.put("password", password);
		} else if (isRegistrationId()) {
			params.put("registrationId", registrationId.toString());
			params.put("registrationIdCode", registrationIdCode);
		}
	}

	public String describeUser() {
		// Stays empty when no credential is present, so the main screen then shows a blank user
		// line.
		String retValue = "";

		if (isUsernamePassword()) {
			retValue = username;
		} else if (isRegistrationId()) {
			retValue = Various.concatWithDelimiter(" - ", registrationId.toString(), registrationName);
		}
		return retValue;
	}

}
