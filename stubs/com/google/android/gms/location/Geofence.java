// Stand-in for Play Services' Geofence: a circular region whose transitions are reported; the
// stand-in GeofencingApi reports none by itself, so the region is not kept.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    public static class Builder {
        public Builder setRequestId(String requestId) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /**
         * Never throws, though the real build() checks its fields.
         */
        public Geofence build() {
            return new Geofence();
        }
    }
}
