/*
 * Tests the settings screen: which entries it shows for the stored registration and credentials,
 * how summaries are derived, how the sample interval is trimmed and checked, how one interval
 * value toggles debug mode, and how a new interval reaches a running alarm service. Values are
 * written straight to the shared preferences, so the screen reacts as if the user had edited them.
 */
package gr.ixnonia.android.brevetgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@SuppressWarnings("deprecation")
public class PreferencesTest extends AppTestBase {

    /**
     * The controller of the screen opened last, kept so the next open() can pause, stop and
     * destroy it first.
     */
    private ActivityController<PreferencesActivity> shown;

    /** Opens the settings screen, the one shown before closed as the user leaves it. */
    private PreferencesActivity open() {
        if (shown != null) {
            shown.pause().stop().destroy();
        }
        shown = Robolectric.buildActivity(PreferencesActivity.class).setup();
        return shown.get();
    }

    /**
     * String.valueOf turns a missing summary into "null" instead of throwing.
     */
    private static String summary(PreferencesActivity activity, String key) {
        return String.valueOf(activity.findPreference(key).getSummary());
    }

    @Test
    public void settingsShowTrimAndReachTheRunningService() {
        PreferencesActivity activity = open();
        Preference register = activity.findPreference(app.getString(R.string.preference_registration_key));
        // With nothing stored there is no registration entry, only an item that opens
        // RegisterActivity.
        assertNull("no registration to show", activity.findPreference("RegistrationId"));
        assertEquals("Every 5 minutes", summary(activity, "SampleInterval"));
        register.getOnPreferenceClickListener().onPreferenceClick(register);
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        signIn();
        grantLocation();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Robolectric.buildService(LocationServiceAlarm.class).create().startCommand(0, 1);
        activity = open();
        // Once credentials are stored, the register item is removed.
        assertNull("credentials present", activity.findPreference(app.getString(R.string.preference_registration_key)));
        // Spaces around the username are trimmed when it is stored, and the password summary is
        // masked as four stars.
        prefs().edit().putString("Username", "  rider2 ").putString("Password", "pass ").commit();
        assertEquals("rider2", prefs().getString("Username", null));
        assertEquals("****", summary(activity, "Password"));
        assertEquals("rider2", summary(activity, "Username"));

        // Interval changed to 10 while the alarm service runs: once the already planned alarm
        // fires and gets a fix, the next one is planned 10 × 60000 = 600000 ms after its trigger
        // time.
        prefs().edit().putString("SampleInterval", "10").commit();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm replanned = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(replanned);
        report(fix(LocationManager.GPS_PROVIDER, 10));
        assertEquals(replanned.getTriggerAtMs() + 10 * 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void intervalRulesDebugToggleAndRegistrationSummary() {
        prefs().edit().putString("RegistrationId", "1002").putString("RegistrationIdCode", "c-1002")
                .putString("RegistrationName", "Nikos Georgiou").putString("LocationMethod", "fuse").commit();
        PreferencesActivity activity = open();
        assertEquals("1002 - Nikos Georgiou", summary(activity, "RegistrationId"));
        assertEquals("c-1002", summary(activity, "RegistrationIdCode"));
        // Without debug mode the location method entry is hidden, and the stored "fuse" choice is
        // removed from the preferences.
        assertNull(activity.findPreference("LocationMethod"));
        assertFalse("debug mode off: back to the default method", prefs().contains("LocationMethod"));

        // "0" is raised to the minimum of 1 with a toast; a non-number such as "often" is replaced
        // by the default 5 with an error toast.
        prefs().edit().putString("SampleInterval", "0").commit();
        assertEquals("1", prefs().getString("SampleInterval", null));
        assertEquals("Every 1 minute", summary(activity, "SampleInterval"));
        assertEquals(app.getString(R.string.preference_frequency_interval_min), ShadowToast.getTextOfLatestToast());
        prefs().edit().putString("SampleInterval", "often").commit();
        assertEquals("5", prefs().getString("SampleInterval", null));
        assertEquals(app.getString(R.string.preference_frequency_interval_error), ShadowToast.getTextOfLatestToast());

        // Storing 378 as the interval turns debug mode on. That brings back the location method
        // entry and shows the logs menu item.
        prefs().edit().putString("SampleInterval", "378").commit();
        assertTrue(prefs().getBoolean("DebugMode", false));
        activity = open();
        assertNotNull(activity.findPreference("LocationMethod"));
        prefs().edit().putString("LocationMethod", "fuse").commit();
        assertEquals(app.getString(R.string.preference_location_method_fuse_description), summary(activity, "LocationMethod"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(menu(main).findItem(R.id.main_menu_logs).isVisible());

        // Storing 378 again after a normal value turns debug mode off, so the value works as a
        // toggle.
        prefs().edit().putString("SampleInterval", "5").commit();
        prefs().edit().putString("SampleInterval", "378").commit();
        assertFalse(prefs().getBoolean("DebugMode", true));
    }
}
