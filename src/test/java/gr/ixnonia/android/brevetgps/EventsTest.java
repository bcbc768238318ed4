/*
 * Drives the events list and the main screen against the stub tracker server. Each test opens
 * MainActivity first and feeds the intent it started into the next screen, so the list is built
 * from what the menu really launched. Server answers arrive asynchronously, so every check on
 * server data goes through waitFor.
 */
package gr.ixnonia.android.brevetgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EventsTest extends AppTestBase {

    /**
     * Opens the list as a user would: main screen, then the events menu item, then a fresh
     * EventListActivity built from the started intent.
     */
    private ListView openList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_events);
        Intent intent = shadowOf(main).getNextStartedActivity();
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        return activity.findViewById(R.id.listView);
    }

    /**
     * A row counts as joined when its check image holds a drawable; a new row view is built on
     * each call, so the adapter's current data is read.
     */
    private static boolean checked(ListView list, int position) {
        ImageView check = list.getAdapter().getView(position, null, list).findViewById(R.id.checkImage);
        return check.getDrawable() != null;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(null, position, position);
    }

    @Test
    public void joinThenLeaveThroughTheList() {
        signIn();
        ListView list = openList();
        // The stub server answers with two active events, and this rider has already joined the
        // second.
        waitFor(() -> list.getAdapter().getCount() == 2);
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.eventTitle);
        assertEquals("Athens 200", title.getText().toString());
        assertFalse(checked(list, 0));
        assertTrue(checked(list, 1));

        // Tapping an unjoined row asks to join; the check appears only after the server accepts.
        tap(list, 0);
        assertEquals("Join Athens 200?", dialogText(shownDialog()));
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> checked(list, 0));

        tap(list, 0);
        assertEquals("Leave Athens 200?", dialogText(shownDialog()));
        // Answering no to the leave question must change nothing: after stray answers settle, the
        // row is still checked.
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertTrue("no changes nothing", checked(list, 0));
        tap(list, 0);
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !checked(list, 0));
        assertTrue(checked(list, 1));
    }

    @Test
    public void serverErrorsAreShown() {
        // With a wrong password the list load fails and the server's message is shown in a dialog.
        prefs().edit().putString("Username", "rider").putString("Password", "nope").commit();
        ListView list = openList();
        waitFor(() -> shownDialog() != null && dialogText(shownDialog()).equals("Wrong username or password"));

        signIn();
        ListView second = openList();
        waitFor(() -> second.getAdapter().getCount() == 2);
        // The password is broken only after the list has loaded, so the leave request itself is
        // refused. The message then comes as a toast, the row keeps its check, and the first list,
        // whose load failed, stays empty.
        prefs().edit().putString("Password", "nope").commit();
        tap(second, 1);
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Wrong username or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(checked(second, 1));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void mainScreenListsParticipationsAndOpensTheMap() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView participates = main.findViewById(R.id.tv_participates);
        // The main screen lists the event the rider takes part in, and the map button opens that
        // event's page on the server.
        waitFor(() -> participates.getText().toString().equals("Corinth 300"));
        main.findViewById(R.id.bt_open_map).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Various.SERVER_PATH + "/event?eventUuid=ev-300", view.getDataString());

        // With only a registration id and code and no username, no participations are shown and
        // the map button falls back to the server's home page.
        prefs().edit().clear().putString("RegistrationId", "1002").putString("RegistrationIdCode", "c-1002").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("", ((TextView) main.findViewById(R.id.tv_participates)).getText().toString());
        main.findViewById(R.id.bt_open_map).performClick();
        assertEquals(Various.SERVER_PATH + "/home", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
