package gr.ixnonia.android.brevetgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import timber.log.Timber;
import trackerstub.TrackerServer;

/** Starts the stub tracker server for each test and holds what the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected TrackerServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AppState outlives a test's Application; a new one starts with the new process
        Field instance = AppState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        URI uri = URI.create(Various.SERVER_PATH);
        server = TrackerServer.start(uri.getPort(), Path.of(System.getProperty("tracker.data")));
    }

    @After
    public void stopServer() {
        server.stop();
        Timber.uprootAll();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("brevetGps.conf", Context.MODE_PRIVATE);
    }

    protected void signIn() {
        prefs().edit().putString("Username", "rider").putString("Password", "secret").commit();
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SCHEDULE_EXACT_ALARM);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** The options menu as MainActivity prepares it. */
    protected static RoboMenu menu(MainActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The host creates and starts the service that the app started last, which must be of this class. */
    protected <T extends Service> ServiceController<T> startedService(Class<T> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    protected boolean nothingPending() {
        return new TrackDataSQLHelper(app).getPendingToBeTransmitted().isEmpty();
    }

    /** Runs the main looper until the condition holds, the server's answers arriving meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets answers that are not awaited arrive: requests in flight, then the looper. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A fresh fix as the LocationManager reports it. */
    protected static Location fix(String provider, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(37.97);
        location.setLongitude(23.72);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The LocationManager reports the fix a second later (it passes on at most one a second). */
    protected void report(Location location) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
