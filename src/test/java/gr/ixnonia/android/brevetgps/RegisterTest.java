/*
 * Tests registration by race id against the stub server. A known id shows the registered name and
 * asks for confirmation. Confirming stores the id, name, a code and the completed flag, broadcasts
 * a preferences reload, and lets the resumed main screen show the rider and enable events.
 * Unknown, already-taken and empty ids each lead to their own dialog, as does the back key.
 */
package gr.ixnonia.android.brevetgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegisterTest extends AppTestBase {

    /**
     * Types an id into a fresh RegisterActivity and presses check; the server's answer arrives
     * later.
     */
    private RegisterActivity check(String registrationId) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_registrationId)).setText(registrationId);
        activity.findViewById(R.id.bt_check).performClick();
        return activity;
    }

    @Test
    public void registerFromTheMainScreensQuestion() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // On a first start with nothing stored, the main screen asks to register, and accepting
        // starts RegisterActivity.
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        // Main stays paused while registration is in front; resuming it later makes it show what
        // was stored.
        main.pause();

        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_registrationId)).setText("1001");
        Button button = activity.findViewById(R.id.bt_check);
        button.performClick();
        TextView name = activity.findViewById(R.id.tv_registrationName);
        // The button is enabled again only after the server answers; it then shows the name and
        // offers to confirm.
        waitFor(() -> name.getText().toString().equals("Maria Papadaki") && button.isEnabled());
        assertEquals("Yes, this is me", button.getText().toString());

        // The same button confirms, then reads "Done", and a further press closes the screen.
        button.performClick();
        waitFor(() -> button.getText().toString().equals("Done"));
        assertEquals("1001", prefs().getString("RegistrationId", null));
        assertEquals("Maria Papadaki", prefs().getString("RegistrationName", null));
        assertTrue(prefs().getBoolean("RegistrationComplete", false));
        assertTrue(prefs().contains("RegistrationIdCode"));
        List<String> actions = new ArrayList<>();
        shadowOf(app).getBroadcastIntents().forEach(i -> actions.add(i.getAction()));
        assertTrue(actions.contains(Various.RELOAD_PREFS_INTENT));
        button.performClick();
        assertTrue(activity.isFinishing());

        main.resume();
        assertEquals("1001 - Maria Papadaki", ((TextView) main.get().findViewById(R.id.tv_username)).getText().toString());
        assertTrue(menu(main.get()).findItem(R.id.main_menu_events).isEnabled());
        // With no username stored, only the registration, fetching active events must still
        // succeed and return both events.
        List<List<Event>> answers = new ArrayList<>();
        new ServerAccess(app).getActiveEvents(new EventListProcess() {
            public void process(List<Event> events) { answers.add(events); }
            public void onError(String message) { throw new AssertionError(message); }
        });
        waitFor(() -> answers.size() == 1);
        assertEquals(2, answers.get(0).size());
    }

    @Test
    public void unknownDuplicateMissingIdAndBack() {
        // Unknown id: after the missing-id message is dismissed, the button offers to register
        // anyway.
        RegisterActivity unknown = check("4242");
        waitFor(() -> shownDialog() != null);
        assertEquals(app.getString(R.string.register_missing_registration_id_message), dialogText(shownDialog()));
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Register anyway", ((Button) unknown.findViewById(R.id.bt_check)).getText().toString());

        // An id already taken still shows its name. Accepting the duplicate message closes the
        // screen and marks registration complete, but stores no id.
        RegisterActivity duplicate = check("1002");
        waitFor(() -> shownDialog() != null && dialogText(shownDialog()).equals(app.getString(R.string.registration_duplicate_message)));
        assertEquals("Nikos Georgiou", ((TextView) duplicate.findViewById(R.id.tv_registrationName)).getText().toString());
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(duplicate.isFinishing());
        assertTrue(prefs().getBoolean("RegistrationComplete", false));
        assertNull(prefs().getString("RegistrationId", null));
        // Cleared so the empty-id case starts unregistered.
        prefs().edit().clear().commit();

        // An empty id asks whether to skip; declining keeps the screen usable and registration
        // incomplete.
        RegisterActivity empty = check("");
        assertEquals(app.getString(R.string.register_skip_message), dialogText(shownDialog()));
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(empty.findViewById(R.id.bt_check).isEnabled());
        assertFalse(prefs().getBoolean("RegistrationComplete", false));

        // Back asks the same question; accepting closes the screen and marks registration complete
        // without an id.
        empty.onBackPressed();
        assertEquals(app.getString(R.string.register_skip_message), dialogText(shownDialog()));
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(empty.isFinishing());
        assertTrue(prefs().getBoolean("RegistrationComplete", false));
        assertNull(prefs().getString("RegistrationId", null));
    }
}
