// Stand-in for Play Services' GeofencingEvent: reads the transition a fence event Intent carries.
// A test or a try reports an exit by sending GeofencingApi's kept PendingIntent with an Intent
// whose EXTRA_GEOFENCE_TRANSITION is Geofence.GEOFENCE_TRANSITION_EXIT.
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {
    public static final String EXTRA_GEOFENCE_TRANSITION = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION";

    private final int mTransition;

    private GeofencingEvent(int transition) {
        mTransition = transition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_GEOFENCE_TRANSITION, -1));
    }

    /** The Geofence.GEOFENCE_TRANSITION_* the event reports, or -1 when the Intent holds none. */
    public int getGeofenceTransition() {
        return mTransition;
    }
}
