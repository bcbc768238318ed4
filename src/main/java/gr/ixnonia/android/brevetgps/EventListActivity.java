/*
 * Screen that lists events from the server and lets the user join or leave one. Each resume builds
 * a fresh adapter and fetches the list through ServerAccess. Both the fetch and the join/leave
 * call hand back a full list that replaces the adapter's contents. A tap shows a confirmation
 * dialog whose yes button sends the tapped event to the server.
 */
package gr.ixnonia.android.brevetgps;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class EventListActivity extends AppCompatActivity  implements AdapterView.OnItemClickListener {
    private ListView listView;
    /**
     * Recreated on each onResume, so callbacks use whatever adapter is current when they run.
     */
    EventListAdapter eventListAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventListAdapter = new EventListAdapter();
        eventListAdapter.setContext( this );
        listView.setAdapter( eventListAdapter );

        getEventList();
    }

    private void getEventList() {
        ServerAccess sa = new ServerAccess(this);
        sa.getActiveEvents(new EventListProcess() {
            @Override
            public void process(List<Event> events) {
                eventListAdapter.updateEvents(events);
                eventListAdapter.notifyDataSetChanged(); //Probably not needed here (already done in eventListAdapter.updateEvents)
            }

            @Override
            public void onError(String message) {
                // A dialog needs a live window, so when the activity is finishing the error is
                // dropped rather than shown.
                if (!EventListActivity.this.isFinishing()) {
                    new AlertDialog.Builder(EventListActivity.this)
                            .setTitle( "Error" )
                            .setMessage( message )
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, null)
                            .show();
                }
            }
        });
    }

    /**
     * The server call receives the tapped event, and the list it returns replaces the displayed
     * one. The check marks therefore follow the server's answer, not a local toggle.
     */
    private void eventUserAddRemove(Event event) {
        ServerAccess sa = new ServerAccess( this );
        sa.eventUserAddRemove(event, new EventListProcess() {
            @Override
            public void process(List<Event> events) {
                eventListAdapter.updateEvents( events );
                eventListAdapter.notifyDataSetChanged(); //Probably not needed here (already done in eventListAdapter.updateEvents)
            }

            @Override
            public void onError(String message) {
                // A toast uses the base context and needs no dialog window, so it is shown without
                // a finishing check.
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's own list, the same one getView draws from, so the
        // tapped row and the event match.
        Event event = eventListAdapter.getEvents().get(position);
        String title;
        String message;
        // The wording follows the current participation: a participant is asked to leave, anyone
        // else to join.
        if (event.isParticipates()) {
            title = getString(R.string.confirmation_leave_title);
            message = String.format(getString(R.string.confirmation_leave_format), event.getTitle());
        } else {
            title = getString(R.string.confirmation_participate_title);
            message = String.format(getString(R.string.confirmation_participate_format), event.getTitle());
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        eventUserAddRemove(event);
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

}
