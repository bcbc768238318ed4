/*
 * Runs the same per-interval location sampling as the broadcast-based service, but the wake-up is
 * an AlarmManager.OnAlarmListener callback set with setExact on the elapsed-realtime clock. Each
 * alarm starts GPS and network listeners and posts a timeout. The first fix passing the accuracy
 * and age checks, or the timeout, calls saveAndReschedule, which tears down the round and sets
 * exactly one new alarm. TrackingTimes keeps every time on SystemClock.elapsedRealtime and
 * converts to wall-clock time only for logging. The preference and notification receivers are
 * registered as not exported.
 */
package gr.ixnonia.android.brevetgps;

import android.app.AlarmManager;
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

public class LocationServiceAlarmListen extends Service {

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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Timber.i("canScheduleExactAlarms = %s", alarmManager.canScheduleExactAlarms());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(Various.NOTIFICATION_ID, serviceNotification.createFirstNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else
            startForeground(Various.NOTIFICATION_ID, serviceNotification.createFirstNotification());


        // Records in the shared AppState which location method is running, identified by the
        // alarm-listener preference value.
        appState.serviceStart(getString(R.string.preference_location_method_alarm_listener_value));

        // Interaction with Activity
        registerReceiver(reloadPrefsReceiver, new IntentFilter(Various.RELOAD_PREFS_INTENT),
                Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(updateNotificationReceiver, new IntentFilter(Various.REFRESH_DATA_INTENT),
                Context.RECEIVER_NOT_EXPORTED);

        handler = new Handler();

        trackingTimes = new TrackingTimes(Long.parseLong(sharedPreferences.
                getString(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL, Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_DEFAULT_VALUE))*60*1000);
        // First alarm goes off shortly after start
        trackingTimes.resetToNowPlusSomeMore();

        Timber.i("Setting first alarm NOW : %s",
                Various.formatDS(trackingTimes.getNextTimeToWakeUpAsRTC()));
        // Alarm times are on the elapsed realtime clock
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, trackingTimes.getNextTimeToWakeUp(),
                null, sampleAlarmListener, null );

        // Broadcast state change
        sendBroadcast(new Intent(Various.REFRESH_DATA_INTENT));

        Timber.i("OnStart - Done");

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Timber.i("OnDestroy");
        super.onDestroy();

        appState.serviceStop();

        trackDataSQLHelper.close();

        // An alarm set with a listener is cancelled through that same listener object; there is no
        // PendingIntent here.
        alarmManager.cancel(sampleAlarmListener);
        handler.removeCallbacks(stopSearching);

        unregisterReceiver(reloadPrefsReceiver);
        unregisterReceiver(updateNotificationReceiver);

        locationManager.removeUpdates(locationListenerGps);
        locationManager.removeUpdates(locationListenerNetwork);
    }

    /**
     * One alarm starts one collection round. If neither provider accepts the request the service
     * stops itself, and the timeout is posted in either case.
     */
    private final AlarmManager.OnAlarmListener sampleAlarmListener = new AlarmManager.OnAlarmListener() {
        @Override
        public void onAlarm() {
            // The slot is converted to wall-clock time so it can be compared with
            // System.currentTimeMillis; the result is seconds of lateness.
            Timber.i("sampleAlarmListener.onAlarm : wakeup %d sec late",
                    (System.currentTimeMillis()-trackingTimes.getNextTimeToWakeUpAsRTC())/1000);

            // Drops any alarm still registered with this listener before the round starts;
            // saveAndReschedule sets the next one.
            alarmManager.cancel(sampleAlarmListener);

            if (!startLocationCollection()) {
                stopSelf();
            }

            // timed out
            handler.postDelayed(stopSearching, Various.DEFAULT_ALARM_LOCATION_SEARCH_DURATION_SEC * 1000L);

        }
    };

    /**
     * Ends a round with no stored fix; the next alarm stays on the existing grid.
     */
    final Runnable stopSearching = () -> {
        Timber.i("stopSearching : timeout");
        saveAndReschedule(null, false);
    };


    // Simple class to hold prev time we trigger and calculate next
    private class TrackingTimes{
        /**
         * Offset between wall-clock and elapsed time, taken when the object is created; toRTC
         * compares it with the current offset to notice clock changes.
         */
        long lastDiff = System.currentTimeMillis()-SystemClock.elapsedRealtime();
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
            // set where we should have woken
            shouldHaveWakenUpAt = SystemClock.elapsedRealtime() + 15000L;
        }

        public long getNextTimeToWakeUp() {
            return shouldHaveWakenUpAt;
        }

        // Keeps wake-ups on a fixed grid of intervals: if we woke up late, skip
        // the missed slots and move on to the next one in the future
        public long calculateNextTimeToWakeUp() {

            long nowMils = SystemClock.elapsedRealtime();

            Timber.i("current shouldHaveWakenUpAt %s inter %d " ,
                    new Date(toRTC(shouldHaveWakenUpAt)), intervalMils );

            // correct
            if ((nowMils-shouldHaveWakenUpAt)<0) {
                // Woke up at most 60 sec early
                if ( (nowMils-shouldHaveWakenUpAt) >= -60000L) {
                    shouldHaveWakenUpAt += intervalMils;
                }
            }
            else {
                // (1+..) to move on to the next slot in the future
                shouldHaveWakenUpAt += intervalMils * ((nowMils - shouldHaveWakenUpAt) / intervalMils + 1);
            }
            Timber.i("next    shouldHaveWakenUpAt %s inter %d " ,
                    new Date(toRTC(shouldHaveWakenUpAt)), intervalMils );

            return shouldHaveWakenUpAt;
        }

        // Converts an elapsed realtime value to wall clock time, logging if the clocks drifted
        public long toRTC(long clock){

            long diff = System.currentTimeMillis() - SystemClock.elapsedRealtime();

            if(lastDiff != diff) {
                Timber.wtf("Clocks diff %d", lastDiff-diff);
                lastDiff = diff;
            }

            return clock + diff;
        }

        public long getNextTimeToWakeUpAsRTC(){
            return toRTC(shouldHaveWakenUpAt);
        }
    }

    // Receive from Activity : Reset the time/interval you registered on Alarm
    private class ReloadPrefsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloading abandons any search in progress and restarts the grid, with the interval
            // read again from preferences.
            if(intent.getAction().equals(Various.RELOAD_PREFS_INTENT)){
                Timber.i("ReloadPrefsReceiver.OnReceive");
                saveAndReschedule(null, true);
            }
        }
    }

    // Receive from Activity : Update the Notification
    private class UpdateNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("UpdateNotificationReceiver.OnReceive :" + appState.toText());
            // Both this service and other code send REFRESH_DATA_INTENT, so each stored fix
            // updates the notification text.
            serviceNotification.updateNotification(appState.toText());
        }
    }

    //
    // LOCATION LISTENER STUFF
    //
    private LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            Timber.i("locationListenerGps.onLocationChange: GPS Location [%f][%f] : accuracy %.0f age %d",
                    location.getLongitude(), location.getLatitude(), location.getAccuracy(), locationAge(location));

            // Accuracy and age are checked before isLocationAcquired, so only a fix that passes
            // them claims the round.
            if(location.getAccuracy()<=Various.DEFAULT_ACCEPTABLE_ACCURACY &&
                    locationAge(location)<Various.DEFAULT_ACCEPTABLE_LOCATION_AGE_SEC && !isLocationAcquired()){
                saveAndReschedule( new LocationDB(location, "alrmL-G", false), false);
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
                // Same rule as the GPS listener; the source tag tells the two providers apart in
                // stored records.
                saveAndReschedule(new LocationDB(location, "alrmL-N", false), false);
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
     * Test-and-set: the first caller in a round gets false and takes the round, and later callers
     * get true. Only startLocationCollection clears the flag.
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
        // Both values are elapsed realtime in nanoseconds; integer division truncates to whole
        // seconds.
        return (SystemClock.elapsedRealtimeNanos()-l.getElapsedRealtimeNanos())/1000000000;
    }


    Handler handler;

    /**
     * Removes the pending timeout, both listeners and the alarm, then sets one new alarm. With
     * reset it reads the interval again and restarts 15 s from now. Without reset it moves to the
     * next grid slot and stores l if it is given.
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
        alarmManager.cancel(sampleAlarmListener);

        // set next alarm OR Weather to reset times or not
        if(reset){
            // Reset new interval
            trackingTimes.setIntervalMils(Long.parseLong(sharedPreferences.
                    getString(Various.SHARED_PREFERENCE_SAMPLE_INTERVAL, Various.SHARED_PREFERENCE_SAMPLE_INTERVAL_DEFAULT_VALUE))*60*1000);

            trackingTimes.resetToNowPlusSomeMore();

            Timber.i("Setting first alarm NOW : %s",
                    Various.formatDS(trackingTimes.getNextTimeToWakeUpAsRTC()));
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, trackingTimes.getNextTimeToWakeUp(),
                    null, sampleAlarmListener, null );
            // Returning here means a location passed together with reset is never stored; the
            // receiver only passes null in that case.
            return;
        }
        else{
            // Adjust
            trackingTimes.calculateNextTimeToWakeUp();

            Timber.i("saveAndReschedule setting samplePendingIntent @ %s",
                   Various.formatDS(trackingTimes.getNextTimeToWakeUpAsRTC()));

            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, trackingTimes.getNextTimeToWakeUp(),
                    null, sampleAlarmListener, null);
        }

        // had a fix and save
        if (l!=null)
            updateAndUpload( l );
    }

    /**
     * Clears locationAcquired before registering, so the new round accepts its first fix. It asks
     * both providers for updates every 1000 ms with no minimum distance. It returns true if at
     * least one registration did not throw.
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
