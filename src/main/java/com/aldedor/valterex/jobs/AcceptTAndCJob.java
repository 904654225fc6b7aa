package com.aldedor.valterex.jobs;

import android.content.Context;

import com.aldedor.valterex.ValteRexApp;
import com.aldedor.valterex.common.Url;
import com.aldedor.valterex.common.Utilities;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import mobi.valterex.sdk.Valterex;

/**
 * Tells the server that this device accepted the terms and conditions and the privacy policy.
 */
public class AcceptTAndCJob {

    public static void start(final Context context) {
        StringRequest request = new StringRequest(Request.Method.POST, Url.acceptTAndC(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utilities.print("T&C accepted: " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utilities.print("T&C accept failed: " + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Url.getAuthorizationKeyParam(context));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", Valterex.getInstance(context).getDeviceIdentifier());
                return params;
            }
        };
        ValteRexApp.getInstance().getRequestQueue().add(request);
    }
}
