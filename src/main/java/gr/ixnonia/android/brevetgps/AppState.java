/*
 * Holds one process-wide snapshot of the tracking service's status and turns it into a one-line
 * status text. getInstance lazily builds the single object from the application context. The
 * service lifecycle calls serviceStart and serviceStop, while fix and upload progress arrive
 * through setLastLocationDB, setLastUpload and setLastUploadErrorMessage. toText reads these
 * fields to build the message, so serviceStart must run first for the "started" text to appear.
 */
package gr.ixnonia.android.brevetgps;

import android.content.Context;

import java.util.Date;
import java.util.Objects;

public class AppState {
    private Context context;
    private Date serviceRunningSince;
    private String serviceMethod;
    private LocationDB lastLocationDB;
    private Date lastUpload;
    private String lastUploadErrorMessage;

    /**
     * Created only by getInstance, since the constructor is private; the setters write through
     * this static reference, which is the same object as this.
     */
    private static AppState instance;
    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized AppState getInstance(){
        if (instance == null) {
            instance = new AppState(BrevetGpsApp.getAppContext());
        }
        return instance;
    }
    private AppState(Context context) {
        this.context = context;
    }

    /**
     * Clears the fix, upload time and error so that a new session shows the plain "started" text
     * until the first fix arrives.
     */
    public void serviceStart(String serviceMethod) {
        instance.serviceRunningSince = new Date();
        instance.serviceMethod = serviceMethod;
        instance.lastLocationDB = null;
        instance.lastUpload = null;
        instance.lastUploadErrorMessage = null;
    }

    /**
     * Keeps the last fix, upload time and error, so toText can still report a recent fix after the
     * service stops.
     */
    public void serviceStop() {
        instance.serviceRunningSince = null;
        instance.serviceMethod = null;
    }

    public void setLastLocationDB(LocationDB lastLocationDB) {
        instance.lastLocationDB = lastLocationDB;
    }

    /**
     * A successful upload drops any earlier error, so the message no longer shows it in
     * parentheses.
     */
    public void setLastUpload() {
        instance.lastUpload = new Date();
        instance.lastUploadErrorMessage = null;
    }

    public void setLastUploadErrorMessage(String lastUploadErrorMessage) {
        instance.lastUploadErrorMessage = lastUploadErrorMessage;
    }

    public String toText() {
        StringBuilder sb = new StringBuilder();
        // Returns the "started" text only while the service runs and nothing has been recorded
        // yet.
        if ((instance.serviceRunningSince != null) && Objects.isNull(instance.lastLocationDB) && Objects.isNull(instance.lastUpload) && Objects.isNull(instance.lastUploadErrorMessage) ) {
            return context.getString(R.string.notification_started);
        }
        // Only report fixes from the last 12 hours
        if ((instance.lastLocationDB != null) && (((new Date()).getTime()-instance.lastLocationDB.time) <= Various.DISPLAY_FIX_MAX_TIME)) {
            sb.append( String.format(  context.getString(R.string.notification_last_fix_format),
                    Various.formatTimeHHMM(new Date(instance.lastLocationDB.time)))  );

            // Example: a fix at 10:05 with lastUpload at 09:50 gives the fix time plus the
            // pending-since text with 09:50, while a fix at 09:40 after that upload adds nothing.
            // With no upload yet, the generic pending text follows.
            if (Objects.isNull(instance.lastUpload)) {
                sb.append( " " ).append( context.getString(R.string.notification_pending_upload) );
            } else if (instance.lastLocationDB != null) {
                if (instance.lastLocationDB.time > instance.lastUpload.getTime()) {
                    sb.append( String.format(  context.getString(R.string.notification_pending_upload_since_format),
                            Various.formatTimeHHMM(instance.lastUpload))  );
                }
            }
            if (Objects.nonNull(instance.lastUploadErrorMessage)) {
                sb.append( " (" ).append( instance.lastUploadErrorMessage ).append( ")" );
            }
            return sb.toString();
        }
        // With no fix, or one older than the display limit, the result is an empty string.
        return "";
    }

    /**
     * Unlike toText, this returns empty whenever the service is not running and shows a fix
     * regardless of its age. It also appends the pending-upload parts even when no fix is
     * recorded.
     */
    public String toText_org() {
        StringBuilder sb = new StringBuilder();
        if (Objects.isNull(instance.serviceRunningSince)) {
            return "";
        }
        if (Objects.isNull(instance.lastLocationDB) && Objects.isNull(instance.lastUpload) && Objects.isNull(instance.lastUploadErrorMessage) ) {
            return context.getString(R.string.notification_started);
        }
        if (instance.lastLocationDB != null) {
            sb.append( String.format(  context.getString(R.string.notification_last_fix_format),
                Various.formatTimeHHMM(new Date(instance.lastLocationDB.time)))  );
        }

        if (Objects.isNull(instance.lastUpload)) {
            sb.append( " " ).append( context.getString(R.string.notification_pending_upload) );
        } else if (instance.lastLocationDB != null) {
            if (instance.lastLocationDB.time > instance.lastUpload.getTime()) {
                sb.append( String.format(  context.getString(R.string.notification_pending_upload_since_format),
                    Various.formatTimeHHMM(instance.lastUpload))  );
            }
        }
        if (Objects.nonNull(instance.lastUploadErrorMessage)) {
            sb.append( " (" ).append( instance.lastUploadErrorMessage ).append( ")" );
        }
        return sb.toString();
    }
}
