package gr.ixnonia.android.brevetgps;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

import timber.log.Timber;

/**
 * The application: keeps the application context for the classes that have none of their own and
 * sends Timber's log lines to the device log.
 */
public class BrevetGpsApp extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Timber.plant(new Timber.DebugTree());
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Locale getCurrentLocale() {
        return appContext.getResources().getConfiguration().getLocales().get(0);
    }
}
