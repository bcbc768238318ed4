/*
 * Holds the app's shared constants and small static helpers. The constants cover broadcast action
 * names, the preference file and its keys, timing and accuracy limits, and the server endpoints.
 * Every endpoint is built from SERVER_PATH when the class is initialised. SERVER_PATH comes from a
 * system property if set, otherwise from an emulator check on the build fingerprint. The helpers
 * format and parse dates, shorten Volley errors, join strings and pick a non-null value.
 */
package gr.ixnonia.android.brevetgps;

import android.os.Build;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

public class Various {
    public static final String CHANNEL_ID = "LocationServiceNotificationChannel";
    public static final String CHANNEL_NAME = "Brevet GPS Channel";

    /**
     * Action strings for sendBroadcast. REFRESH follows a stored fix or an upload result;
     * UPDATE_DONE is sent when the single-location service is destroyed.
     */
    public static final String REFRESH_DATA_INTENT = "gr.ixnonia.android.brevetgps.REFRESH";
    public static final String UPDATE_DONE_INTENT = "gr.ixnonia.android.brevetgps.UPDATE_DONE";
    public static final String RELOAD_PREFS_INTENT = "gr.ixnonia.android.brevetgps.RELOAD_PREFS";


    /**
     * Opened with MODE_PRIVATE by the services and by UploadLocations.
     */
    static final String SHARED_PREFERENCES_FILE_NAME = "brevetGps.conf";

    // default values
    static final long CHECK_FOR_UPDATE_REMIND_INTERVAL_MILS = 30 * 24 * 3600 * 1000L; // 30 days
    static final int DEFAULT_FUSE_ACCELERATED_MODE_DURATION_SEC = 30;        // 30 seconds
    static final int DEFAULT_FUSE_ACCELERATED_INTERVAL_SEC = 2;              // 2 seconds
    /**
     * Meters; a fix passes when Location.getAccuracy() is at most this value.
     */
    static final int DEFAULT_ACCEPTABLE_ACCURACY = 100;                      // 100m
    /**
     * Compared with a strict less-than, so a fix exactly 10 seconds old is rejected.
     */
    static final long DEFAULT_ACCEPTABLE_LOCATION_AGE_SEC = 10;              // 10 seconds
    /**
     * Scaled by 1000 for postDelayed, so the single-location search gives up after 45,000 ms.
     */
    static final long DEFAULT_ALARM_LOCATION_SEARCH_DURATION_SEC = 45;
    /**
     * 12 * 3600 * 1000 = 43,200,000 ms.
     */
    static final long DISPLAY_FIX_MAX_TIME = 12 * 3600 * 1000L;     // 12h


    // versions
    static final String versionName = "0.72";
    static final int versionCode = 72;
    static final int NOTIFICATION_ID = 0x01;

    // local server when running in the emulator; the system property brevetgps.serverPath overrides both
    static final String SERVER_PATH = System.getProperty("brevetgps.serverPath", (isEmulator()) ?
            ("http://192.168.70.113:8080/BrevetGps") :
            ("https://www.tracker-server.example/TrackerWeb"));

    // server paths

    static final String LINK_HOME = "/home";
    static final String LINK_EVENT = "/event?eventUuid=";
    /**
     * These read SERVER_PATH through the class name while static fields are being initialised.
     * They must stay below its declaration, or they would capture null.
     */
    static final String REQUEST_SEND_LOCATIONS = Various.SERVER_PATH + "/mbl.updateUserLocation";
    static final String REQUEST_GET_ACTIVE_EVENTS = Various.SERVER_PATH + "/mbl.getActiveEvents";
    static final String REQUEST_EVENT_USER_ADD_REMOVE = Various.SERVER_PATH + "/mbl.eventUserAddRemove";
    static final String REQUEST_UPLOAD_LOGCAT = Various.SERVER_PATH + "/mbl.uploadLogcat";
    static final String REQUEST_CHECK_FOR_UPDATES = Various.SERVER_PATH + "/mbl.checkForUpdates";
    static final String REQUEST_REGISTRATION_BY_REGISTRATION_ID = Various.SERVER_PATH + "/mbl.requestRegistrationByRegistrationId";
    static final String COMMIT_REGISTRATION_BY_REGISTRATION_ID = Various.SERVER_PATH + "/mbl.commitRegistrationByRegistrationId";


    static final String SHARED_PREFERENCE_USERNAME = "Username";
    static final String SHARED_PREFERENCE_PASSWORD = "Password";
    static final String SHARED_PREFERENCE_SAMPLE_INTERVAL = "SampleInterval";
    static final String SHARED_PREFERENCE_DEBUG_MODE = "DebugMode";
    /**
     * The sample interval is stored as a string, so its default and minimum are strings too.
     */
    static final String SHARED_PREFERENCE_SAMPLE_INTERVAL_DEFAULT_VALUE = "5";
    static final String SHARED_PREFERENCE_SAMPLE_INTERVAL_MIN_VALUE = "1";
    static final String SHARED_PREFERENCE_REGISTRATION_ID = "RegistrationId";
    static final String SHARED_PREFERENCE_REGISTRATION_ID_CODE = "RegistrationIdCode";
    static final String SHARED_PREFERENCE_REGISTRATION_NAME = "RegistrationName";
    static final String SHARED_PREFERENCE_REGISTRATION_COMPLETE = "RegistrationComplete";
    static final String SHARED_PREFERENCE_STATUS = "Status";
    static final String SHARED_PREFERENCE_LOCATION_METHOD = "LocationMethod";
    static final String SHARED_PREFERENCE_CHECK_FOR_UPDATE_NOT_BEFORE_MILS = "CheckForUpdatesNotBeforeMils";

    static final int SHARED_PREFERENCE_DEBUG_TOGGLE_SAMPLE_INTERVAL_VALUE = 378;


    /**
     * Formats in the device's default time zone as a 24-hour clock.
     */
    static String formatTimeHHMMss(long mils) {
        return formatTimeHHMMss(new Date(mils));
    }

    static String getWebHomePage() {
        return Various.SERVER_PATH + Various.LINK_HOME;
    }

    /**
     * The uuid is appended as it is, as the query value after LINK_EVENT.
     */
    static String getWebEventPage(String eventUuid) {
        return Various.SERVER_PATH + Various.LINK_EVENT + eventUuid;
    }

    static String formatTimeHHMMss(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // must not be shared.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    static String formatTimeHHMM(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(date);
    }

    /**
     * dt must be non-null. A 16-character string picks the pattern without seconds, and any other
     * length expects seconds. Unparseable text returns null instead of throwing.
     */
    public static Date parseDateTimeISO(String dt) {
        // yyyy-MM-dd HH:mm:ss, or yyyy-MM-dd HH:mm when 16 characters long
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat((dt.length() == 16) ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss");
        try {
            return simpleDateFormat.parse(dt);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A null date gives null rather than an exception.
     */
    public static String formatDateTimeISO(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (date == null) {
            return null;
        } else {
            return simpleDateFormat.format(date);
        }
    }

    /**
     * Logs the fingerprint on every call, including the call made while SERVER_PATH is
     * initialised.
     */
    public static boolean isEmulator() {
        boolean emulator = Build.FINGERPRINT.contains("sdk_gphone");
        Timber.i("isEmulator Build.FINGERPRINT:" + Build.FINGERPRINT);
        Timber.i("isEmulator: %s", emulator ? "Running in emulator" : "Not running in emulator");
        return emulator;
    }

    /**
     * Gives the numeric API level followed by the release name in parentheses.
     */
    public static String getAndroidVersion() {
        return "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
    }

    /**
     * Returns null instead of throwing for null, empty, non-numeric or out-of-range text.
     */
    public static Integer parseInteger(String s) {
        try {
            return new Integer(s);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A ServerError is shown as its response body decoded as UTF-8. Any other error is shown by
     * its simple class name, so com.android.volley.TimeoutError becomes TimeoutError. If decoding
     * fails or there is no response body, the exception's own message is used, which may be null.
     */
    public static String simplifyVolleyError(VolleyError error) {
        String message;
        try {
            message = (error instanceof ServerError)
                    ? (new String(error.networkResponse.data, "utf-8"))
                    : error.getClass().getName().substring(error.getClass().getName().lastIndexOf(".") + 1);
        } catch (Exception ex) {
            Timber.i("simplifyVolleyError Exception :" + ex.getMessage());
            message = ex.getMessage();
        }
        return message;
    }

    /**
     * Skips null and empty parts and adds the delimiter only between parts that are kept. So (",
     * ", "a", null, "", "b") gives "a, b", and no parts give "".
     */
    public static String concatWithDelimiter(String delimiter, String ... strings) {
        StringBuilder stringBuilder = new StringBuilder();
        String separator = "";
        for (String str : strings) {
            if (str != null && str.length() > 0) {
                stringBuilder.append(separator).append(str);
                separator = delimiter;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Month-day and time with milliseconds, in the default time zone.
     */
    public static String formatDS(long timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        return simpleDateFormat.format(new Date(timestamp));
    }

    /**
     * Returns t1 unless it is null; when both are null the result is null.
     */
    public static <T> T nvl(T t1, T t2) {
        return (t1 == null) ? t2 : t1;
    }


}
