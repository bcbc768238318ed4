/*
 * Tests tracking started from the main menu with the alarm-based services. It covers how alarms
 * are scheduled (exact wall-clock, elapsed realtime, or inexact without exact-alarm access), which
 * fix in a sampling window is kept, the method tag sent with each upload, how refused uploads are
 * retried, and the status text AppState builds. Alarms are fired by hand through the shadow
 * AlarmManager, and fixes are fed through report, which first advances the looper by a second.
 */
package gr.ixnonia.android.brevetgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class TrackingAlarmTest extends AppTestBase {

    /**
     * Signs in, grants location, notification and exact-alarm permissions, and presses start; each
     * test then takes the service that was started.
     */
    private MainActivity startFromMenu() {
        signIn();
        grantLocation();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.main_menu_start);
        return activity;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Reads the text of the notification with id 1, which these tests expect the running service
     * to keep up to date.
     */
    private String notificationText() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1)
                .extras.getCharSequence("android.text").toString();
    }

    @Test
    public void alarmMethodStoresAndUploadsTheFirstGoodFixThenStops() throws Exception {
        MainActivity activity = startFromMenu();
        ServiceController<LocationServiceAlarm> service = startedService(LocationServiceAlarm.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.notification_started), notificationText());
        assertEquals("Service: on", ((TextView) activity.findViewById(R.id.tv_serviceStatus)).getText().toString());

        ScheduledAlarm first = alarms().peekNextScheduledAlarm();
        // The first alarm uses RTC_WAKEUP and is exact, with a window length of 0.
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        assertEquals("exact", 0, first.getWindowLengthMs());
        alarms().fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();
        // Of these fixes, GPS at 150 m is not taken and GPS at 20 m is stored and uploaded as
        // "alrm-G". The 5 m network fix that comes after is not uploaded, so the server gets one
        // location.
        report(fix(LocationManager.GPS_PROVIDER, 150));
        report(fix(LocationManager.GPS_PROVIDER, 20));
        report(fix(LocationManager.NETWORK_PROVIDER, 5));

        waitFor(() -> nothingPending() && new TrackDataSQLHelper(app).getLastTrack() != null);
        List<JSONObject> uploaded = server.locations("rider");
        assertEquals(1, uploaded.size());
        assertEquals("alrm-G", uploaded.get(0).getString("method"));
        assertEquals(20.0, uploaded.get(0).getDouble("accuracy"), 0.01);
        // The next alarm is the first trigger plus the default 5-minute interval, 300000 ms.
        assertEquals(first.getTriggerAtMs() + 5 * 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        String message = ((TextView) activity.findViewById(R.id.tv_message)).getText().toString();
        assertTrue(message, message.startsWith("Last fix at "));
        // The status line and the notification carry the same text.
        assertEquals(message, notificationText());

        shadowOf(activity).clickMenuItem(R.id.main_menu_stop);
        service.destroy();
        assertEquals("Service: off", ((TextView) activity.findViewById(R.id.tv_serviceStatus)).getText().toString());
    }

    @Test
    public void alarmListenerMethodSamplesOnElapsedRealtimeAndSkipsASlotWithoutFix() throws Exception {
        // An unknown method in debug mode makes start show an error toast, and no service is
        // started.
        prefs().edit().putBoolean("DebugMode", true).putString("LocationMethod", "bogus").commit();
        MainActivity activity = startFromMenu();
        assertEquals(app.getString(R.string.error_unkown_method_of_getting_location), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());

        prefs().edit().putString("LocationMethod", "alarmListener").commit();
        shadowOf(activity).clickMenuItem(R.id.main_menu_start);
        startedService(LocationServiceAlarmListen.class);

        ScheduledAlarm first = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, first.getType());
        alarms().fireAlarm(first);
        // No fix comes within 46 seconds, so nothing is stored. The next alarm is still 5 minutes
        // after the first, so the missed slot is skipped, not retried sooner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(null, new TrackDataSQLHelper(app).getLastTrack());
        ScheduledAlarm second = alarms().peekNextScheduledAlarm();
        assertEquals(first.getTriggerAtMs() + 5 * 60000, second.getTriggerAtMs());

        alarms().fireAlarm(second);
        shadowOf(Looper.getMainLooper()).idle();
        // A network fix from this service is uploaded as "alrmL-N".
        report(fix(LocationManager.NETWORK_PROVIDER, 100));
        waitFor(() -> server.locations("rider").size() == 1);
        assertEquals("alrmL-N", server.locations("rider").get(0).getString("method"));
        waitFor(this::nothingPending);
    }

    @Test
    public void withoutExactAlarmAccessTheAlarmMethodSamplesOnInexactAlarms() throws Exception {
        startFromMenu();
        // Exact alarms are denied before the service starts, so both the first alarm and the one
        // planned after the upload have a non-zero window.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        startedService(LocationServiceAlarm.class);
        ScheduledAlarm first = alarms().peekNextScheduledAlarm();
        assertNotEquals("inexact", 0, first.getWindowLengthMs());

        alarms().fireAlarm(first);
        report(fix(LocationManager.GPS_PROVIDER, 30));
        waitFor(() -> server.locations("rider").size() == 1);
        assertNotEquals(0, alarms().peekNextScheduledAlarm().getWindowLengthMs());
    }

    @Test
    public void aRefusedUploadStaysPendingAndGoesWithTheNextOne() throws Exception {
        MainActivity activity = startFromMenu();
        // With a wrong password the upload is refused: the message marks the fix as pending and
        // ends with the server's error, and the fix stays pending in the database.
        prefs().edit().putString("Password", "wrong").commit();
        startedService(LocationServiceAlarm.class);
        TextView message = activity.findViewById(R.id.tv_message);

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        report(fix(LocationManager.GPS_PROVIDER, 30));
        waitFor(() -> message.getText().toString().endsWith("(Wrong username or password)"));
        assertTrue(message.getText().toString().contains("(pending upload)"));
        assertEquals(1, new TrackDataSQLHelper(app).getPendingToBeTransmitted().size());

        // With the right password the next upload also carries the fix left over, so the server
        // holds two, nothing is pending, and no bracketed note remains.
        prefs().edit().putString("Password", "secret").commit();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        report(fix(LocationManager.GPS_PROVIDER, 30));
        waitFor(() -> server.locations("rider").size() == 2);
        waitFor(this::nothingPending);
        assertTrue(message.getText().toString().startsWith("Last fix at "));
        assertTrue(message.getText().toString(), !message.getText().toString().contains("("));
    }

    @Test
    public void statusMessageRules() {
        // A fresh AppState has empty text, and after serviceStart it shows the started
        // notification text.
        AppState state = AppState.getInstance();
        assertEquals("", state.toText());
        state.serviceStart("alarm");
        assertEquals(app.getString(R.string.notification_started), state.toText());

        LocationDB old = new LocationDB();
        // A fix 13 hours old is past the 12-hour limit, so the text stays empty.
        old.time = System.currentTimeMillis() - 13 * 3600 * 1000L;
        state.setLastLocationDB(old);
        assertEquals("a fix older than 12 hours is not shown", "", state.toText());

        LocationDB fresh = new LocationDB();
        fresh.time = System.currentTimeMillis() - 60000;
        String at = Various.formatTimeHHMM(new java.util.Date(fresh.time));
        state.setLastLocationDB(fresh);
        assertEquals("Last fix at " + at + " (pending upload)", state.toText());
        // An upload error is appended in brackets after the pending note, and setLastUpload clears
        // both.
        state.setLastUploadErrorMessage("NoConnectionError");
        assertEquals("Last fix at " + at + " (pending upload) (NoConnectionError)", state.toText());
        state.setLastUpload();
        assertEquals("Last fix at " + at, state.toText());

        LocationDB newer = new LocationDB();
        // A fix newer than the last upload adds a "pending upload since" note, and the last fix is
        // still reported after the service stops.
        newer.time = System.currentTimeMillis() + 1000;
        state.setLastLocationDB(newer);
        assertTrue(state.toText().contains(", pending upload since "));
        state.serviceStop();
        assertTrue("the last fix is still reported", state.toText().startsWith("Last fix at "));
    }
}
