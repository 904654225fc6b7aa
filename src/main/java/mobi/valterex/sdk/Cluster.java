/*
 * Groups location fixes into a place and labels it by the weekday hours at which they were seen.
 * Home, work and other clusters keep a list of fixes. Each accepted fix moves a bounding-box
 * center used for the distance test and bumps one of three time counters, after which classify
 * relabels the cluster. Parking and map clusters hold only a fixed center and no list. getCenter
 * returns a separate, cached average of the fixes, distinct from the bounding-box center.
 */
package mobi.valterex.sdk;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;

import unnamed.LocationFix;

public class Cluster {

    /**
     * Read once when ClusterType is initialized, so changing these later does not change the
     * radius of PARKING or MAP.
     */
    public static float parkingRadius = 0.05f;
    public static float mapRadius = 0.05f;

    public enum ClusterType {
        OTHER(0.01f), HOME(0.01f), WORK(0.01f), PARKING(Cluster.parkingRadius), MAP(
                Cluster.mapRadius);

        private final float radius;

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static ClusterType parse(String input) {
            return ClusterType.valueOf(ClusterType.class, input);
        }

        /**
         * Returns a fresh array on each call, so callers cannot alter the enum's own.
         */
        public static ClusterType[] getAll() {
            return values().clone();
        }

        ClusterType(float radius) {
            this.radius = radius;
        }

        /**
         * Get the radius of the cluster.
         *
         * @return The radius.
         */
        public float getRadius() {
            return radius;
        }
    }

    private ArrayList<LocationFix> locations;
    /**
     * Bounding-box midpoint of the fixes, used by tryAdd for the distance test.
     */
    private LocationFix centerPoint;
    /**
     * Average center, set at construction for parking and map clusters and otherwise on the first
     * getCenter call.
     */
    private LocationFix cachedCenter;
    private ClusterType type;
    /**
     * Weekday fix counts per time band, filled by recordTime and read by classify.
     */
    private int morningCount;
    private int eveningCount;
    private int otherCount;

    /**
     * For non-parking types the given type is only provisional: classify replaces it right away
     * from the first fix's time. A weekday 9:00 fix yields HOME and a weekend fix yields OTHER.
     */
    public Cluster(ClusterType type, LocationFix centerPoint) {
        this.type = type;
        this.centerPoint = centerPoint;
        this.locations = null;
        // cluster into parking lots, maps etc
        if (type == ClusterType.PARKING || type == ClusterType.MAP) {
            this.cachedCenter = this.centerPoint;
        }// else treat cluster as home work etc
        else {
            this.locations = new ArrayList<LocationFix>();
            this.locations.add(centerPoint);
            recordTime(centerPoint.getTime());
            classify();
        }
    }

    /**
     * Accepts a fix only if distanceTo puts it within ClusterBuilder.clusterDistance of the
     * current bounding-box center. The time argument, not the fix's own time, goes into the
     * counters, and an accepted fix can relabel the cluster.
     */
    public boolean tryAdd(LocationFix location, long time) {
        if (this.centerPoint.distanceTo(location) > ClusterBuilder.clusterDistance)
            return false;
        this.locations.add(location);
        // The center is the midpoint of the bounding box, a new object, so the caller's first fix
        // stays where it was.
        updateCenter();
        recordTime((time));
        classify();
        return true;
    }

    /**
     * Uses the default time zone through Calendar and does not count weekend fixes. Hours 8 to 11
     * inclusive count as morning and 18 to 21 as evening, so 11:59 is morning and 12:00 is other.
     */
    private void recordTime(long time) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int day = c.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY || day == Calendar.SATURDAY)
            return;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour >= 8 && hour <= 11)
            morningCount++;
        else if (hour >= 18 && hour <= 21)
            eveningCount++;
        else
            otherCount++;
    }

    /**
     * Takes the min and max latitude and longitude over all fixes and uses their midpoint, keeping
     * the old center's time. For fixes at latitudes 10 and 12 the new center latitude is 11.
     */
    private void updateCenter() {
        // Find 2 extreme latlngs
        LocationFix first = this.locations.get(0);
        LatLng sw = new LatLng(first.getLatitude(), first.getLongitude());
        LatLng ne = new LatLng(first.getLatitude(), first.getLongitude());
        for (LocationFix s : this.locations) {
            sw = new LatLng(Math.min(sw.latitude, s.getLatitude()),
                    Math.min(sw.longitude, s.getLongitude()));
            ne = new LatLng(Math.max(ne.latitude, s.getLatitude()),
                    Math.max(ne.longitude, s.getLongitude()));
        }
        this.centerPoint = new LocationFix(sw.latitude
                + (ne.latitude - sw.latitude) / 2, sw.longitude
                + (ne.longitude - sw.longitude) / 2, this.centerPoint.getTime());
    }

    /**
     * Averages all fixes once and then returns the cached result, so fixes added later by tryAdd
     * do not refresh it. The cached fix is stamped with the current time rather than a fix time.
     */
    public LocationFix getCenter() {
        if (cachedCenter != null) {
            return cachedCenter;
        }
        double avgLat = 0d;
        double avgLong = 0d;
        for (LocationFix s : this.locations) {
            avgLat += s.getLatitude();
            avgLong += s.getLongitude();
        }
        avgLat /= (double) this.locations.size();
        avgLong /= (double) this.locations.size();

        this.cachedCenter = new LocationFix(avgLat, avgLong, System.currentTimeMillis());
        return cachedCenter;
    }

    /**
     * Both branches read the same cached center, since getCenter fills it when it is empty.
     */
    public LatLng getCenterLatLng() {

        LatLng result;
        if (cachedCenter != null)
            result = new LatLng(cachedCenter.getLatitude(),
                    cachedCenter.getLongitude());
        else {
            LocationFix centroid = getCenter();
            result = new LatLng(centroid.getLatitude(), centroid.getLongitude());
        }
        return result;
    }

    public int size() {
        return this.locations.size();
    }

    /**
     * Unlike getCenterLatLng, this gives the bounding-box midpoint, not the average.
     */
    public LatLng getCenterPointLatLng() {
        return new LatLng(this.centerPoint.getLatitude(),
                this.centerPoint.getLongitude());
    }

    /**
     * Returns the live list, so changes made by the caller alter this cluster.
     */
    public ArrayList<LocationFix> getLocations() {
        return this.locations;
    }

    /**
     * Needs a strict majority. With 2 morning, 2 evening and 1 other fix no band wins and the type
     * becomes OTHER. This overwrites any type, including the one given to the constructor.
     */
    public void classify() {

        if (morningCount > eveningCount && morningCount > otherCount)
            this.type = ClusterType.HOME;
        else if (eveningCount > morningCount && eveningCount > otherCount)
            this.type = ClusterType.WORK;
        else
            this.type = ClusterType.OTHER;
    }

    /**
     * Get the radius of this cluster's type.
     *
     * @return The radius.
     */
    public float getRadius() {
        return type.getRadius();
    }

    @Override
    public String toString() {
        return "ClusterItem [mLocations="
                + (this.locations != null ? this.locations.toString() : "null")
                + ", mCenterPoint=" + this.centerPoint + "]";
    }
}
