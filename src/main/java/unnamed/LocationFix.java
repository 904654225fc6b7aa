package unnamed;

import android.location.Location;

/**
 * Represents a location at a specific point in time.
 */
public class LocationFix {

    /**
     * Mutable value whose fields can all be changed after construction. time uses the unit
     * Location.setTime takes, milliseconds since the epoch.
     */
    private double latitude;
    private double longitude;
    private long time;

    public LocationFix(final double latitude, final double longitude, final long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    /**
     * Returns this location's latitude.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Sets this location's latitude.
     */
    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    /**
     * Returns this location's longitude.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Sets this location's longitude.
     */
    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns this location's time stamp.
     */
    public long getTime() {
        return time;
    }

    /**
     * Sets this location's time stamp.
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Converts this to a Location object.
     */
    public Location toLocation() {
        // Builds a fresh Location on each call with provider name "pl". Fields other than
        // latitude, longitude and time keep their defaults.
        final Location location = new Location("pl");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    /**
     * Calculates this location's distance to the location passed in.
     */
    public float distanceTo(final Location location) {
        // Distance in meters on the WGS84 ellipsoid. The one-element array receives only the
        // distance, not the bearings. For example, (0, 0) to (0, 1) gives about 111 km.
        float[] results = new float[1];
        Location.distanceBetween(latitude,
                longitude,
                location.getLatitude(),
                location.getLongitude(),
                results);
        return results[0];
    }

    /**
     * Calculates this location's distance to the location passed in.
     */
    public float distanceTo(final LocationFix location) {
        // Same computation as above, taking another LocationFix.
        float[] results = new float[1];
        Location.distanceBetween(latitude,
                longitude,
                location.getLatitude(),
                location.getLongitude(),
                results);
        return results[0];
    }
}
