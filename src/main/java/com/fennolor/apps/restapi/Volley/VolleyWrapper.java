/*
 * Sends HTTP requests through one Volley queue shared by every wrapper and passes each string
 * response or error to a single listener, along with the caller's request id. Constructing a
 * wrapper creates the shared queue on first use. sendRequest then builds a StringRequest whose
 * form params and headers come from the caller's maps. The response and error callbacks read the
 * listener field only when Volley delivers the result.
 */
package com.fennolor.apps.restapi.Volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fennolor.apps.restapi.Log;

import java.util.Map;

public class VolleyWrapper {

    /**
     * Read inside the callbacks, not when the request is sent, so setting or clearing it after
     * sendRequest still changes who is told; null means results are only logged.
     */
    private VolleyWrapperListener listener;
    private StringRequest request;
    private Context context;
    private static RequestQueue requestQueue;

    private static VolleyWrapper instance = null;

    public VolleyWrapper(Context context) {
        this.context = context;
        initRequestQueue(context);
    }

    /**
     * The first call builds and starts the queue and later calls reuse it, so every wrapper shares
     * one queue. The application context is used because the queue outlives any single caller.
     */
    public static synchronized void initRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    /**
     * Each call replaces the request field. requestId is captured by the callbacks so one listener
     * can tell overlapping requests apart: ids 1 and 2 sent back to back reach onResponse(1, …)
     * and onResponse(2, …) in whatever order they finish.
     */
    public synchronized void sendRequest(final int requestId, int method,
            String url,
            final Map<String, String> params,
            final Map<String, String> headers) {
        try {
            request = new StringRequest(method, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            Log.debug("CtRESTAPI.VolleyWrapper", "response " + s);
                            if (listener != null) {
                                listener.onResponse(requestId, s);
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.debug("CtRESTAPI.VolleyWrapper", "error " + volleyError.toString());
                            if (listener != null) {
                                listener.onError(requestId, volleyError);
                            }
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    // Volley encodes this map into the request body for methods that carry one.
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }
            };

            if (null != requestQueue && null != request) {
                // Every request from any wrapper gets this same tag, which Volley's cancelAll(tag)
                // matches as a group.
                request.setTag("CtRESTAPI.VolleyWrapper");
                requestQueue.add(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface VolleyWrapperListener {
        void onResponse(int requestId, String response);

        void onError(int requestId, VolleyError error);
    }

    public void setListener(VolleyWrapperListener listener) {
        this.listener = listener;
    }
}
