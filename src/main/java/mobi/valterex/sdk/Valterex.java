/*
 * A public entry point that keeps one process-wide instance holding the application context, the
 * listener and three flags, and forwards start, stop, restart and setting changes to
 * ValterexController. The flags are first read from the stored trip status and settings, then kept
 * in step with the calls made here.
 */
package mobi.valterex.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.RequiresPermission;

import mobi.valterex.sdk.detection.services.ValterexCellManager;

import unnamed.DateFormatter;

public class Valterex {
    private static Valterex sValterex = null;
    private static Context sContext;
    private static ValterexInterface sListener;

    private boolean mEnabled;
    private boolean mFullPrecision;
    private boolean mSearchEnabled;

    public static final String SDK_VERSION = "2.1.0";

    private Valterex() {
        int status = ValterexController.getTripStatus(sContext);
        // A status of 1 enables tracking without full precision, 2 or more enables both, and 0 or
        // less enables neither.
        mEnabled = status > 0;
        mFullPrecision = status > 1;
        mSearchEnabled = SdkSettings.getInstance(sContext).isSearchEnabled();
    }

    /**
     * Returns null for a null context. Each call replaces the stored application context, but the
     * flags are read only on the first call.
     */
    public static Valterex getInstance(Context context) {
        if (context == null) {
            return null;
        }
        sContext = context.getApplicationContext();
        if (sValterex == null) {
            sValterex = new Valterex();
        }
        return sValterex;
    }

    public void enableFullPrecision(boolean fullPrecision) {
        mFullPrecision = fullPrecision;

        // While stopped, the value is only stored, and start passes it on later.
        if (mEnabled) {
            ValterexController.setFullPrecision(sContext, fullPrecision);
        }
    }

    public void enableSearchForParking(boolean searchForParking) {
        mSearchEnabled = searchForParking;

        if (mEnabled) {
            ValterexController.setFlag(sContext, searchForParking);
        }
    }

    @RequiresPermission(allOf = {android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION})
    public void start() throws Exception {
        // mEnabled turns true only after startTracking returns; an exception leaves it unchanged.
        ValterexController.startTracking(sContext, mFullPrecision, mSearchEnabled);
        mEnabled = true;
    }

    public void stop() {
        mEnabled = false;
        // Stopping clears full precision but keeps the search flag for the next start.
        mFullPrecision = false;
        ValterexController.stop(sContext);
    }

    public void restart() {
        // The enabled flag follows the result of resume, while the other flags are left as they
        // were.
        mEnabled = ValterexController.resume(sContext);
    }

    @Deprecated
    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isTrackerRunning() {
        // Checks the running service, so it can differ from isEnabled, which reflects only calls
        // made here.
        return DateFormatter.isServiceRunning(sContext, ValterexCellManager.class);
    }

    public boolean isFullPrecisionEnabled() {
        return mFullPrecision;
    }

    public boolean isSearchForParkingEnabled() {
        return mSearchEnabled;
    }

    public void setListener(ValterexInterface listener) {
        sListener = listener;
    }

    public ValterexInterface getListener() {
        return sListener;
    }

    public String getDeviceIdentifier() {
        return DateFormatter.getDeviceIdentifier(sContext);
    }

    public static String[] getAllRequiredDangerousPermissions() {
        // A new array is built on each call, so callers may change it freely.
        return new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    public void setAppOnCreate(Application context) {
        ValterexController.onAppCreated(context);
    }
}
