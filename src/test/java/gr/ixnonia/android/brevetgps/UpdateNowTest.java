/*
 * Tests the main screen's "Update now" button under Robolectric. With location permission, a tap
 * disables the button, shows "Searching…" and starts SingleLocationServiceAlarmListen. The tests
 * then either report fixes or move the main looper clock forward, and check what the tracker
 * server received. They also check that the button comes back once the service is destroyed.
 * Without permission, the tap asks for fine location first, and the service starts only after the
 * grant result is handed back to the activity.
 */
package gr.ixnonia.android.brevetgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class UpdateNowTest extends AppTestBase {

    private Button button;

    /**
     * Shared by the first two tests: it asserts the button's state before and after the click, and
     * keeps the button in a field so the caller can check it again after destroying the service.
     */
    private ServiceController<SingleLocationServiceAlarmListen> tapUpdateNow() {
        signIn();
        grantLocation();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        button = main.findViewById(R.id.bt_update_now);
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals("Searching…", button.getText().toString());
        assertFalse(button.isEnabled());
        return startedService(SingleLocationServiceAlarmListen.class);
    }

    @Test
    public void oneFixStoredUploadedAndTheButtonComesBack() throws Exception {
        ServiceController<SingleLocationServiceAlarmListen> service = tapUpdateNow();
        report(fix(LocationManager.NETWORK_PROVIDER, 120));
        // Two fixes are reported, yet the asserts below expect exactly one stored location.
        report(fix(LocationManager.NETWORK_PROVIDER, 80));
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, server.locations("rider").size());
        assertEquals("manual-N", server.locations("rider").get(0).getString("method"));
        assertTrue(nothingPending());

        // Destroying the service and then idling the main looper lets the activity apply its
        // reset, after which the label and enabled state are checked.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Update now", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void noFixIn45SecondsStopsAllTheSame() {
        ServiceController<SingleLocationServiceAlarmListen> service = tapUpdateNow();
        // Advancing 44 seconds and then 1 more pins the self-stop to the 45 second mark of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isEnabled());
        // With no fix reported, no track is stored.
        assertNull(new TrackDataSQLHelper(app).getLastTrack());
    }

    @Test
    public void withoutPermissionTheTapAsksForItThenUpdatesOnceGranted() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bt_update_now).performClick();
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The tap alone must not start any service while permission is missing.
        assertNull(shadowOf(app).getNextStartedService());

        grantLocation();
        // Plays the system's part, returning the same request code and permissions with a granted
        // result.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        startedService(SingleLocationServiceAlarmListen.class);
    }
}
