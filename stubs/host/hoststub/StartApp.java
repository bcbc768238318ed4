/*
 * Stand-in for the Android device that hosts the app: under Robolectric it starts the stub tracker
 * server, then the Application and the launcher activity that the manifest names, as a launcher
 * would, and prints what the main screen shows. Run by the README's start command
 * (mvn test -Dtest=StartApp), never by the test suite.
 */
package hoststub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.net.URI;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import trackerstub.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        URI server = URI.create(System.getProperty("brevetgps.serverPath"));
        TrackerServer tracker = TrackerServer.start(server.getPort(), Path.of(System.getProperty("tracker.data")));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
            Activity activity = controller.get();
            // let the server's answers arrive
            for (int i = 0; i < 100; i++) {
                // Unlike a device, whose main looper runs on its own, Robolectric's paused main
                // looper runs posted work only when idled here, so only answers that arrive within
                // these 100 rounds of 20 ms (about two seconds) reach the screen before it is
                // printed.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("=== Main screen ===");
            printViews(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
            Menu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            System.out.println("=== Menu ===");
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                System.out.println(item.getTitle() + (item.isEnabled() ? " [enabled]" : " [disabled]")
                        + (item.isVisible() ? "" : " [hidden]"));
            }
            System.out.println("=== Dialogs, in the order they show (each dismissed to show the next) ===");
            Dialog dialog;
            while ((dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing()) {
                printViews(dialog.getWindow().getDecorView(), "");
                System.out.println("--");
                dialog.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("=== Activities started ===");
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println(started);
            }
        } finally {
            tracker.stop();
        }
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
