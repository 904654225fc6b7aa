/*
 * Both setters pass the given coordinates straight to the shared TripTracker instance, one as the
 * map home zone and one as the parking home zone.
 */
package mobi.valterex.sdk.app;

import unnamed.TripTracker;

/**
 * Home zones set by the host app.
 */
public class PTAppFunctions {

    public static void setMapHomeZone(double latitude, double longitude) {
        TripTracker.getInstance().setMapLocation(latitude, longitude);
    }

    public static void setParkingHomeZone(double latitude, double longitude) {
        TripTracker.getInstance().setParkingLocation(latitude, longitude);
    }
}
