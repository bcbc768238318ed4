/*
 * Receives the latest version details on success, or an error message.
 */
package gr.ixnonia.android.brevetgps;

public interface CheckForUpdateProcess {
    void process(int version_code, String version_name, String update_info_link, String update_notes);
    void onError(String message);
}
