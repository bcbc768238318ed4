/*
 * Feeds a ListView with one row per event, showing its title and a check mark when the user
 * participates. The activity must call setContext before rows are drawn, because getView takes its
 * layout inflater from that activity. updateEvents replaces the contents in place and triggers a
 * redraw.
 */
package gr.ixnonia.android.brevetgps;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends BaseAdapter {
    private Activity context;
    private List<Event> events = new ArrayList<>();

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids do not stay stable across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ImageView checkImage;
        TextView textViewTitle;
        LayoutInflater inflater = context.getLayoutInflater();
        // A recycled row is reused, and a new one is inflated only when none is offered.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.event_list_item, null, true);
        }
        checkImage = rowView.findViewById( R.id.checkImage );
        textViewTitle = rowView.findViewById( R.id.eventTitle );

        final Event event = events.get( position );
        textViewTitle.setText( event.getTitle() );
        if (event.isParticipates()) {
            checkImage.setImageResource( R.drawable.ic_check_icon );
        } else {
            // Clearing the image matters for recycled rows, which may still show a check mark from
            // an earlier event.
            checkImage.setImageDrawable(null);
        }

        return rowView;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    /**
     * Returns the live list, not a copy, so later updateEvents calls change what the caller holds.
     */
    public List<Event> getEvents() {
        return events;
    }

    /**
     * Clears and refills the same list object rather than swapping references, so a list given to
     * setEvents is itself modified.
     */
    public void updateEvents(List<Event> events) {
        this.events.clear();
        this.events.addAll( events );
        notifyDataSetChanged();
    }
}
