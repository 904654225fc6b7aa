// Stand-in for Play Services' GeofencingApi: keeps the fences and the PendingIntent their events go to.
// A test or a try reports a transition by sending getPendingIntent().
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final Map<String, Geofence> mGeofences = new LinkedHashMap<>();
    private PendingIntent mPendingIntent;

    /** A fence with the request id of one already kept replaces it. */
    public void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        for (Geofence fence : geofences) {
            mGeofences.put(fence.getRequestId(), fence);
        }
        mPendingIntent = pendingIntent;
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        if (pendingIntent.equals(mPendingIntent)) {
            mGeofences.clear();
            mPendingIntent = null;
        }
    }

    public List<Geofence> getGeofences() {
        return new ArrayList<>(mGeofences.values());
    }

    /** The intent fence events are sent to, or null when no fences are registered. */
    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }
}
