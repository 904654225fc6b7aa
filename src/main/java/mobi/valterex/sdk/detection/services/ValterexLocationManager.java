package mobi.valterex.sdk.detection.services;

import android.content.Context;
import android.location.Location;

/**
 * Runs one location request at a time; a new request ends the one before it.
 */
public class ValterexLocationManager {
    /**
     * True while a request is running.
     */
    public static boolean active = false;
    private static LocationSession session;
    static Location lastLocation;

    /**
     * reason is "STARTING_POINT", "ENDING_POINT" or "SEARCH"; each fix reaches the state machine
     * with it.
     */
    public static synchronized void requestLocation(Context context, String reason) {
        if (session != null) session.end();
        session = new LocationSession(context.getApplicationContext(), reason);
        active = true;
        session.start();
    }

    public static synchronized void stop(Context context) {
        if (session != null) session.end();
    }

    static synchronized boolean onFinished(LocationSession finished) {
        if (session != finished) return false;
        session = null;
        active = false;
        return true;
    }

    /**
     * The last fix of any request, kept after it ends; null before the first fix.
     */
    public static Location getLastLocation() {
        return lastLocation;
    }
}
