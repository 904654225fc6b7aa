/*
 * Pairs a Location with a time value; GeofenceClient.replaceGeofences uses that time as each
 * geofence's request ID.
 */
package mobi.valterex.sdk;

import android.location.Location;

public class TimedLocation {
    private Location location;
    private long time;

    public TimedLocation(long time, Location location) {
        this.location = location;
        this.time = time;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location mLocation) {
        this.location = mLocation;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
