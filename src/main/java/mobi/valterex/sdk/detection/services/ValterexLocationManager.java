package mobi.valterex.sdk.detection.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Runs one location request at a time; a new request ends the one before it.
 */
public class ValterexLocationManager {
    /**
     * True while a request is running.
     */
    public static boolean active = false;
    /**
     * These are guarded by the class lock. active and lastLocation are read without it.
     */
    private static LocationSession session;
    private static Context appContext;
    static Location lastLocation;

    /**
     * reason is "STARTING_POINT", "ENDING_POINT" or "SEARCH"; each fix reaches the state machine
     * with it.
     */
    public static synchronized void requestLocation(Context context, String reason) {
        // The old session is ended before it is replaced, so only one request runs at a time.
        if (session != null) session.end();
        appContext = context.getApplicationContext();
        session = new LocationSession(appContext, reason);
        active = true;
        session.start();
    }

    public static synchronized void stop(Context context) {
        if (session != null) session.end();
    }

    static synchronized boolean onFinished(LocationSession finished) {
        // A late finish from a replaced session is ignored, so it cannot clear the newer session
        // or active.
        if (session != finished) return false;
        session = null;
        active = false;
        return true;
    }

    /**
     * The newest fix: the last of any request, kept after it ends, or the device's last known one
     * when that is newer (between requests, e.g. while driving); null before the first fix.
     */
    public static Location getLastLocation() {
        Location last = lastLocation;
        // Before the first request there is no context, so only the stored fix counts.
        if (appContext != null) {
            LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location known = locationManager.getLastKnownLocation(provider);
                    // Newer means a later fix time, not better accuracy.
                    if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
                } catch (SecurityException e) {
                    // without the location permission only the requests' own fixes count
                }
            }
        }
        return last;
    }
}
