/*
 * Keeps one Volley request queue for the whole process, built on first use with a disk cache in a
 * "volley" folder under the app's cache directory and a HurlStack network. The constructor reads
 * BrevetGpsApp's stored context, so getInstance must not run before the application's onCreate.
 */
package gr.ixnonia.android.brevetgps;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's single Volley request queue. Responses are delivered on the main thread.
 */
public class Communication {

    private static Communication instance;
    private final RequestQueue requestQueue;

    private Communication() {
        File cacheDir = new File(BrevetGpsApp.getAppContext().getCacheDir(), "volley");
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        // A queue dispatches nothing until started, so requests added through addToRequestQueue
        // would otherwise wait forever.
        requestQueue.start();
    }

    public static synchronized Communication getInstance() {
        if (instance == null) {
            instance = new Communication();
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
