/*
 * Data holder for one event as the server lists it: its identity, title, description, start and
 * end times, and whether the user takes part. The JSON constructor fills every field from a server
 * object, while the short constructor sets only the uuid, title and participation and leaves the
 * others null.
 */
package gr.ixnonia.android.brevetgps;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    private String eventUuid;
    private String title;
    private String description;
    private Date ends;
    private Date starts;
    /**
     * Package-visible as well as exposed through isParticipates; the list adapter and activity
     * read it to pick the check mark and the confirmation wording.
     */
    boolean participates;

    public Event() {}

    public Event(String eventUuid, String title, boolean participates) {
        this.eventUuid = eventUuid;
        this.title = title;
        this.participates = participates;
    }

    /**
     * Each key must be present, because getString and getBoolean throw JSONException when one is
     * missing, so one incomplete object fails the whole construction.
     */
    public Event(JSONObject jo) throws JSONException {
        this.eventUuid = jo.getString("eventUuid");
        this.title = jo.getString("title");
        this.description = jo.getString("description");
        this.ends = Various.parseDateTimeISO(jo.getString("ends"));
        this.starts = Various.parseDateTimeISO(jo.getString("starts"));
        this.participates = jo.getBoolean("participates");
    }

    public String getEventUuid() {
        return eventUuid;
    }

    public void setEventUuid(String eventUuid) {
        this.eventUuid = eventUuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getEnds() {
        return ends;
    }

    public void setEnds(Date ends) {
        this.ends = ends;
    }

    public Date getStarts() {
        return starts;
    }

    public void setStarts(Date starts) {
        this.starts = starts;
    }

    public boolean isParticipates() {
        return participates;
    }

    public void setParticipates(boolean participates) {
        this.participates = participates;
    }
}
