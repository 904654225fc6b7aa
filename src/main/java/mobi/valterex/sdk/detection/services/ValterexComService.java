package mobi.valterex.sdk.detection.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.Iterator;

import mobi.valterex.sdk.BatteryStats;
import mobi.valterex.sdk.SdkSettings;
import mobi.valterex.sdk.ServerCalls;
import mobi.valterex.sdk.ValteRexCallbacks;
import mobi.valterex.sdk.ValterexController;

import org.json.JSONObject;

import unnamed.DateFormatter;

/**
 * Runs the SDK's calls to the server that must wait for a reply or read the device: the licence
 * check, the battery report and the stamina log, one at a time on a worker thread.
 */
public class ValterexComService extends IntentService {

    public ValterexComService() {
        // The name given to the worker thread.
        super("ValterexComService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to run.
        if (intent == null) return;
        Context context = getApplicationContext();
        String action = intent.getAction();
        // The action text must match the sender's exactly, including the trailing dot on the first
        // two actions; any other action is dropped.
        if ("mobi.valterex.sdk.ACTION_LICENSE_CHECK.".equals(action)) {
            checkLicense(context);
        } else if ("mobi.valterex.sdk.ACTION_TRANSMIT_BATTERY_STATUS.".equals(action)) {
            // The battery stats are read before the call and move the interval's start, so a
            // failed send still starts a new interval.
            ServerCalls.getInstance(context).logBatteryLevel(readBatteryStats(context));
        } else if ("mobi.valterex.sdk.ACTION_SONY_STAMINA_ACTIVE_STATUS".equals(action)) {
            ServerCalls.getInstance(context).logSonyStaminaModeDetected();
        }
    }

    /**
     * An accepted key that was not valid before starts detection; a refusal (401) clears the flag,
     * while a failed call leaves the last answer in place.
     */
    private void checkLicense(final Context context) {
        final SdkSettings settings = SdkSettings.getInstance(context);
        ServerCalls.getInstance(context).validateApiKey(new ServerCalls.ServerCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Read before the write, so detection resumes only when the key goes from invalid
                // to valid, not on every check.
                boolean wasValid = settings.isValidApiKey();
                settings.setValidApiKey(true);
                storeServerSettings(settings, response);
                if (!wasValid) {
                    ValterexController.resume(context);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Other codes, such as network or server errors, leave the stored validity as it
                // was.
                if (errorCode == 401) {
                    settings.setValidApiKey(false);
                    ValteRexCallbacks.getInstance().onActivationFailed(context, errorCode);
                }
            }
        });
    }

    /**
     * The reply's server switches are stored under their own names, where the SDK reads them. The
     * switches that SdkSettings keeps under its own keys come as server_trip_recording_status,
     * server_device_usage, server_sony_stamina_status, server_vacated_detection_status,
     * server_search_detection_status, server_parked_detection_status (booleans),
     * server_activity_recognition_delay and server_battery_reporting_interval (seconds) and
     * server_cell_change_and_geofencing_in_high_precision_mode_enabled; one that is missing keeps
     * its value.
     */
    private static void storeServerSettings(SdkSettings settings, JSONObject response) {
        Iterator<String> keys = response.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys without the prefix are skipped, except the advertising tracking key.
            if (!key.startsWith("server_") && !key.equals(SdkSettings.ADVERTISING_TRACKING_KEY)) continue;
            Object value = response.opt(key);
            // Only booleans, Integers and strings are copied raw. Longs and doubles are skipped
            // here, though optLong below still reads the two known numeric keys.
            if (value instanceof Boolean) {
                settings.putBooleanValue(key, (Boolean) value);
            } else if (value instanceof Integer) {
                settings.putIntValue(key, (Integer) value);
            } else if (value instanceof String) {
                settings.putStringValue(key, (String) value);
            }
        }
        // A missing key defaults to the current value, so it stays unchanged. optBoolean also
        // accepts the strings "true" and "false".
        settings.setServerTripRecordingEnabled(response.optBoolean("server_trip_recording_status", settings.isServerTripRecordingEnabled()));
        settings.setDeviceUsageEnabled(response.optBoolean("server_device_usage", settings.isDeviceUsageEnabled()));
        settings.setSonyStaminaEnabled(response.optBoolean("server_sony_stamina_status", settings.isSonyStaminaEnabled()));
        settings.setVacatedDetectionEnabled(response.optBoolean("server_vacated_detection_status", settings.isVacatedDetectionEnabled()));
        settings.setSearchDetectionEnabled(response.optBoolean("server_search_detection_status", settings.isSearchDetectionEnabled()));
        settings.setParkedDetectionEnabled(response.optBoolean("server_parked_detection_status", settings.isParkedDetectionEnabled()));
        // optLong truncates fractions, so 90.5 is stored as 90. Numeric strings are parsed too.
        settings.setActivityRecognitionDelay(response.optLong("server_activity_recognition_delay", settings.getActivityRecognitionDelay()));
        settings.setBatteryReportingInterval(response.optLong("server_battery_reporting_interval", settings.getBatteryReportingInterval()));
        settings.setCellChangeHighPrecisionEnabled(response.optBoolean(
                "server_cell_change_and_geofencing_in_high_precision_mode_enabled", settings.isCellChangeHighPrecisionEnabled()));
    }

    /**
     * Levels from the last report to now; the next report starts from this one.
     */
    private static BatteryStats readBatteryStats(Context context) {
        SdkSettings settings = SdkSettings.getInstance(context);
        BatteryStats stats = new BatteryStats();
        stats.startLevel = settings.getBatteryStartLevel();
        stats.endLevel = DateFormatter.getBatteryLevel(context);
        // Seconds to milliseconds, e.g. 900 becomes 900000.
        stats.checkIntervalMs = settings.getBatteryReportingInterval() * 1000;
        // 1 when the device was last charged after this interval began.
        stats.rechargedInInterval = settings.getLastChargingTime() > settings.getBatteryStartTime() ? 1 : 0;
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // The platform's health code as text, e.g. "2" for good, or "0" when the extra is
            // missing.
            stats.batteryHealth = String.valueOf(battery.getIntExtra(BatteryManager.EXTRA_HEALTH, 0));
            stats.batteryTechnology = battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        }
        stats.trackerRunning = ValterexController.isCellManagerRunning(context) ? 1 : 0;
        // An unknown level of -1 also becomes the next report's start level.
        settings.setBatteryStartLevel(stats.endLevel);
        // Paired with the charge time check above on the next report.
        settings.setBatteryStartTime(System.currentTimeMillis());
        return stats;
    }
}
