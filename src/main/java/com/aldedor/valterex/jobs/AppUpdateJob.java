/*
 * Checks the server for a newer app version with a GET request carrying the device identifier and
 * an authorization header, sent on the app's shared queue. If the reply flags an update and its
 * version differs from the dismissed one, that version is saved as offered and the update
 * notification is shown; errors are only logged.
 */
package com.aldedor.valterex.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.aldedor.valterex.ValteRexApp;
import com.aldedor.valterex.common.Url;
import com.aldedor.valterex.common.Utilities;
import com.aldedor.valterex.notifications.NotificationStore;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import mobi.valterex.sdk.Valterex;

/**
 * Asks the server whether a newer app version exists and, if so, shows the update notification
 * unless the user dismissed that version.
 */
public class AppUpdateJob {

    public static void start(final Context context) {
        String url;
        try {
            // Url.appUpdate can throw NameNotFoundException from PackageManager; then no request
            // is sent.
            url = Url.appUpdate(context, Valterex.getInstance(context).getDeviceIdentifier());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SharedPreferences prefs = context.getSharedPreferences("PREF_APP_UPDATE", Context.MODE_PRIVATE);
                        String version = response.optString("version");
                        // A missing version reads as "", and a reply equal to the dismissed
                        // version shows nothing, so a dismissed version is never offered again.
                        if (response.optBoolean("update_available") && !version.equals(prefs.getString("DISMISSED_VERSION", null))) {
                            // Saved so that the DISMISS action in ValteRexService can record
                            // exactly this version.
                            prefs.edit().putString("OFFERED_VERSION", version).apply();
                            NotificationStore.updateAvailable(context, response.optString("title"),
                                    response.optString("text"), response.optString("url", null));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No retry here; the check runs again only when start is called again.
                Utilities.print("App update check failed: " + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Url.getAuthorizationKeyParam(context));
                return headers;
            }
        };
        // Volley runs the request off the main thread and delivers the listener callbacks on the
        // main thread.
        ValteRexApp.getInstance().getRequestQueue().add(request);
    }
}
