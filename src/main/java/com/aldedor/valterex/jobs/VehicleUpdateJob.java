package com.aldedor.valterex.jobs;

import android.content.Context;

import com.aldedor.valterex.ValteRexApp;
import com.aldedor.valterex.common.Url;
import com.aldedor.valterex.common.Utilities;
import com.aldedor.valterex.triprecorder.RecordedTrip;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the vehicle type of an uploaded trip on the server; the trip is named by its archive
 * file name.
 */
public class VehicleUpdateJob {

    public static void start(final Context context, String tripId, final RecordedTrip.VEHICLE_TYPE vehicleType) {
        StringRequest request = new StringRequest(Request.Method.PUT, Url.updateVehicleType(tripId),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utilities.print("Vehicle type updated: " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utilities.print("Vehicle type update failed: " + error);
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
                params.put("recorded_trip[mode_of_transport]", vehicleType.name());
                return params;
            }
        };
        ValteRexApp.getInstance().getRequestQueue().add(request);
    }
}
