/*
 * Tests what MainActivity shows and asks on start. Without credentials it shows the version and
 * "Service: off", asks for exemption from battery optimizations, keeps start disabled, and asks to
 * register. The update offer from the server waits until that question is answered, and postponing
 * the update leaves nothing to ask on the next start. With credentials stored, the status line
 * reports the last fix and the last upload from the database.
 */
package gr.ixnonia.android.brevetgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCloseGuard;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsStatusAsksToRegisterThenOffersTheUpdate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Version: 0.72 (2025-05-14 10:43:26)", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("Service: off", ((TextView) activity.findViewById(R.id.tv_serviceStatus)).getText().toString());
        assertFalse(activity.findViewById(R.id.bt_update_now).isEnabled());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        RoboMenu menu = menu(activity);
        assertFalse(menu.findItem(R.id.main_menu_start).isEnabled());
        assertFalse(menu.findItem(R.id.main_menu_logs).isVisible());

        Dialog registration = shownDialog();
        assertEquals(activity.getString(R.string.registration_ask_message), dialogText(registration));
        // By now the update answer has arrived, but its dialog is held back while the registration
        // question is showing.
        settle();
        assertEquals("the update waits behind the registration", registration, shownDialog());

        press(registration, DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> shownDialog() != null && shownDialog() != registration);
        assertTrue(prefs().getBoolean("RegistrationComplete", false));
        Dialog update = shownDialog();
        assertEquals("Faster uploads. Upgrade to version 0.73?", dialogText(update));

        // Declining stores CheckForUpdatesNotBeforeMils as now plus 30 × 24 × 3600 × 1000 =
        // 2,592,000,000 ms, checked to within a minute.
        press(update, DialogInterface.BUTTON_NEGATIVE);
        long notBefore = prefs().getLong("CheckForUpdatesNotBeforeMils", 0);
        assertTrue(Math.abs(notBefore - System.currentTimeMillis() - 30 * 24 * 3600 * 1000L) < 60000);
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertNull("postponed, and registration answered", shownDialog());
    }

    @Test
    public void withCredentialsOnlyTheUpdateIsOfferedAndTheStoredFixesAreReported() {
        signIn();
        // One fix uploaded an hour ago and one pending from a minute ago; only the pending one is
        // stored before the first start.
        LocationDB uploaded = new LocationDB();
        uploaded.time = System.currentTimeMillis() - 3600000;
        uploaded.transmitted = true;
        LocationDB pending = new LocationDB();
        pending.time = System.currentTimeMillis() - 60000;
        TrackDataSQLHelper helper = new TrackDataSQLHelper(app);
        helper.insertTrack(pending);
        // CloseGuard errors are counted before and after both reads, so a cursor or database left
        // open by either would raise the count.
        int open = ShadowCloseGuard.getErrors().size();
        helper.getLastTrack();
        helper.getLatestUploadedTrack();
        assertEquals("no cursor or database left open", open, ShadowCloseGuard.getErrors().size());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String pendingAt = Various.formatTimeHHMM(new java.util.Date(pending.time));
        assertEquals("Last fix at " + pendingAt + " (pending upload)", ((TextView) activity.findViewById(R.id.tv_message)).getText().toString());
        // The uploaded fix is inserted later but is older, so the last fix is still the pending
        // one from a minute ago and the uploaded one gives the last upload time: the latest track
        // is chosen by time, not by insertion order.
        new TrackDataSQLHelper(app).insertTrack(uploaded);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Last fix at " + pendingAt + ", last upload at " + Various.formatTimeHHMM(new java.util.Date(uploaded.time)),
                ((TextView) activity.findViewById(R.id.tv_message)).getText().toString());

        // With credentials there is no registration question, so the update dialog shows at once.
        waitFor(() -> shownDialog() != null);
        assertEquals("Faster uploads. Upgrade to version 0.73?", dialogText(shownDialog()));
        assertEquals("rider", ((TextView) activity.findViewById(R.id.tv_username)).getText().toString());
        assertTrue(activity.findViewById(R.id.bt_update_now).isEnabled());
        assertTrue(menu(activity).findItem(R.id.main_menu_start).isEnabled());
    }
}
