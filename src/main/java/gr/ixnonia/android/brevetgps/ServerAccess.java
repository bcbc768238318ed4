/*
 * Sends the app's JSON POST requests about events and updates, and hands the parsed results to
 * callback objects. Each method fills a body from the Prefs credentials plus its own fields,
 * builds a JsonObjectRequest that sends the current language as Accept-Language, and queues it
 * through Communication. A successful response goes to the callback's process method. A network
 * error, turned into text by simplifyVolleyError, or a malformed response goes to its onError with
 * a message. The two event methods read the same activeEvents array into a list of Event objects.
 */
package gr.ixnonia.android.brevetgps;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ServerAccess {

    /**
     * Built once per ServerAccess from the given context; each request body starts with the
     * credential fields it supplies.
     */
    Prefs prefs;

    public ServerAccess(Context context) {
        prefs = new Prefs(context);
    }

    public void getActiveEvents(EventListProcess eventListProcess) {
        Timber.i("getEventList: Entering");
        JSONObject jsonRequest = new JSONObject();
        try {
            // If adding the credentials throws, the trace is printed and the request is still sent
            // with whatever the body holds by then.
            prefs.putCredentials(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest getEventListRequest = new JsonObjectRequest(Request.Method.POST, Various.REQUEST_GET_ACTIVE_EVENTS, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Timber.i("getActiveEvents -> jsonObjectRequest: onResponse:" + response);
                try {
                    List<Event> eventlist = new ArrayList<>();
                    // "activeEvents" is required. On a JSONException onError gets its message.
                    JSONArray activeEventsArray = response.getJSONArray("activeEvents");
                    // Each array element becomes one Event in the order the server sent them; an
                    // empty array passes an empty list to process.
                    for (int i = 0; i < activeEventsArray.length(); i++) {
                        Event event = new Event(activeEventsArray.getJSONObject(i));
                        eventlist.add(event);
                    }
                    // process is reached only after the loop has read every element.
                    eventListProcess.process(eventlist);
                } catch (JSONException e) {
                    e.printStackTrace();
                    eventListProcess.onError(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.i("getActiveEvents -> jsonObjectRequest: onError:" + error);
                String errorString = Various.simplifyVolleyError(error);
                eventListProcess.onError(errorString);
            }
        })
        {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Accept-Language", BrevetGpsApp.getCurrentLocale().getLanguage());
                return params;
            }
        };
        Communication.getInstance().addToRequestQueue(getEventListRequest);
    }

    /**
     * Sends the stored credentials together with the event's eventUuid to the add/remove endpoint;
     * the reply carries an activeEvents array, which is parsed as in getActiveEvents and passed to
     * the same kind of callback.
     */
    public void eventUserAddRemove(Event event, EventListProcess eventListProcess) {
        Timber.i("eventUserAddRemove");
        JSONObject jsonRequest = new JSONObject();
        try {
            prefs.putCredentials(jsonRequest);
            jsonRequest.put("eventUuid", event.getEventUuid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Various.REQUEST_EVENT_USER_ADD_REMOVE, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Timber.i("eventUserAddRemove -> jsonObjectRequest: onResponse:" + response);
                try {
                    List<Event> eventlist = new ArrayList<>();
                    // A reply without activeEvents throws here, and the catch passes the
                    // exception's message to onError.
                    JSONArray activeEventsArray = response.getJSONArray("activeEvents");
                    for (int i = 0; i < activeEventsArray.length(); i++) {
                        Event event = new Event(activeEventsArray.getJSONObject(i));
                        eventlist.add(event);
                    }
                    eventListProcess.process(eventlist);
                } catch (JSONException e) {
                    e.printStackTrace();
                    eventListProcess.onError(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.i("eventUserAddRemove -> jsonObjectRequest: onError:" + error);
                String errorString = Various.simplifyVolleyError(error);
                eventListProcess.onError(errorString);
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Accept-Language", BrevetGpsApp.getCurrentLocale().getLanguage());
                return params;
            }
        };
        Communication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Reports the installed versionCode and the device's sdkInt with the credentials but no
     * password, and expects the offered version back.
     */
    public void checkForUpdates(int versionCode, int sdkInt, CheckForUpdateProcess checkForUpdateProcess) {
        Timber.i("checkForUpdates");
        JSONObject jsonRequest = new JSONObject();
        try {
            prefs.putCredentialsWithoutPassword(jsonRequest);
            jsonRequest.put("versionCode", versionCode);
            jsonRequest.put("sdkInt", sdkInt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Various.REQUEST_CHECK_FOR_UPDATES, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resultJsonObject) {
                try {
                    Timber.i("checkForUpdates->response");
                    // All four fields are required. If any is missing, the exception is logged and
                    // onError gets its message.
                    int versionCode = resultJsonObject.getInt("versionCode");
                    String versionName = resultJsonObject.getString("versionName");
                    String url = resultJsonObject.getString("url");
                    String info = resultJsonObject.getString("message");
                    // The versionCode passed on is the one read from the response, which shadows
                    // the parameter of the same name; no comparison with the installed version is
                    // made here.
                    checkForUpdateProcess.process(versionCode, versionName, url, info);
                }  catch (Exception e) {
                    Timber.e(e);
                    checkForUpdateProcess.onError(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.i("checkForUpdates->error");
                String errorString = Various.simplifyVolleyError(error);
                checkForUpdateProcess.onError(errorString);
            }
        })
        {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Accept-Language", BrevetGpsApp.getCurrentLocale().getLanguage());
                return params;
            }
        };
        Communication.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
