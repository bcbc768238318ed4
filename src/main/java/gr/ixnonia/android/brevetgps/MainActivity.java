/*
 * Runs the main screen, which starts and stops the location-tracking foreground services, asks for
 * one on-demand location fix, and shows status taken from AppState, the local track database and
 * the server. onCreate finds the views, sets the button handlers and registers two non-exported
 * receivers, then queues the update and registration dialogs. onResume rebuilds the Prefs snapshot
 * and calls updateTextViews. That method re-enables the buttons and fetches active events only
 * when credentials exist. Permission results are routed back to startTracking or startUpdateNow by
 * request code. Dialogs share the dialogsToShow queue so that only its head is on screen, and
 * onDestroy unregisters both receivers and closes the database helper.
 */
package gr.ixnonia.android.brevetgps;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {
    // TextViews
    private TextView tv_serviceStatus;
    private TextView tv_participates;
    private TextView tv_version;
    private TextView tv_username;
    private TextView tv_message;
    private Button bt_openMap;
    private Button bt_updateNow;

    // Const
    public static final int PERMISSIONS_FINE_LOCATIONS = 99;
    public static final int PERMISSIONS_POST_NOTIFICATIONS = 100;
    public static final int PERMISSIONS_SCHEDULE_EXACT_ALARM= 101;
    /**
     * Kept separate from 99 so that a granted location permission resumes startUpdateNow instead
     * of startTracking. onRequestPermissionsResult reacts only to these two location codes.
     */
    public static final int PERMISSIONS_FINE_LOCATIONS_UPDATE_NOW = 102;

    // Others
    private DataUpdateReceiver dataUpdateReceiver;
    /**
     * Both receivers are held in fields so that onDestroy unregisters the same instances that
     * onCreate registered.
     */
    private UpdateDoneReceiver updateDoneReceiver;
    /**
     * Shared singleton whose toText() supplies the status message. When that text is empty,
     * updateTextViews falls back to the last stored track.
     */
    private AppState appState;

    private SharedPreferences sharedPreferences;
    private TrackDataSQLHelper trackDataSQLHelper;
    /**
     * Target of the open-map button. onResume resets it to the web home page, and the server
     * callback in updateTextViews replaces it with the page of the first event the user takes part
     * in.
     */
    private String openMapLink;
    /**
     * Snapshot of the stored credentials. It is rebuilt in onResume so that edits made in the
     * settings or registration screens are seen after returning.
     */
    private Prefs prefs;

    /**
     * FIFO of pending dialogs whose head is the one currently shown. Each dismissal removes its
     * own builder and shows the next, so the update and registration prompts never overlap.
     */
    private final LinkedBlockingQueue<AlertDialog.Builder> dialogsToShow = new LinkedBlockingQueue<>();

    /**
     * The order matters: views and receivers are set up first, prefs is built before
     * checkForRegistration reads it, and the battery-optimisation prompt is launched as a separate
     * activity on top of this one.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Timber.i("OnCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 1. TextViews --------------------------------------------
        tv_serviceStatus = findViewById(R.id.tv_serviceStatus);
        tv_participates = findViewById(R.id.tv_participates);
        tv_version = findViewById(R.id.tv_version);
        tv_username = findViewById(R.id.tv_username);
        tv_message = findViewById(R.id.tv_message);

        // 2. Buttons --------------------------------------------
        bt_updateNow = findViewById(R.id.bt_update_now);
        // startUpdateNow may only ask for the location permission. In that case the update itself
        // runs later from onRequestPermissionsResult.
        bt_updateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.i("Starting update now service");
                startUpdateNow();
            }
        });
        bt_openMap = findViewById(R.id.bt_open_map);
        bt_openMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // openMapLink is always assigned in onResume before updateTextViews can enable
                // this button, so a link is set by the time it is clicked.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openMapLink));
                startActivity(intent);
                Timber.i("Opening browser line button pressed");
            }
        });

        // 3. Low level values --------------------------------------------
        dataUpdateReceiver = new DataUpdateReceiver();
        IntentFilter iFilter = new IntentFilter(Various.REFRESH_DATA_INTENT);
        // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions, so only broadcasts
        // sent from within this app reach the receivers.
        registerReceiver(dataUpdateReceiver, iFilter, RECEIVER_NOT_EXPORTED);

        updateDoneReceiver = new UpdateDoneReceiver();
        iFilter = new IntentFilter(Various.UPDATE_DONE_INTENT);
        registerReceiver(updateDoneReceiver, iFilter, RECEIVER_NOT_EXPORTED);

        appState = AppState.getInstance();

        // 4. Other --------------------------------------------
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        sharedPreferences = getSharedPreferences(Various.SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
        trackDataSQLHelper = new TrackDataSQLHelper(this);
        // The exemption prompt is shown on every create until the app is exempt from battery
        // optimisation, because nothing here records that it was already asked.
        if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
        // Must exist before checkForRegistration below and before the menu is prepared, since both
        // read credentials from it.
        prefs = new Prefs(this);

        // 5. Triggers --------------------------------------------
        checkForUpdates(false);
        checkForRegistration();
    }

    @Override
    protected void onResume() {
        Timber.i("OnResume");

        super.onResume();

        // Rebuilt on every resume because Prefs copies the values at construction and would
        // otherwise miss credentials entered elsewhere.
        prefs = new Prefs(this);

        // Both buttons stay disabled unless updateTextViews finds credentials. Without them it
        // returns before re-enabling anything.
        bt_openMap.setEnabled(false);
        bt_updateNow.setEnabled(false);

        openMapLink = Various.getWebHomePage();
        updateTextViews();
    }

    @Override
    protected void onPause() {
        Timber.i("OnPause");

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Timber.i("OnDestroy");

        super.onDestroy();

        // The receivers are unregistered unconditionally, which relies on onCreate having
        // registered both of them every time.
        trackDataSQLHelper.close();
        unregisterReceiver(dataUpdateReceiver);
        unregisterReceiver(updateDoneReceiver);
    }


    //------------- MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is shown, so the enabled state follows the prefs snapshot last
        // rebuilt in onResume. The options item is never touched here, so any state it has is left
        // as it is.
        Timber.i("onPrepareOptionsMenu");

        //Preparing menu items based on internal values
        MenuItem menu_start = menu.findItem(R.id.main_menu_start);
        MenuItem menu_stop = menu.findItem(R.id.main_menu_stop);
        MenuItem menu_events = menu.findItem(R.id.main_menu_events);
        MenuItem menu_logs= menu.findItem(R.id.main_menu_logs);

        boolean anyCredential = prefs.isAnyCredential();

        if (!anyCredential) {
            menu_start.setEnabled(false);
            menu_stop.setEnabled(false);
            menu_events.setEnabled(false);
            menu_logs.setEnabled(false);
        } else {
            menu_start.setEnabled(true);
            menu_stop.setEnabled(true);
            menu_events.setEnabled(true);
            menu_logs.setEnabled(true);
        }

        // The logs entry appears only while debug mode is on. PreferencesActivity toggles that
        // flag when a special interval value is entered.
        menu_logs.setVisible(sharedPreferences.getBoolean(Various.SHARED_PREFERENCE_DEBUG_MODE, false));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.main_menu_start:
                startTracking();
                return true;
            case R.id.main_menu_stop:
                stopTracking();
                return true;
            case R.id.main_menu_events:
                // Open event list
                Intent intent_EventListActivity = new Intent(this, EventListActivity.class);
                startActivity(intent_EventListActivity);
                return true;
            case R.id.main_menu_options:
                // Open settings
                Intent intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                return true;
            case R.id.main_menu_logs:
                // Open logs
                Intent intentDebug = new Intent(this, LogsActivity.class);
                startActivity(intentDebug);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    //------------- START/STOP
    @RequiresApi(api = Build.VERSION_CODES.S)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each of these codes asked for a single permission, so grantResults[0] is its result and
        // an empty array counts as a refusal. On a grant the original action is retried, and this
        // time it passes its permission check.
        if (requestCode == PERMISSIONS_FINE_LOCATIONS || requestCode == PERMISSIONS_FINE_LOCATIONS_UPDATE_NOW) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted: go on with what asked for it
                if (requestCode == PERMISSIONS_FINE_LOCATIONS_UPDATE_NOW)
                    startUpdateNow();
                else
                    startTracking();
            } else {
                // Permission not granted
                Toast.makeText(this, "This app requires location permission to be granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stops every tracking service first so that at most one variant runs afterwards. If fine
     * location is missing, it only requests it and returns, and onRequestPermissionsResult calls
     * it again. The notification and exact-alarm requests do not wait for an answer, so tracking
     * goes on while those prompts are pending.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startTracking()
    {
        stopTracking();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // If permission not allowed.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_FINE_LOCATIONS);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // If permission not allowed.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_POST_NOTIFICATIONS);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.SCHEDULE_EXACT_ALARM) != PackageManager.PERMISSION_GRANTED) {
                // ask permissions here using below code
                requestPermissions(new String[]{Manifest.permission.SCHEDULE_EXACT_ALARM}, PERMISSIONS_SCHEDULE_EXACT_ALARM);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = getSystemService(AlarmManager.class);
            // Missing exact-alarm ability only produces a warning; the chosen service is still
            // started.
            if (!alarmManager.canScheduleExactAlarms()) {
                Toast.makeText(this, "Can not Schedule Exact Alarms!", Toast.LENGTH_LONG).show();
            }
        }

        // Missing credentials also produce only a warning, so tracking can start before the user
        // has logged in.
        if (!prefs.isAnyCredential()) {
            Toast.makeText(this, R.string.warning_username_password_empty, Toast.LENGTH_LONG).show();
        }

        // The alarm variant is the default when no method is stored, which is also the state
        // PreferencesActivity restores outside debug mode. compareTo(...) == 0 is plain string
        // equality.
        String method = sharedPreferences.getString(Various.SHARED_PREFERENCE_LOCATION_METHOD, getString(R.string.preference_location_method_alarm_value));
        Intent intent;

        if (method.compareTo(getString(R.string.preference_location_method_fuse_value)) == 0) {
            intent = new Intent(this, LocationServiceFuse.class);
        } else if (method.compareTo(getString(R.string.preference_location_method_alarm_value)) == 0) {
            intent = new Intent(this, LocationServiceAlarm.class);
        } else if (method.compareTo(getString(R.string.preference_location_method_alarm_listener_value)) == 0) {
            intent = new Intent(this, LocationServiceAlarmListen.class);
        } else {
            // An unrecognised stored value leaves every tracking service stopped, because
            // stopTracking already ran at the top.
            Toast.makeText(this, R.string.error_unkown_method_of_getting_location, Toast.LENGTH_LONG).show();
            return;
        }

        startForegroundService(intent);
        // Set here without checking that the service is running; updateTextViews later derives the
        // status from the services that are actually in the foreground.
        tv_serviceStatus.setText(R.string.statusOn);
    }

    private void stopTracking()
    {
        // All three variants are stopped because which one is running is not recorded. Calling
        // stopService on a service that is not running just returns false.
        Intent intent1 = new Intent(this, LocationServiceFuse.class);
        stopService(intent1);
        Intent intent2 = new Intent(this, LocationServiceAlarm.class);
        stopService(intent2);
        Intent intent3 = new Intent(this, LocationServiceAlarmListen.class);
        stopService(intent3);

        tv_serviceStatus.setText(R.string.statusOff);
    }

    private boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list. A match counts only if it is both the same
        // class and in the foreground, so a service still starting up reads as off.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Unlike the foreground check, any running instance counts. updateTextViews uses this to
        // keep the update-now button disabled while a single-fix search is still in progress.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like startTracking, without the location permission it only requests it under code 102 and
     * returns.
     */
    private  void startUpdateNow() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // If permission not allowed.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_FINE_LOCATIONS_UPDATE_NOW);
            return;
        }

        Timber.i("Starting SingleLocationServiceAlarmListen");
        Intent intent = new Intent(this, SingleLocationServiceAlarmListen.class);
        // Stopping before starting restarts a search that is already running instead of leaving
        // the old one in place. The button keeps its searching label, disabled, until
        // UpdateDoneReceiver restores it.
        stopService(intent);
        startService(intent);
        bt_updateNow.setText(R.string.bt_update_now_searching);
        bt_updateNow.setEnabled(false);
    }

    //------------- UPDATE UI VALUES
    private void updateTextViews() {
        // The texts are filled synchronously. Only when credentials exist are the buttons enabled
        // and the active events requested, and tv_participates stays blank until that reply
        // arrives.
        String message = "";

        tv_version.setText("Version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.BUILD_TIME + ")");
        tv_participates.setText(""); //Default while getting the values
        tv_username.setText(prefs.describeUser());

        // The status shows On if any of the three tracking variants is running in the foreground.
        if (isServiceRunningInForeground(this, LocationServiceFuse.class) || isServiceRunningInForeground(this, LocationServiceAlarm.class) || isServiceRunningInForeground(this, LocationServiceAlarmListen.class)) {
            tv_serviceStatus.setText(R.string.statusOn);
        } else {
            tv_serviceStatus.setText(R.string.statusOff);
        }

        message = appState.toText();
        // A non-empty AppState text takes priority. Only an empty one triggers the fallback built
        // from the stored tracks.
        if (message.length() == 0) {
            LocationDB l = trackDataSQLHelper.getLastTrack();
            if (l!= null) {
                // Only show a fix from the last 12 hours
                if (new Date().getTime() - l.time < Various.DISPLAY_FIX_MAX_TIME) {
                    message = String.format(getString(R.string.notification_last_fix_format), Various.formatTimeHHMM(new Date(l.time)));
                    // When the latest fix was not sent yet, the text adds when the newest uploaded
                    // track was taken, or the pending note if none was ever uploaded. For example,
                    // an unsent fix at 09:15 and a last upload at 08:50 show both times.
                    if (!l.transmitted) {
                        l = trackDataSQLHelper.getLatestUploadedTrack();
                        if (l == null) {
                            message += " " + getString(R.string.notification_pending_upload);
                        } else {
                            message += String.format(getString(R.string.notification_last_upload_format), Various.formatTimeHHMM(new Date(l.time)));
                        }
                    }
                }
            }
        }
        tv_message.setText(message);


        // Returning here leaves both buttons disabled, tv_participates empty and openMapLink at
        // the home page.
        if (!prefs.isAnyCredential()) {
            return;
        }

        bt_openMap.setEnabled(true);
        // Enabling the button during a search would allow a second restart; UpdateDoneReceiver
        // re-enables it when the search ends.
        if (isServiceRunning(SingleLocationServiceAlarmListen.class)) {
            bt_updateNow.setEnabled(false);
        } else {
            bt_updateNow.setEnabled(true);
        }

        new ServerAccess(this).getActiveEvents(new EventListProcess() {
            @Override
            public void process(List<Event> resultList) {
                StringBuilder buf = new StringBuilder();
                String separator = "";
                // Titles of the events the user takes part in are joined with commas. The map link
                // is taken from the first of them, which is detected by the separator still being
                // empty. For example, events A (no), B (yes) and C (yes) give "B, C" and B's page.
                for (Event event : resultList) {
                    if (event.isParticipates()) {
                        if (separator.length() == 0) {
                            openMapLink = Various.getWebEventPage(event.getEventUuid());
                        }
                        buf.append(separator).append(event.getTitle());
                        separator = ", ";
                    }
                }
                tv_participates.setText(buf.toString());
            }
            @Override
            public void onError(String resultText) {
                // On error the participation text stays empty and the map link stays at the home
                // page.
                return;
            }
        });
    }

    //------------- RECEIVER for internal broadcasts
    private class DataUpdateReceiver extends BroadcastReceiver
    {
        /**
         * Refreshes only the message line from AppState. Unlike updateTextViews, it never falls
         * back to the stored-track text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try { //Intents can have uncertain content, so I'll catch all and ignore bad ones
                if (intent.getAction().equals(Various.REFRESH_DATA_INTENT)) {
                    Timber.i("Updating tv_message");
                    tv_message.setText(appState.toText());
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Undoes what startUpdateNow did to the button, restoring both its label and its enabled state
     * once the single-fix service broadcasts that it is done.
     */
    private class UpdateDoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("Manual update is done");
            bt_updateNow.setText(R.string.bt_update_now);
            bt_updateNow.setEnabled(true);
        }
    }

    //------------- Check for registration and updates
    void showQueuedDialog(AlertDialog.Builder b) {
        // The dismiss listener is attached before queuing, so each dialog removes its own builder
        // and shows the new head. The emptiness check comes before offer, so only the first queued
        // builder is shown at once. For example, an update dialog is shown and queued, then a
        // registration dialog is queued silently and appears when the first is dismissed.
        b.setOnDismissListener( di -> {
            dialogsToShow.remove(b);
            if (!dialogsToShow.isEmpty()) {
                dialogsToShow.peek().show();
            }
        });
        if (dialogsToShow.isEmpty()) {
            b.show();
        }
        dialogsToShow.offer(b);
    }

    private void checkForRegistration() {
        Timber.i("checkForRegistration");

        // Any stored credential, whether login or registration id, skips the prompt entirely.
        if (prefs.isAnyCredential())
            return;

        if (!sharedPreferences.getBoolean(Various.SHARED_PREFERENCE_REGISTRATION_COMPLETE, false)) {
            Timber.i("checkForRegistration - adding dialog");
            final Context context = this;
            showQueuedDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.register_dialoge_title)
                .setMessage(R.string.registration_ask_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes stores nothing, so the prompt comes back on the next create until
                        // credentials exist or No is chosen.
                        startActivity(new Intent(context, RegisterActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No records that registration is complete so the question is not asked
                        // again; commit writes it synchronously.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(Various.SHARED_PREFERENCE_REGISTRATION_COMPLETE, true);
                        editor.commit();
                    }
                }));
        }
    }

    private void checkForUpdates(boolean UImode) {
        Timber.i("checkForUpdates");

        // The default 0 means updates were never declined, so the time check always passes.
        long notBeforeMils = sharedPreferences.getLong(Various.SHARED_PREFERENCE_CHECK_FOR_UPDATE_NOT_BEFORE_MILS, 0L);
        Timber.i("checkForUpdates %s", new Date(notBeforeMils));

        // UImode true would skip the time check; the only call shown passes false. For example,
        // after a decline the not-before time is now plus the remind interval, and each create
        // before then returns here.
        if (!UImode && (notBeforeMils > System.currentTimeMillis())) {
            Timber.i("checkForUpdates - not time yet");
            return;
        }

        final Context context = this;
        new ServerAccess(this).checkForUpdates(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT, new CheckForUpdateProcess() {
            @Override
            public void process(int version_code, String version_name, String url, String update_notes) {

                // Only a server version code strictly higher than the installed one leads to a
                // prompt.
                if (version_code <= BuildConfig.VERSION_CODE) {
                    return;
                }

                // Null notes are dropped; otherwise they are followed by a space. For example,
                // notes "Fixes." and version "2.1" give "Fixes. Upgrade to version 2.1?".
                String message = String.format("%sUpgrade to version %s?", update_notes == null ? "" : update_notes + " ", version_name);
                Timber.i("checkForUpdates - adding dialog");
                showQueuedDialog(new AlertDialog.Builder(context)
                        .setTitle("Upgrade available")
                        .setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only declining sets the not-before time. Accepting just opens
                                // the download URL, so the check runs again on the next create.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Do not ask again for 30 days
                                editor.putLong(Various.SHARED_PREFERENCE_CHECK_FOR_UPDATE_NOT_BEFORE_MILS, System.currentTimeMillis() + Various.CHECK_FOR_UPDATE_REMIND_INTERVAL_MILS);
                                editor.commit();
                            }
                        }));
            }
            @Override
            public void onError(String resultText) {
                return;
            }
        });

    }

}
