// Stand-in for Play Services' GeofencingApi: keeps the PendingIntent that fence events go to.
// A test or a try reports a transition by sending getPendingIntent().
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class GeofencingApi {
    private PendingIntent mPendingIntent;

    public void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        // The fences are dropped; no event fires by itself.
        mPendingIntent = pendingIntent;
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        if (pendingIntent.equals(mPendingIntent)) {
            mPendingIntent = null;
        }
    }

    /** The intent fence events are sent to, or null when no fences are registered. */
    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }
}
