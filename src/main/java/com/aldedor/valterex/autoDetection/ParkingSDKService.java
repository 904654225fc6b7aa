/*
 * An IntentService that handles LOOKING_FOR_PARKING_DETECTED intents carrying a Location extra. It
 * asks the server for parkings around that point and posts one notification when any parking lies
 * within 250 m. onHandleIntent runs on the service's worker thread. That lets sendGetParkingCall
 * wait on a Volley RequestFuture until the reply arrives, then pass a successful reply to
 * checkIfValuableParkingInResponse. A failed or interrupted request, a reply whose success is not
 * true, or a reply with no parkings array ends without a notification.
 */
package com.aldedor.valterex.autoDetection;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.aldedor.valterex.ValteRexApp;
import com.aldedor.valterex.common.Url;
import com.aldedor.valterex.common.Utilities;
import com.aldedor.valterex.model.Parking;
import com.aldedor.valterex.notifications.NotificationStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingSDKService extends IntentService {

    public static final String PARAM_LOCATION = "LOCATION";
    public static final String LOOKING_FOR_PARKING_DETECTED = "mobi.valterex.LOOKING_FOR_PARKING_DETECTED";

    /**
     * Reassigned from the application singleton at the start of every handled intent.
     */
    private ValteRexApp mContext;

    public ParkingSDKService() {
        // The string becomes the name of the service's worker thread.
        super(ParkingSDKService.class.toString());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        mContext = ValteRexApp.getInstance();
        

        // Other actions are ignored, and an intent whose location extra is absent does nothing.
        if(action.equals(LOOKING_FOR_PARKING_DETECTED))
        {
            Bundle extras = intent.getExtras();
            Location loc = (Location) extras.getParcelable(PARAM_LOCATION);
            if(loc != null)
            {
                sendGetParkingCall(loc);
            }
        }
    }

    private void sendGetParkingCall(final Location location)
    {
        String url = Url.parkingsUrl(this, 0, location.getLongitude(), location.getLatitude(), location.getLongitude(), location.getLatitude());


        Utilities.print("<<<>>> Url:" + url);

        JSONObject response = null;
        // The future serves as both the response listener and the error listener. get() therefore
        // returns the JSON body, or throws ExecutionException wrapping the Volley error.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                future, future){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String,String>();
                // Each call to getHeaders builds a fresh map holding only the Authorization
                // header.
                headers.put("Authorization", Url.getAuthorizationKeyParam(getBaseContext()));

                return headers;
            }
        };

        ValteRexApp.getInstance().getRequestQueue().add(request);

        try {
            // This blocks until Volley delivers a result, which is acceptable only because it runs
            // on the IntentService worker thread.
            response = future.get(); // this will block
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        if (response == null) {
            return;
        }

        Utilities.print("Get Parking response: " + response.toString());

        try {
            // getBoolean throws JSONException when "success" is missing or not boolean; the catch
            // below swallows it, so no check is made.
            if(response.getBoolean("success"))
            {
                checkIfValuableParkingInResponse(response, location);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Distances come from Location.distanceTo, in metres. A parking entry that fails to parse or
     * to measure is skipped, and the loop moves on. The first entry at 250 m or less posts the
     * notification and stops the loop. For example, with entries at 400 m and then 120 m, only the
     * second triggers, and any later entries are not examined.
     */
    public void checkIfValuableParkingInResponse(JSONObject response, Location location) {
        // optJSONArray returns null when "parkings" is missing, as in a reply with no results.
        JSONArray parkings = response.optJSONArray("parkings");
        if (parkings == null) {
            return;
        }

        for (int i = 0; i < parkings.length(); i++) {
            try {
                float distance = Parking.parse(parkings.getJSONObject(i)).getLocation().distanceTo(location);

                if(distance <= 250)
                {
                    NotificationStore.parkingDetectedNotification(getApplicationContext());
                    return; //we found valuable place so we end here
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
