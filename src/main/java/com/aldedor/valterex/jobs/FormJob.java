/*
 * Sends form parameters as a Volley StringRequest on the app's shared request queue, with an
 * Authorization header built from the context. Only the reply or the error is printed, each
 * prefixed with the what label, and the caller gets nothing back.
 */
package com.aldedor.valterex.jobs;

import android.content.Context;

import com.aldedor.valterex.ValteRexApp;
import com.aldedor.valterex.common.Url;
import com.aldedor.valterex.common.Utilities;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a form to the app's server through the app's request queue, with the authorization header.
 */
class FormJob {

    static void send(final Context context, int method, String url, final Map<String, String> params, final String what) {
        StringRequest request = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utilities.print(what + ": " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utilities.print(what + " failed: " + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Built each time Volley asks for the headers, so the key reflects the context's
                // state when the request goes out, not when send was called.
                headers.put("Authorization", Url.getAuthorizationKeyParam(context));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the body for methods that carry one, such as the
                // PUT used for vehicle updates; the caller's map is returned as is.
                return params;
            }
        };
        ValteRexApp.getInstance().getRequestQueue().add(request);
    }
}
