/*
 * Receives an event list on success, or an error message otherwise.
 */
package gr.ixnonia.android.brevetgps;

import java.util.List;

public interface EventListProcess {
    void process(List<Event> events);
    void onError(String message);
}
