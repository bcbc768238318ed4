/*
 * Runs a foreground location service that takes fixes from the fused location provider, stores
 * them and starts their upload. Normal mode asks for one fix per sample interval taken from shared
 * preferences. A fix whose accuracy is worse than the acceptable limit switches the service to an
 * accelerated mode with a short interval, which samples until a fix is accurate enough or the
 * mode's time runs out, then stores that fix and restarts normal mode. Each kept fix goes to the
 * shared app state, the SQL helper, a refresh broadcast and the uploader. onStartCommand must run
 * before any callback or receiver, because it creates the provider client they use.
 */
package gr.ixnonia.android.brevetgps;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.Date;

import timber.log.Timber;

public class LocationServiceFuse extends Service {

    private TrackDataSQLHelper trackDataSQLHelper;
    private SharedPreferences sharedPreferences;
    private FusedLocationProviderClient fusedLocationProviderClient = null;
    private ServiceNotification serviceNotification;
    private AppState appState;

    private UpdateNotificationReceiver updateNotificationReceiver;
    private ReloadPrefsReceiver reloadPrefsReceiver;
    private UploadLocations uploadLocations;
    /**
     * Time of the last normal-mode callback; it is set in onCreate so the first lateness log
     * measures from service creation.
     */
    private long lastLocationTime;

    public LocationServiceFuse() {
    }

    @Override
    public void onCreate() {
        Timber.i("onCreate");
        super.onCreate();
        trackDataSQLHelper = new TrackDataSQLHelper(this);
        sharedPreferences = getSharedPreferences(Various.SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
        serviceNotification = new ServiceNotification(this);
        appState = AppState.getInstance();
        uploadLocations = new UploadLocations(this);

        reloadPrefsReceiver = new ReloadPrefsReceiver();
        updateNotificationReceiver = new UpdateNotificationReceiver();
        lastLocationTime = System.currentTimeMillis();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.i("onStartCommand");
        // From Android Q the location foreground type is passed explicitly; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Various.NOTIFICATION_ID, serviceNotification.createFirstNotification()
                    , ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(Various.NOTIFICATION_ID, serviceNotification.createFirstNotification());
        }
        appState.serviceStart(getString(R.string.preference_location_method_fuse_value));

        // The client is created here and not in onCreate, so onDestroy, both callbacks and the
        // receivers depend on onStartCommand having run.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Registered after the client exists, since ReloadPrefsReceiver calls it straight away.
        registerReceiver(reloadPrefsReceiver, new IntentFilter(Various.RELOAD_PREFS_INTENT));
        registerReceiver(updateNotificationReceiver, new IntentFilter(Various.REFRESH_DATA_INTENT));
        setupLocationServices();
        // Triggers this service's own UpdateNotificationReceiver, replacing the first notification
        // with the app state text.
        sendBroadcast(new Intent(Various.REFRESH_DATA_INTENT));
        Timber.i("OnStartCommand Done");
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Timber.i("onDestroy");
        super.onDestroy();
        appState.serviceStop();
        trackDataSQLHelper.close();
        // Both callbacks are removed because either mode may be active when the service stops.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        fusedLocationProviderClient.removeLocationUpdates(acceleratedLocationCallback);
        unregisterReceiver(reloadPrefsReceiver);
        unregisterReceiver(updateNotificationReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Lateness in whole seconds: with a 300000 ms interval, last callback at T and now
            // T+310000, this logs (310000 - 300000) / 1000 = 10; an early callback gives a
            // negative value.
            Timber.i("locationCallback -> onLocationResult Wakeup %d late Accuracy = %.0f",
                    (System.currentTimeMillis() - (lastLocationTime + getSampleIntervalMils())) / 1000,
                    getAccuracyOfLocationResult(locationResult));
            lastLocationTime = System.currentTimeMillis();
            // Location accuracy is a radius in meters, so a smaller value is better and passes the
            // limit.
            if (getAccuracyOfLocationResult(locationResult) <= Various.DEFAULT_ACCEPTABLE_ACCURACY) {
                updateAndUpload(new LocationDB(locationResult.getLastLocation(), "fused-N", false));
            } else {
                //require fast GPS fix for 30 seconds
                Timber.i("locationCallback -> onLocationResult not acceptable accuracy=" + locationResult.getLastLocation().getAccuracy() + " : " + new Date());
                // Normal updates are removed before accelerated ones start, so only one request
                // runs at a time.
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                setupAcceleratedLocationServices();
            }
        }
    };

    // This implements a fast sampling, to improve the accuracy when the sampling duration is high.
    // for up to 30 seconds
    private long acceleratedModeStartTime = 0;

    /**
     * Counts callbacks in the current accelerated run; it is reset by
     * setupAcceleratedLocationServices and ends up in the provider tag, e.g. "fused-A:3".
     */
    private int acceleratedModeTries = 0;

    private LocationCallback acceleratedLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            super.onLocationResult(locationResult);
            acceleratedModeTries++;
            Timber.i("acceleratedLocationCallback -> onLocationResult accuracy=" + getAccuracyOfLocationResult(locationResult) + " : " + acceleratedModeTries + " : " + new Date());
            long now = System.currentTimeMillis();
            // Ends the run on the first accurate fix or once the duration has passed since
            // acceleratedModeStartTime; on timeout the last fix is stored even if it is still
            // inaccurate.
            if (getAccuracyOfLocationResult(locationResult) <= Various.DEFAULT_ACCEPTABLE_ACCURACY
                    || (now > acceleratedModeStartTime + (Various.DEFAULT_FUSE_ACCELERATED_MODE_DURATION_SEC * 1000))) {
                fusedLocationProviderClient.removeLocationUpdates(acceleratedLocationCallback);
                updateAndUpload(new LocationDB(locationResult.getLastLocation(), "fused-A:" + acceleratedModeTries, false));
                setupLocationServices();
            }
        }
    };

    /**
     * Any exception while reading the last location's accuracy, such as a missing location, yields
     * the fallback value 101.0.
     */
    private float getAccuracyOfLocationResult(LocationResult locationResult) {
        float accuracy;
        try {
            accuracy = locationResult.getLastLocation().getAccuracy();
        } catch (Exception e) {
            Timber.i("defaulting getAccuracy, because of exception: %s", e.getMessage());
            accuracy = 101.0F;
        }
        return accuracy;
    }

    /**
     * The preference holds minutes as a string, e.g. "5" gives 5 * 1000 * 60 = 300000 ms; a
     * non-numeric value makes parseLong throw.
     */
    private long getSampleIntervalMils() {
        return Long.parseLong(
                sharedPreferences.getString(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL, Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_DEFAULT_VALUE)
        ) * 1000 * 60;
    }

    // starts the locationServices using values from Shared Preferences

    private void setupLocationServices() {
        // get interval from shared preferences
        long interval = getSampleIntervalMils();
        Timber.i("setupLocationServices: interval %d", interval);

        // The minimum interval equals the interval, a max update delay of 0 stops batching, and a
        // max update age of 0 refuses cached locations.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY)
                .setIntervalMillis(interval)
                .setMaxUpdateAgeMillis(0)
                .setMinUpdateIntervalMillis(interval)
                .setMaxUpdateDelayMillis(0)
                .setWaitForAccurateLocation(true)
                .build();

        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
        Timber.i("setupLocationServices: Done");


    }

    private void setupAcceleratedLocationServices() {
        // The interval is fixed from a constant here and ignores the sample interval preference.
        long interval = Various.DEFAULT_FUSE_ACCELERATED_INTERVAL_SEC * 1000L;
        Timber.i("setupAcceleratedLocationServices: interval %d", interval);

        acceleratedModeTries = 0;
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval)
                .setMaxUpdateAgeMillis(0)
                .setMinUpdateIntervalMillis(interval)
                .setMaxUpdateDelayMillis(interval)
                .setWaitForAccurateLocation(true)
                .build();

        // The start time is set just before the request, so the accelerated duration counts from
        // when sampling begins.
        acceleratedModeStartTime = System.currentTimeMillis();
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, acceleratedLocationCallback, null);
        Timber.i("setupAcceleratedLocationServices: Done");
    }

    private void updateAndUpload(LocationDB locDB) {
        Timber.i("updateAndUpload");
        // App state is updated before the refresh broadcast, so the notification text shows the
        // new fix.
        appState.setLastLocationDB(locDB);
        trackDataSQLHelper.insertTrack(locDB);
        sendBroadcast(new Intent(Various.REFRESH_DATA_INTENT));
        uploadLocations.startUploading();
    }

    private class ReloadPrefsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked even though the filter registers only this action.
            if (intent.getAction().equals(Various.RELOAD_PREFS_INTENT)) {
                Timber.i("ReloadPrefsReceiver.OnReceive");
                // remove previous listener(s)
                fusedLocationProviderClient.removeLocationUpdates(acceleratedLocationCallback);
                // Both requests are removed before re-requesting, so a preference change never
                // leaves two requests active.
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                setupLocationServices();
            }
        }
    }

    private class UpdateNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("UpdateNotificationReceiver.OnReceive :" + appState.toText());
            // The app state text is built twice here, once for the log line and once for the
            // notification.
            serviceNotification.updateNotification(appState.toText());
        }
    }
}
