/*
 * Holds the mutable state of one trip in a process-wide singleton: a three-entry window of recent
 * detected activities, start and end times and locations, tracking and alarm flags, detection
 * zones and success counters. getInstance creates the tracker lazily and reset replaces it; both
 * go through the constructor, which resets the StateMachine and callback singletons. addActivity
 * and getStableActivity read the same window to decide when an activity type has held steady.
 * Static helpers keep the active time stamp, the interval and the last seen activity in shared
 * preferences, which reset wipes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mobi.valterex.sdk.ValteRexCallbacks;
import mobi.valterex.sdk.Cluster;
import mobi.valterex.sdk.StateMachine;

public class TripTracker {

    /**
     * Number of matching activities in a row needed before a type counts as stable; also the fixed
     * divisor in getAverageConfidence.
     */
    public static final int ACTIVITY_WINDOW_SIZE = 3;
    // 5 minutes
    public static final long TIMEOUT_MS = 5 * 60 * 1000;


    /**
     * Preference file shared by the static helpers below; reset clears all of it.
     */
    private static final String PREFS_NAME = "mobi.valterex.sdk.STORE";
    private static final String ACTIVE_TIME_STAMP_KEY = "mobi.valterex.sdk.STORE.APP_ACTIVE_TIME_STAMP";
    private static final String ACTIVE_INTERVAL_KEY = "mobi.valterex.sdk.STORE.APP_ACTIVE_INTERVAL";
    private static final String LAST_SEEN_ACTIVITY_KEY = "mobi.valterex.sdk.STORE.LAST_SEEN_ACTIVITY";

    //parking zones
    private Cluster parkingZone;
    private Cluster mapZone;

    private TransportMode activityType = TransportMode.UNDETERMINED;

    // activity window + so we don't draw conclusions from just one activity
    private ArrayList<DetectedActivity> recentActivities = new ArrayList<>();

    private boolean pendingReset = false;

    private boolean tracking = false;

    private boolean stopped = false;

    private boolean notified = false;


    private boolean ready = false;

    private boolean alarmSet = false;

    /**
     * Set at construction and again by stopTracking and restartTracking; getElapsedTime and
     * getDuration both measure from it.
     */
    private long startTime = System.currentTimeMillis();
    private String tripId = null;
    private Location startLocation = new Location("startLocation");
    private Location endLocation = new Location("endLocation");
    /**
     * Stays 0 until setLastUpdate is called, so isRecentlyUpdated starts out false.
     */
    private long lastUpdate = 0;

    /**
     * Holds the until value from setTracking while tracking and 0 otherwise; isActiveRecently
     * compares it with the clock.
     */
    private long activeUntil = 0;

    /**
     * Stamped with the current time when tracking switches from off to on, or set directly through
     * setEndTime.
     */
    private long endTime = 0;

    /**
     * 0 means no alarm, and isAlarmDue relies on that.
     */
    private long alarmTime = 0;

    /**
     * Remote zones plus the map and parking zones; updateZones rebuilds the list.
     */
    private ArrayList<Cluster> zones = new ArrayList<>();

    private int successCount = 0;
    private int totalCount = 0;

    // internal state
    private static TripTracker instance = null;

    /**
     * Private, so getInstance and reset are the only ways to create a tracker, and each creation
     * resets the StateMachine and callback singletons.
     */
    private TripTracker() {
        StateMachine.getInstance().reset();
        ValteRexCallbacks.getInstance().reset();
    }

    public synchronized static TripTracker getInstance() {
        if (instance == null) {
            instance = new TripTracker();
        }
        return instance;
    }

    /**
     * Appends the activity, drops the oldest entry once the window exceeds three, and returns the
     * type only when every earlier entry matches the new one. For example, [STILL, STILL] plus
     * STILL returns STILL, while [IN_VEHICLE ×3] plus STILL becomes [IN_VEHICLE, IN_VEHICLE,
     * STILL] and returns -1. With fewer than three entries it returns -1.
     */
    public int addActivity(final DetectedActivity activity) {
        recentActivities.add(activity);
        int type = activity.getType();
        if (recentActivities.size() >= ACTIVITY_WINDOW_SIZE) {
            if (recentActivities.size() > ACTIVITY_WINDOW_SIZE) {
                // remove oldest activity
                recentActivities.remove(0);
            }

            // Stops before the last element, which is the activity just added.
            for (int index = 0; index < recentActivities.size() - 1;
                 index++) {
                if (activity.getType() != recentActivities.get(index).getType()) {
                    return -1;
                }
            }

            return type;

        }

        return -1;
    }

    /**
     * Always divides by three rather than by the number of entries, so a partly filled window
     * reads low: two entries of 90 give 60.
     */
    public int getAverageConfidence() {
        int sum = 0;
        for (final DetectedActivity a : recentActivities) {
            sum = sum + a.getConfidence();
        }
        return sum / ACTIVITY_WINDOW_SIZE;
    }

    /**
     * Empties the window and restarts the clock, so a new type must again be seen three times in a
     * row before addActivity reports it.
     */
    public void stopTracking() {
        recentActivities.clear();
        stopped = true;
        setStartTime(System.currentTimeMillis());
    }

    public void restartTracking() {
        recentActivities.clear();
        setStopped(false);
        setStartTime(System.currentTimeMillis());
    }

    /**
     * Adds nothing and compares every entry with the first; -1 is returned both for a full window
     * that disagrees and for an empty one.
     */
    public int getStableActivity() {
        int stableActivity;
        if (recentActivities.size() >= ACTIVITY_WINDOW_SIZE) {
            stableActivity = recentActivities.get(0).getType();
            for (DetectedActivity act : recentActivities) {
                if (stableActivity != act.getType()) {
                    // not stable yet
                    return -1;
                }
            }
        } else {
            // -2 while the window is only partly filled, -1 when empty
            return recentActivities.size() > 0 ? -2 : -1;
        }
        return stableActivity;
    }

    /**
     * Returns the live list, so any change made by the caller alters the window that addActivity
     * works on.
     */
    public ArrayList<DetectedActivity> getActivities() {
        return recentActivities;
    }

    /**
     * Replaces the window reference; a list longer than three loses only one element per later
     * addActivity call.
     */
    public void setActivities(ArrayList<DetectedActivity> activities) {
        this.recentActivities = activities;
    }

    /**
     * Also empties the activity window, whatever value is passed.
     */
    public void setPendingReset(boolean pendingReset) {
        this.pendingReset = pendingReset;
        clearActivities();
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * endTime is stamped only on the off-to-on transition; activeUntil keeps until only while
     * tracking, and switching off sets it to 0.
     */
    public void setTracking(boolean tracking, long until) {
        if (!this.tracking && tracking) {
            endTime = System.currentTimeMillis();
        }
        this.tracking = tracking;
        if (this.tracking) {
            activeUntil = until;
        } else {
            activeUntil = 0;
        }
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * True whenever activeUntil lies less than a minute ahead of now, including any past value or
     * 0: now + 30 s gives true, now + 2 min gives false.
     */
    public boolean isActiveRecently() {
        return activeUntil - System.currentTimeMillis() < 60 * 1000;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setActivityType(TransportMode type) {
        activityType = type;
    }

    public TransportMode getActivityType() {
        return activityType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Measured from startTime to the current clock, while getDuration uses the stored endTime
     * instead.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public Location getEndLocation() {
        return endLocation;
    }

    /**
     * Setting an end location also marks the tracker ready.
     */
    public void setEndLocation(Location endLocation) {
        setReady(true);
        this.endLocation = endLocation;
    }

    /**
     * Replaces the static instance with a fresh tracker and clears the whole preference file, so
     * the stored time stamp, interval and last seen activity go back to their defaults. The object
     * this is called on keeps its old fields, so callers must go back through getInstance to see
     * the new state.
     */
    public synchronized void reset(Context context, String reason) {
        ParkingLogger.log("TRACKER RESET:" + reason);

        instance = null;
        instance = new TripTracker();

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();

        System.gc();
    }

    public void clearActivities() {
        recentActivities.clear();
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long time) {
        lastUpdate = time;
    }

    @Override
    public String toString() {
        return "";
    }

    public boolean isRecentlyUpdated() {
        return System.currentTimeMillis() - lastUpdate < (5 * 60 * 1000);
    }


    public ArrayList<Cluster> getZones() {
        return zones;
    }

    /**
     * Rebuilds the list from the remote zones, then adds back the current map and parking zones so
     * they survive a remote refresh.
     */
    public void updateZones(ArrayList<Cluster> remoteZones) {
        zones = new ArrayList<>();
        zones.addAll(remoteZones);
        if (mapZone != null) {
            zones.add(mapZone);
        }
        if (parkingZone != null) {
            zones.add(parkingZone);
        }
        ParkingLogger.log("Zones Updated " + zones.size());
    }

    /**
     * Removes the previous parking zone, if any, before adding the new one, so repeated calls do
     * not pile up parking zones; setMapLocation does the same for the map zone.
     */
    public void setParkingLocation(double parkingLatitude, double parkingLongitude) {
        zones.remove(parkingZone);
        parkingZone = new Cluster(Cluster.ClusterType.PARKING, new LocationFix(parkingLatitude, parkingLongitude, System.currentTimeMillis()));
        zones.add(parkingZone);
    }

    public void setMapLocation(double latitude, double longitude) {
        zones.remove(mapZone);
        mapZone = new Cluster(Cluster.ClusterType.MAP, new LocationFix(latitude, longitude, System.currentTimeMillis()));
        zones.add(mapZone);
    }

    /**
     * Integer percentage rounded down: 2 successes out of 3 give 66. Returns 0 when nothing has
     * been counted.
     */
    public int getSuccessRate() {
        int result = 0;
        if (totalCount != 0) {
            try {
                result = (successCount * 100) / totalCount;
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void incrementSuccess() {
        successCount++;
    }

    public void incrementTotal() {
        totalCount++;
    }

    public void setAlarmTime(long alarmTime) {
        // The log shows only the time of day of the alarm.
        ParkingLogger.log("Alarm set for " + new SimpleDateFormat("HH:mm:ss").format(new Date(alarmTime)));
        this.alarmTime = alarmTime;
    }

    /**
     * Due once more than five minutes have passed since alarmTime: an alarm at 10:00:00 becomes
     * due after 10:05:00. An alarmTime of 0 is never due.
     */
    public boolean isAlarmDue() {
        return alarmTime != 0 && (System.currentTimeMillis() - alarmTime - (5 * 60 * 1000)) > 0;
    }

    public void setAlarmSet(boolean alarmSet) {
        this.alarmSet = alarmSet;
    }

    public boolean isAlarmSet() {
        return alarmSet;
    }


    private static SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gets the stored active time stamp, or -1 if none is stored.
     */
    public static long getActiveTimeStamp(final Context context) {
        return getPrefs(context).getLong(ACTIVE_TIME_STAMP_KEY, -1);
    }

    /**
     * Stores the active time stamp.
     */
    public static void setActiveTimeStamp(final Context context, final long timestamp) {
        getPrefs(context)
                .edit()
                .putLong(ACTIVE_TIME_STAMP_KEY, timestamp)
                .apply();
    }

    public static void setActiveInterval(final Context context, final long interval) {
        getPrefs(context)
                .edit()
                .putLong(ACTIVE_INTERVAL_KEY, interval)
                .apply();
    }

    /**
     * Gets the stored active interval, or 0 if none is stored.
     */
    public static long getActiveInterval(final Context context) {
        return getPrefs(context).getLong(ACTIVE_INTERVAL_KEY, 0);
    }

    public static String getLastSeenActivity(final Context context) {
        // Stored as an activity name string, not the numeric type; when nothing is stored, the
        // name for STILL is returned.
        return getPrefs(context).getString(LAST_SEEN_ACTIVITY_KEY, DateFormatter.getActivityName(DetectedActivity.STILL));
    }

    /**
     * Converts the numeric activity to its name before storing, to match what getLastSeenActivity
     * reads.
     */
    public static void setLastSeenActivity(final Context context, int activity) {
        getPrefs(context)
                .edit()
                .putString(LAST_SEEN_ACTIVITY_KEY, DateFormatter.getActivityName(activity))
                .apply();
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
