/*
 * Checks the fused location service from start to stop. The first fix at 40 m accuracy is uploaded
 * with method "fused-N". After the next interval, fixes at 250 and 150 m are not uploaded, and the
 * one at 60 m goes up tagged "fused-A:2". Once the service is destroyed, a later good fix never
 * reaches the server.
 */
package gr.ixnonia.android.brevetgps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class FuseTest extends AppTestBase {

    @Test
    public void goodFixStoredThenPoorFixAcceleratesUntilAGoodOne() throws Exception {
        signIn();
        grantLocation();
        prefs().edit().putBoolean("DebugMode", true).putString("LocationMethod", "fuse").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_start);
        ServiceController<LocationServiceFuse> service = startedService(LocationServiceFuse.class);

        report(fix(LocationManager.GPS_PROVIDER, 40));
        waitFor(() -> server.locations("rider").size() == 1);
        assertEquals("fused-N", server.locations("rider").get(0).getString("method"));
        waitFor(this::nothingPending);

        // Five minutes on, the next sample is due, so the poor fixes below fall in a new sampling
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        report(fix(LocationManager.GPS_PROVIDER, 250));
        report(fix(LocationManager.GPS_PROVIDER, 150));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        report(fix(LocationManager.GPS_PROVIDER, 60));
        waitFor(() -> server.locations("rider").size() == 2);
        assertEquals("fused-A:2", server.locations("rider").get(1).getString("method"));
        assertEquals(60.0, server.locations("rider").get(1).getDouble("accuracy"), 0.01);

        // A 10 m fix five minutes after destroy would be uploaded if anything were still
        // listening, so the count staying at 2 shows tracking ended.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        report(fix(LocationManager.GPS_PROVIDER, 10));
        settle();
        assertEquals("stopped: no more fixes", 2, server.locations("rider").size());
    }
}
