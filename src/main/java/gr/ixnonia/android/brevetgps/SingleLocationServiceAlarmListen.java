package gr.ixnonia.android.brevetgps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import timber.log.Timber;

// service started from an alarm to get one location from the GPS and network providers and upload it to the server

public class SingleLocationServiceAlarmListen extends Service {
    private UploadLocations uploadLocations;
    private boolean locationAcquired;
    private TrackDataSQLHelper trackDataSQLHelper;
    private LocationManager locationManager;
    private SharedPreferences sharedPreferences;

    private Handler handler;
    private AppState appState;

    // to stop searching when no acceptable location was found in time
    final Runnable stopSearching = () -> {
        Timber.i("stopSearching : timeout");
        saveLocation(null);
    };

    private LocationListener locationListenerGps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Timber.i("locationListenerGps.onLocationChange: GPS Location [%f][%f] : accuracy %.0f age %d", location.getLongitude(), location.getLatitude(), location.getAccuracy(), locationAge(location));
            // The accuracy and age checks run before isLocationAcquired because that call claims
            // the single slot as a side effect. A rejected fix must not use it up.
            if (location.getAccuracy() <= Various.DEFAULT_ACCEPTABLE_ACCURACY && locationAge(location) < Various.DEFAULT_ACCEPTABLE_LOCATION_AGE_SEC && !isLocationAcquired()) {
                saveLocation(new LocationDB(location, "manual-G", false));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationListener locationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Timber.i("locationListenerNetwork.onLocationChange: NETWORK Location [%f][%f] : accuracy %.0f age %d", location.getLongitude(), location.getLatitude(), location.getAccuracy(), locationAge(location));
            // This uses the same filter as the GPS listener. Whichever provider passes first wins,
            // and later fixes from either provider are dropped.
            if (location.getAccuracy() <= Various.DEFAULT_ACCEPTABLE_ACCURACY && locationAge(location) < Various.DEFAULT_ACCEPTABLE_LOCATION_AGE_SEC && !isLocationAcquired()) {
                saveLocation(new LocationDB(location, "manual-N", false));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };


    @Override
    public void onCreate() {
        Timber.i("OnCreate");
        super.onCreate();
        trackDataSQLHelper = new TrackDataSQLHelper(this);
        sharedPreferences = getSharedPreferences(Various.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        locationManager = getSystemService(LocationManager.class);
        appState = AppState.getInstance();
        uploadLocations = new UploadLocations(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.i("OnStartCommand");
        // The handler binds to the looper of the thread running onStartCommand.
        // requestLocationUpdates delivers the listener callbacks on that looper too, so the
        // timeout and the fixes never run at once. A new start keeps it and drops the timeout of
        // the search it replaces.
        if (handler == null)
            handler = new Handler();
        handler.removeCallbacks(stopSearching);
        if (!startLocationCollection()) {
            stopSelf();
        }
        // 45 s * 1000L = 45 000 ms. The L keeps the product a long.
        handler.postDelayed(stopSearching, Various.DEFAULT_ALARM_LOCATION_SEARCH_DURATION_SEC * 1000L);
        Timber.i("OnStart - Done");
        // If the process is killed, the service is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Timber.i("OnDestroy");
        super.onDestroy();
        // Updates are removed here as well as in saveLocation. This keeps the listeners from
        // outliving the service whichever path stopped it.
        trackDataSQLHelper.close();
        // cleanup
        handler.removeCallbacks(stopSearching);
        locationManager.removeUpdates(locationListenerGps);
        locationManager.removeUpdates(locationListenerNetwork);
        // notify listeners that the update is done
        sendBroadcast(new Intent(Various.UPDATE_DONE_INTENT));
    }


    /**
     * This ends the search. The timeout and both listeners are cancelled first, so no second fix
     * or timeout arrives while storing. A null location stops at once; otherwise stopping waits
     * for the upload callback.
     */
    private void saveLocation(LocationDB location) {
        Timber.i("saveAndReschedule (location=%s)", location == null ? "null" : location.time);
        // cleanup
        handler.removeCallbacks(stopSearching);
        locationManager.removeUpdates(locationListenerGps);
        locationManager.removeUpdates(locationListenerNetwork);
        // store and upload the new location, or stop when there is none
        if (location != null) {
            updateAndUpload(location);
        } else {
            stopSelf();
        }
    }

    /**
     * Test-and-set: the first caller gets false and sets the flag, and every later caller gets
     * true. Being synchronized makes the check and the set one step.
     */
    private synchronized boolean isLocationAcquired() {
        // accept only the first location from either provider
        if (!locationAcquired) {
            locationAcquired = true;
            return false;
        } else {
            return true;
        }
    }

    private long locationAge(Location location) {
        // Age in whole seconds from the boot clock, so wall-clock changes do not affect it. For
        // example, 9.9 s truncates to 9, which still passes the < 10 check.
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000L;
    }

    private boolean startLocationCollection() {
        // request updates from both GPS and network providers
        Timber.i("startLocationCollection");
        int providersUsed = 0;
        // This is reset on each start, so a repeated onStartCommand on the same instance can
        // accept a new fix.
        locationAcquired = false;
        // Each provider is requested separately, so a failure on one still leaves the other. The
        // minimum interval is 1000 ms and the minimum distance 0 m.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0F, locationListenerGps);
            providersUsed++;
        } catch (Exception ex1) {
            Timber.i("GPS_PROVIDER:" + ex1.getMessage());
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0F, locationListenerNetwork);
            providersUsed++;
        } catch (Exception ex2) {
            Timber.i("NETWORK_PROVIDER:" + ex2.getMessage());
        }
        // False only when neither provider could be registered.
        return (providersUsed > 0);
    }

    private void updateAndUpload(LocationDB location) {
        Timber.i("updateAndUpload");
        if (location != null) {
            // note "last"
            appState.setLastLocationDB(location);
            // store
            trackDataSQLHelper.insertTrack(location);
            // notify listeners about new location
            sendBroadcast(new Intent(Various.REFRESH_DATA_INTENT));
        }
        // upload all ready & pending (including this one if not already uploaded)
        uploadLocations.startUploading(stopService);
    }

    // to stop service when upload is complete
    final Runnable stopService = () -> {
        Timber.i("stopService : called");
        stopSelf();
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
