/*
 * The logs screen is reachable only in debug mode and shows the device log, including
 * MainActivity's start line. Upload sends exactly that text for the signed-in rider. The button
 * reads "Uploading…" while the request runs and returns to "Upload" once the request ends, whether
 * it succeeded or failed.
 */
package gr.ixnonia.android.brevetgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogsTest extends AppTestBase {

    @Test
    public void logsScreenShowsTheDeviceLogAndUploadsIt() {
        signIn();
        prefs().edit().putBoolean("DebugMode", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_logs);
        Intent intent = shadowOf(main).getNextStartedActivity();
        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class, intent).setup().get();
        String shown = ((TextView) logs.findViewById(R.id.tv_registrationMessage)).getText().toString();
        assertTrue(shown, shown.contains("I/MainActivity: OnCreate"));

        Button upload = logs.findViewById(R.id.bt_check);
        upload.performClick();
        assertEquals("Uploading…", upload.getText().toString());
        waitFor(() -> upload.getText().toString().equals("Upload"));
        assertEquals(shown, server.log("rider"));

        // With a wrong password the upload is refused: the button comes back clickable and the
        // server keeps the log from the earlier upload.
        prefs().edit().putString("Password", "nope").commit();
        upload.performClick();
        waitFor(() -> upload.getText().toString().equals("Upload"));
        assertTrue(upload.isClickable());
        assertEquals(shown, server.log("rider"));
    }
}
