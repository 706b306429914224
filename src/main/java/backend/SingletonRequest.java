package backend;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Una sola coda Volley per tutta l'app, creata sul contesto dell'applicazione così non tiene in
 * vita l'activity che la chiede per prima.
 */
public class SingletonRequest {

    private static SingletonRequest instance;
    private final RequestQueue requestQueue;

    private SingletonRequest(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized SingletonRequest getInstance(Context context) {
        if (instance == null) {
            instance = new SingletonRequest(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * timeout is in milliseconds and bounds the whole request: it is not retried, so a slow reply
     * is never sent twice and the caller hears back after at most timeout.
     */
    public <T> void addToRequestQueue(Request<T> request, int timeout) {
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
