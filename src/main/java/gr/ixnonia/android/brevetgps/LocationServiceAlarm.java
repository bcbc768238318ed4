/*
 * A foreground service that samples the device location once per interval. A broadcast
 * PendingIntent, set on AlarmManager's wall clock, wakes it up; it then listens to the GPS and
 * network providers until it gets the first acceptable fix or a timeout. onStartCommand registers
 * the receivers and sets the first alarm 15 s out. The sample receiver starts both listeners and
 * posts stopSearching. An accepted fix or the timeout then calls saveAndReschedule, which removes
 * the pending timeout, both listeners and the alarm before setting one new alarm on a fixed
 * interval grid. locationAcquired is shared by both listeners, so only one fix is kept per round.
 */
package gr.ixnonia.android.brevetgps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.Date;

import timber.log.Timber;

public class LocationServiceAlarm extends Service {

    /**
     * Built from the class name so that the PendingIntent created in onStartCommand and the
     * receiver's IntentFilter carry the same action.
     */
    private final String SAMPLE_BROADCAST_ACTION = this.getClass().getName() + ".SAMPLE_BROADCAST_ACTION";

    /**
     * Created in onStartCommand and reused by setSampleAlarm and every cancel call, so at most one
     * sample alarm is pending at a time.
     */
    PendingIntent samplePendingIntent = null;

    AlarmManager alarmManager = null;

    private TrackDataSQLHelper trackDataSQLHelper;

    // General Services from Android
    private LocationManager locationManager;
    private SharedPreferences sharedPreferences;
    private ServiceNotification serviceNotification;
    private UploadLocations uploadLocations;

    // Our global state
    private AppState appState;
    ReloadPrefsReceiver reloadPrefsReceiver;
    UpdateNotificationReceiver updateNotificationReceiver;

    TrackingTimes trackingTimes;

    @Override
    public void onCreate() {
        Timber.i("OnCreate");
        super.onCreate();

        trackDataSQLHelper = new TrackDataSQLHelper(this);
        sharedPreferences = getSharedPreferences(Various.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        alarmManager = getSystemService(AlarmManager.class);
        locationManager = getSystemService(LocationManager.class);

        serviceNotification = new ServiceNotification(this);
        appState = AppState.getInstance();

        uploadLocations = new UploadLocations(this);

        // Interaction with Activity
        reloadPrefsReceiver = new ReloadPrefsReceiver();
        updateNotificationReceiver = new UpdateNotificationReceiver();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Timber.i("OnStartCommand");

        // From API 31 the exact-alarm permission can be withheld. setSampleAlarm then sets an
        // inexact alarm, since an exact one would throw.
        if (Build.VERSION.SDK_INT >= 31)
            Timber.i("canScheduleExactAlarms = " + alarmManager.canScheduleExactAlarms());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(Various.NOTIFICATION_ID, serviceNotification.createFirstNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else
            startForeground(Various.NOTIFICATION_ID, serviceNotification.createFirstNotification());


        appState.serviceStart(getString(R.string.preference_location_method_alarm_value));

        // This is our alarm later going to trigger collection of locations
        samplePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(SAMPLE_BROADCAST_ACTION),
                PendingIntent.FLAG_IMMUTABLE);
        registerReceiver(sampleBroadcastReceiver, new IntentFilter(SAMPLE_BROADCAST_ACTION));


        // Interaction with Activity
        registerReceiver(reloadPrefsReceiver, new IntentFilter(Various.RELOAD_PREFS_INTENT));
        registerReceiver(updateNotificationReceiver, new IntentFilter(Various.REFRESH_DATA_INTENT));

        handler = new Handler();

        // The preference holds minutes as a string and is converted to milliseconds, e.g. "5"
        // gives 5*60*1000 = 300000; a value that is not a number makes parseLong throw.
        trackingTimes = new TrackingTimes(Long.parseLong(sharedPreferences.
                getString(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL, Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_DEFAULT_VALUE))*60*1000);
        // First alarm goes off shortly after start
        trackingTimes.resetToNowPlusSomeMore();

        Timber.i("Setting first alarm NOW : %s",
                Various.formatDS(trackingTimes.getNextTimeToWakeUp()));
        setSampleAlarm(trackingTimes.getNextTimeToWakeUp());

        // Broadcast state change
        sendBroadcast(new Intent(Various.REFRESH_DATA_INTENT));

        Timber.i("OnStart - Done");

        // START_STICKY asks the system to restart the service after it is killed; the intent
        // argument is not read here, so a restart with no intent takes the same path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Timber.i("OnDestroy");
        super.onDestroy();

        appState.serviceStop();

        trackDataSQLHelper.close();

        // Drops a pending timeout so stopSearching cannot set a new alarm or touch the listeners
        // once the service is gone, and the sample alarm so it no longer wakes the device.
        handler.removeCallbacks(stopSearching);
        alarmManager.cancel(samplePendingIntent);
        unregisterReceiver(sampleBroadcastReceiver);

        unregisterReceiver(reloadPrefsReceiver);
        unregisterReceiver(updateNotificationReceiver);

        locationManager.removeUpdates(locationListenerGps);
        locationManager.removeUpdates(locationListenerNetwork);
    }

    /**
     * One alarm starts one collection round. If neither provider accepted the request the service
     * stops itself, but the timeout is posted in either case.
     */
    private BroadcastReceiver sampleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both values are wall-clock milliseconds here, so the difference divided by 1000 is
            // seconds of lateness; a negative number means the alarm fired early.
            Timber.i("sampleBroadcastReceiver.OnReceive : wakeup %d sec late",
                    (System.currentTimeMillis()-trackingTimes.getNextTimeToWakeUp())/1000);

            if (!startLocationCollection())
                stopSelf();

            // timed out
            handler.postDelayed(stopSearching, Various.DEFAULT_ALARM_LOCATION_SEARCH_DURATION_SEC * 1000L);

        }
    };

    /**
     * Passes no location, so nothing is stored, and reset false, so the next alarm stays on the
     * existing interval grid.
     */
    final Runnable stopSearching = () -> {
        Timber.i("stopSearching : timeout");
        saveAndReschedule(null, false);
    };

    // Simple class to hold prev time we trgger and calculate next
    private class TrackingTimes{
        long shouldHaveWakenUpAt     = 0;    // Should have woken up
        long intervalMils;                  // sample interval

        public TrackingTimes(long intervalMils) {
            this.intervalMils = intervalMils;
        }

        public void setIntervalMils(long intervalMils) {
            this.intervalMils = intervalMils;
        }

        // When we start or restart service, or every interval we like to reset time slightly ahead
        public void resetToNowPlusSomeMore() {
            // The first wake-up is 15 s from now, and the grid of later wake-ups counts on from
            // that point.
            shouldHaveWakenUpAt = System.currentTimeMillis() + 15000L;
        }

        public long getNextTimeToWakeUp() {
            return shouldHaveWakenUpAt;
        }

        // Keeps wake-ups on a fixed grid of intervals: if we woke up late, skip
        // the missed slots and move on to the next one in the future
        public long calculateNextTimeToWakeUp() {
            long nowMils = System.currentTimeMillis();

            Timber.i("current shouldHaveWakenUpAt %s inter %d " ,
                    new Date(shouldHaveWakenUpAt), intervalMils );

            if ((nowMils-shouldHaveWakenUpAt)<0) {
                // Woke up at most 60 sec early
                if ( (nowMils-shouldHaveWakenUpAt) >= -60000L) {
                    shouldHaveWakenUpAt += intervalMils;
                }
            }
            else
                shouldHaveWakenUpAt += intervalMils * ((nowMils-shouldHaveWakenUpAt)/intervalMils + 1);

            Timber.i("should %s inter %d " ,
                    new Date(shouldHaveWakenUpAt), intervalMils );

            Timber.i("next    shouldHaveWakenUpAt %s inter %d " ,
                    new Date(shouldHaveWakenUpAt), intervalMils );

            return shouldHaveWakenUpAt;
        }
    }


    /**
     * Reloading abandons any search in progress and restarts the grid, with the interval read
     * again from preferences.
     */
    private class ReloadPrefsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Various.RELOAD_PREFS_INTENT)) {
                Timber.i("ReloadPrefsReceiver.OnReceive");
                saveAndReschedule(null, true);
            }
        }
    }

    private class UpdateNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("UpdateNotificationReceiver.OnReceive :" + appState.toText());
            // REFRESH_DATA_INTENT is also sent by this service on start and after each stored fix,
            // so the notification text follows AppState.
            serviceNotification.updateNotification(appState.toText());
        }
    }

    //
    // locationListenerGps LOCATION STUFF
    //
    private LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            Timber.i("locationListenerGps.onLocationChange: GPS Location [%f][%f] : accuracy %.0f age %d",
                    location.getLongitude(), location.getLatitude(), location.getAccuracy(), locationAge(location));

            // A fix must be accurate enough and young enough. isLocationAcquired is tested last so
            // that a rejected fix does not claim the round.
            if(location.getAccuracy()<=Various.DEFAULT_ACCEPTABLE_ACCURACY
                    && locationAge(location)<Various.DEFAULT_ACCEPTABLE_LOCATION_AGE_SEC && !isLocationAcquired()){
                saveAndReschedule( new LocationDB(location, "alrm-G", false), false);
            }
        }

        public void onProviderEnabled(String provider) {

        }

        public void onProviderDisabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    private LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            Timber.i("locationListenerNetwork.onLocationChange: NETWORK Location [%f][%f] : accuracy %.0f age %d",
                    location.getLongitude(), location.getLatitude(), location.getAccuracy(),  locationAge(location));

            if(location.getAccuracy()<=Various.DEFAULT_ACCEPTABLE_ACCURACY
                    && locationAge(location)<Various.DEFAULT_ACCEPTABLE_LOCATION_AGE_SEC && !isLocationAcquired()){
                // Same acceptance rule as the GPS listener. Whichever provider first passes it
                // claims the round, and later fixes from either provider are ignored.
                saveAndReschedule(new LocationDB(location, "alrm-N", false), false);
            }

        }

        public void onProviderEnabled(String provider) {

        }

        public void onProviderDisabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    private boolean locationAcquired;
    /**
     * Test-and-set: the first caller in a round gets false and marks the round taken, and every
     * later caller gets true. Only startLocationCollection clears the flag.
     */
    private synchronized boolean isLocationAcquired() {
        if(!locationAcquired){
            locationAcquired = true;
            return false;
        }
        else
            return true;
    }

    private long locationAge(Location l){
        // Both clocks are elapsed realtime in nanoseconds, and integer division truncates to whole
        // seconds, e.g. 2.9e9 ns gives 2.
        return (SystemClock.elapsedRealtimeNanos()-l.getElapsedRealtimeNanos())/1000000000;
    }


    Handler handler;

    /**
     * Tears down the current round (timeout, both listeners, pending alarm) before setting exactly
     * one new alarm. reset true rereads the interval and restarts the grid 15 s from now. l
     * is stored only when reset is false.
     */
    private void saveAndReschedule( LocationDB l, boolean reset ){
        Timber.i("saveAndReschedule (location=%s, reset=%s)",
                (l==null)?"null":l.time, reset );


        // kill any search that times out
        handler.removeCallbacks(stopSearching);

        // stop sensors
        locationManager.removeUpdates(locationListenerGps);
        locationManager.removeUpdates(locationListenerNetwork);

        // Cancel any previous alarms anyway
        alarmManager.cancel(samplePendingIntent);

        // Weather to reset times or not
        if(reset){
            // Reset new interval
            trackingTimes.setIntervalMils(Long.parseLong(sharedPreferences.
                    getString(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL, Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_DEFAULT_VALUE))*60*1000);

            trackingTimes.resetToNowPlusSomeMore();

            Timber.i("Setting first alarm NOW : %s",
                    Various.formatDS(trackingTimes.getNextTimeToWakeUp()));
            setSampleAlarm(trackingTimes.getNextTimeToWakeUp());

        }
        else{
            // Adjust
            trackingTimes.calculateNextTimeToWakeUp();

            Timber.i("saveAndReschedule setting samplePendingIntent @ %s",
                    Various.formatDS(trackingTimes.getNextTimeToWakeUp()));

            setSampleAlarm(trackingTimes.getNextTimeToWakeUp());

            // The next alarm is already set before the fix is stored and the upload is started.
            if (l!=null)
                updateAndUpload( l );
        }
    }

    // Without the exact-alarm permission (API 31+) setExactAndAllowWhileIdle throws a
    // SecurityException, so the alarm is set inexact instead.
    private void setSampleAlarm(long triggerAtMillis) {
        // canScheduleExactAlarms exists only from API 31, so the version test short-circuits
        // before it is called on older systems.
        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms())
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, samplePendingIntent);
        else
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, samplePendingIntent);
    }

    /**
     * Clears locationAcquired before registering, so the new round can accept its first fix. It
     * asks each provider for updates every 1000 ms with no minimum distance. It returns true if at
     * least one registration did not throw, e.g. when GPS is refused but the network provider is
     * accepted.
     */
    private boolean startLocationCollection() {

        boolean ret = false;
        Timber.i("startLocationCollection");

        locationAcquired = false;


        try{
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                    locationListenerGps);
            ret = true;
        }
        catch(Exception e){
            Timber.i("GPS_PROVIDER:"+e.getMessage());
        }

        try{
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,
                    locationListenerNetwork);
            ret = true;
        }
        catch(Exception e){
            Timber.i("NETWORK_PROVIDER:"+e.getMessage());
        }

        return ret;
    }

    // We got a fix so lets update our broadcast,
    private void updateAndUpload( LocationDB loc ){

        Timber.i("updateAndUpload");

        if (loc != null) {
            appState.setLastLocationDB(loc);
            trackDataSQLHelper.insertTrack(loc);

            sendBroadcast(new Intent(Various.REFRESH_DATA_INTENT));
        }

        uploadLocations.startUploading();
    }

}
