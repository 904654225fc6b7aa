package unnamed;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import mobi.valterex.sdk.SdkSettings;
import mobi.valterex.sdk.app.triprecorder.TripDetails;

/**
 * Static helpers of the SDK: logging, time formats, device checks and the detection gates, which
 * read the SDK settings.
 */
public class DateFormatter {
    /**
     * All of these helpers log under this one tag.
     */
    private static final String TAG = "ValteRexSDK";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logTagged(String tag, String message) {
        // Uses debug level under the caller's tag.
        Log.d(tag, message);
    }

    /** ISO 8601 time, as the server expects for the *_at fields. */
    public static String formatTimestamp(long time) {
        // A new format on each call, since SimpleDateFormat is not thread-safe. The time is local,
        // with an offset like "+0100" that has no colon.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(time));
    }

    /** Time column of the trip recorder CSV rows. */
    public static String format(Date date) {
        // Local time without an offset.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }

    /** The settings hold sensor sampling periods in microseconds; the server gets them in Hz. */
    public static int formatFrequency(int samplingPeriodUs) {
        // 20000 µs gives 50 Hz. Division truncates, so 30000 gives 33. A period of zero or less
        // gives 0 instead of dividing by zero, and any period above one second also gives 0.
        return samplingPeriodUs > 0 ? 1000000 / samplingPeriodUs : 0;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceIdentifier(Context context) {
        // The same value as getDeviceId.
        return getDeviceId(context);
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Connected to a network, which does not prove the internet is reachable.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts as location on.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isCharging(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing battery intent or extra gives -1, which reads as not charging. A full battery
        // counts as charging.
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /** Battery level in percent, or -1 when the battery state is unknown. */
    public static float getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // E.g. level 45 on a scale of 50 gives 90.0. A missing extra or a zero scale gives -1.
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100f / scale;
    }

    /** False once the battery is at or below the trip recorder's pause level; 0 means never. */
    public static boolean isBatteryOk(Context context) {
        float minBattery = SdkSettings.getInstance(context).getPauseTripOnMinBattery();
        // With a minimum of 15, a level of 15 is not ok but 15.5 is. An unknown level of -1 is
        // never ok unless the minimum is 0 or less.
        return minBattery <= 0 || getBatteryLevel(context) > minBattery;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The largest count lists every service. Newer Android lists only the app's own services,
        // which is all this needs.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // During an incoming IPC call, the calling app's permission is checked as well as this
        // app's.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Names for logs. Any other code, including the platform's unknown type, maps to "UNKNOWN".
     */
    public static String getActivityName(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT:
                return "ON_FOOT";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.TILTING:
                return "TILTING";
            case DetectedActivity.WALKING:
                return "WALKING";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            default:
                return "UNKNOWN";
        }
    }

    public static boolean isSonyDevice() {
        // The manufacturer string is compared regardless of case.
        return "sony".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** A recorded trip needs both ends, with the parking after the vacating. */
    public static boolean isValidTrip(TripDetails trip) {
        // Only 0,0 counts as no position, so a single zero coordinate on the equator or the prime
        // meridian is allowed.
        return trip.vacatedTimeStamp > 0 && trip.parkedTimeStamp > trip.vacatedTimeStamp
                && (trip.vacatedLat != 0 || trip.vacatedLon != 0)
                && (trip.parkedLat != 0 || trip.parkedLon != 0);
    }

    /** Host callbacks go out only while the host has detection on and the API key is valid. */
    public static boolean isValteRexEnabled(Context context) {
        SdkSettings settings = SdkSettings.getInstance(context);
        return settings.isValidApiKey() && settings.isAutoDetectionEnabled();
    }

    /** Trips are recorded only on land, that is, not in airplane mode. */
    public static boolean isOnLand(Context context) {
        return !isAirplaneModeOn(context);
    }

    /** The host's auto detection switch. */
    public static boolean isDetectionEnabled(Context context) {
        return SdkSettings.getInstance(context).isAutoDetectionEnabled();
    }

    /** The server has switched off vacated, search and parked detection alike. */
    public static boolean isDetectionBlocked(Context context) {
        return SdkSettings.getInstance(context).isAllDetectionDisabled();
    }

    /**
     * The tracker service may not run without a valid key or with detection off or blocked; a
     * blocked service stops itself.
     */
    public static boolean isServiceBlocked(Service service) {
        // Checked in order: key, host switch, server block.
        boolean blocked = !SdkSettings.getInstance(service).isValidApiKey()
                || !isDetectionEnabled(service) || isDetectionBlocked(service);
        if (blocked) {
            log("Service blocked: " + service.getClass().getSimpleName());
            // The service stops itself here, so callers only need to return.
            service.stopSelf();
        }
        return blocked;
    }

    /** A prediction is only worth making when the callback mode does not take every mode. */
    public static boolean isPredictionAllowed(Context context) {
        // An unset callback mode falls back to DEFAULT_VEHICLE_TYPE.
        return !TransportMode.ALL.getLabel().equalsIgnoreCase(getCallbackMode(context));
    }

    /**
     * Without server prediction every trip counts; with it, the predicted mode of transport must
     * match the callback mode, or the mode takes all.
     */
    public static boolean isTransportModeAllowed(Context context) {
        String callbackMode = getCallbackMode(context);
        // Prediction is off unless the setting says otherwise.
        return !SdkSettings.getInstance(context).getBooleanValue(SdkSettings.PREDICTION_ENABLED_KEY, false)
                || TransportMode.ALL.getLabel().equalsIgnoreCase(callbackMode)
                || TripTracker.getInstance().getActivityType().getLabel().equalsIgnoreCase(callbackMode);
    }

    /** Without server prediction every trip counts; with it, only an allowed mode of transport. */
    public static boolean isDetectionAllowed(Context context) {
        return !SdkSettings.getInstance(context).getBooleanValue(SdkSettings.PREDICTION_ENABLED_KEY, false)
                || isTransportModeAllowed(context);
    }

    private static String getCallbackMode(Context context) {
        return SdkSettings.getInstance(context).getStringValue(SdkSettings.CALLBACK_MODE_KEY, SdkSettings.DEFAULT_VEHICLE_TYPE);
    }
}
