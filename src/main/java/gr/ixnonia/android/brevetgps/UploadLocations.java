/*
 * Sends every unsent fix from TrackDataSQLHelper to the server in one JSON POST queued on the
 * shared Communication request queue. On success the same rows are marked transmitted and AppState
 * records the upload time. On failure AppState gets a short error text and the rows stay pending
 * for the next call. A refresh broadcast follows either outcome, so screens can redraw.
 */
package gr.ixnonia.android.brevetgps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class UploadLocations {

    private Context context;
    private TrackDataSQLHelper trackDataSQLHelper;
    private SharedPreferences sharedPreferences;
    private Communication communication;
    private AppState appState;

    public UploadLocations(Context context) {
        this.context = context;
        trackDataSQLHelper = new TrackDataSQLHelper(context);
        sharedPreferences = context.getSharedPreferences(Various.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        communication = Communication.getInstance();
        appState = AppState.getInstance();
    }

    /**
     * Same upload without a completion callback.
     */
    public void startUploading() {
        startUploading(null);
    }

    /**
     * whenDone runs once on whichever path ends the call: nothing pending, a failure building the
     * body, a server response, or a request error. The single-location service passes its stop
     * runnable here.
     */
    public void startUploading(Runnable whenDone) {
        Timber.i("startUploading");
        // This list is captured for the response listener. Rows inserted while the request is in
        // flight are not marked and go out on the next call.
        List<LocationDB> locationDBs = trackDataSQLHelper.getPendingToBeTransmitted();
        if (locationDBs.size() == 0) {
            Timber.i("startUploading: Nothing");
            if (whenDone != null) {
                whenDone.run();
            }
            return;
        }

        Prefs prefs = new Prefs(context);
        JSONObject jsonReq = new JSONObject();
        try {
            // The body carries the credentials put in by Prefs plus a locations array built from
            // each row's json().
            prefs.putCredentials(jsonReq);
            JSONArray locationArray = new JSONArray();
            for (LocationDB locationDB : locationDBs) {
                locationArray.put(locationDB.json());
            }
            jsonReq.put("locations", locationArray);
        } catch (Exception ex) {
            Timber.i("startUploading Exception: %s", ex.getMessage());
            ex.printStackTrace();
            if (whenDone != null) {
                whenDone.run();
            }
            return;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                Various.REQUEST_SEND_LOCATIONS,
                jsonReq,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.i("jsonObjectRequest.onResponse: " + response);
                        // Marks exactly the rows that were sent, using their ids from the query.
                        trackDataSQLHelper.markTransmitted(locationDBs);
                        appState.setLastUpload();
                        context.sendBroadcast(new Intent(Various.REFRESH_DATA_INTENT));
                        if (whenDone != null) {
                            whenDone.run();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.i("jsonObjectRequest.onErrorResponse: " + error.getMessage());
                        // Rows are left untransmitted, so the next call sends them again with any
                        // newer ones.
                        appState.setLastUploadErrorMessage(Various.simplifyVolleyError(error));
                        context.sendBroadcast(new Intent(Various.REFRESH_DATA_INTENT));
                        if (whenDone != null) {
                            whenDone.run();
                        }
                    }
                }

        ) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Accept-Language", BrevetGpsApp.getCurrentLocale().getLanguage());
                return headers;
            }
        };
        // The call returns right away; the listeners above run later, when the queue finishes the
        // request.
        communication.addToRequestQueue(jsonObjectRequest);


    }
}
