/*
 * Routes system broadcasts to handlers that pause, resume or restart the detection engine, or that
 * record state. Location provider and airplane mode changes compare the wanted state with whether
 * the cell manager is running, and they call resume or pause only when auto detection is on and
 * the two differ. A stamina setting change resumes detection if it is stopped. Boot and an update
 * of this app restart the engine, and boot resets the trip tracker first. Power changes store the
 * current time, and a Wi-Fi connection schedules a delayed license check. Exceptions thrown during
 * onReceive are caught and logged.
 */
package mobi.valterex.sdk.detection.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import mobi.valterex.sdk.Valterex;
import mobi.valterex.sdk.ValterexController;
import mobi.valterex.sdk.SdkSettings;
import mobi.valterex.sdk.detection.services.ValterexComService;

import unnamed.DateFormatter;
import unnamed.ParkingLogger;
import unnamed.TripTracker;

/**
 * Handles system broadcasts: location provider changes, charging changes, Sony stamina changes,
 * package updates, boot, airplane mode and Wi-Fi state changes.
 */
public class ValterexReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // Sticky broadcasts replayed at registration time are skipped, so only changes that
            // happen after registration are acted on.
            if (!isInitialStickyBroadcast() && intent != null) {
                String action = intent.getAction();
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                    handleLocationProvidersChanged(context);

                } else if (Intent.ACTION_POWER_CONNECTED.equals(action) // Charging started
                        || Intent.ACTION_POWER_DISCONNECTED.equals(action)) { // Charging stopped
                    // Connect and disconnect both store the current time, so the stored value is
                    // the last charging change in either direction.
                    recordLastChargingTime(context);

                } else if ("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED".equals(action)) {
                    handleSonyStaminaChange(context);

                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    // PACKAGE_REPLACED arrives for any updated app; the handler filters on the
                    // package name.
                    restartAfterPackageUpdate(context, intent);

                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    restartAfterBoot(context);

                } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                    // handle airplane mode
                    onAirplaneModeChanged(context);

                } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    handleWifiStateChange(context, intent);
                }
            }
        } catch (Exception e) {
            ParkingLogger.logException(e);
            e.printStackTrace();
        }
    }

    private void handleWifiStateChange(final Context context, Intent intent) {
        // lag the auth a bit
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Only a connected state schedules work; disconnects and intermediate states do nothing.
        if (networkInfo.isConnected()) {
            try {
                // new Handler() binds to the calling thread's looper. The runnable runs 5000 ms
                // later and tests connectivity and the API key at that time, not at broadcast
                // time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (DateFormatter.isOnline(context) && !SdkSettings.getInstance(context).isValidApiKey()) {
                            Intent checkL = new Intent(context, ValterexComService.class);
                            // The action string ends with a period; ValterexComService must match
                            // this exact string.
                            checkL.setAction("mobi.valterex.sdk.ACTION_LICENSE_CHECK.");
                            // Uses the application context because this runs after onReceive has
                            // returned.
                            context.getApplicationContext().startService(checkL);
                        }
                    }
                }, 5000);

            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    private void handleAirplaneModeChange(Context context) throws Exception {
        // With auto detection off, airplane mode changes are ignored entirely, so a paused engine
        // is not resumed here.
        if (!SdkSettings.getInstance(context).isAutoDetectionEnabled()) {
            return;
        }

        boolean isOn = DateFormatter.isAirplaneModeOn(context);
        // isEnabled means airplane mode is off. For example, airplane mode on with the cell
        // manager running pauses it, airplane mode off with it stopped resumes it, and matching
        // states do nothing.
        boolean isEnabled = !isOn;
        boolean isCellManagerRunning = ValterexController.isCellManagerRunning(context);
        if (isEnabled) {
            if (!isCellManagerRunning) {
                DateFormatter.logDebug("ACTION_AIRPLANE_MODE_CHANGED - Resuming");
                ValterexController.resume(context);
            }
        } else {
            if (isCellManagerRunning) {
                DateFormatter.logDebug("ACTION_AIRPLANE_MODE_CHANGED - Pausing");
                ValterexController.pause(context);
            }
        }
    }

    private void restartAfterPackageUpdate(Context context, Intent intent) {
        // The data URI of this broadcast has the form package:<name>, so its scheme-specific part
        // is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (packageName.equalsIgnoreCase(context.getPackageName())) {
            // The name comparison ignores case.
            Valterex.getInstance(context).restart();
        }
    }

    private void handleSonyStaminaChange(Context context) {
        ParkingLogger.log("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED");

        // resume detection if it is not running
        if (!ValterexController.isCellManagerRunning(context)) {
            // Unlike the location and airplane handlers, this resumes without checking whether
            // auto detection is enabled.
            ValterexController.resume(context);
        }
    }



    /**
     * Makes the same four-way decision as the airplane handler, keyed on location being enabled.
     * With location on and auto detection on, a stopped engine resumes; with location off and auto
     * detection on, a running engine pauses. With auto detection off, only a log line is written.
     */
    public void handleLocationProvidersChanged(Context context) throws Exception {
        DateFormatter.logTagged("TraggaOnOff", "Location PROVIDERS_CHANGED Reciever Triggered");
        if (DateFormatter.isLocationEnabled(context)) {
            if (SdkSettings.getInstance(context).isAutoDetectionEnabled()) // if gps on / algo on
            {
                DateFormatter.logTagged("TraggaOnOff", "GPS On - Algo On");
                if (!ValterexController.isCellManagerRunning(context)) {
                    ValterexController.resume(context);
                    DateFormatter.logTagged("TraggaOnOff", "ValteRex Algo has been started.");
                }

            } else { // gps on, algo off
                DateFormatter.logTagged("TraggaOnOff", "GPS On - Algo Off");
            }
        } else { // gps off
            if (SdkSettings.getInstance(context).isAutoDetectionEnabled()) {
                DateFormatter.logTagged("TraggaOnOff", "GPS Off - Algo On");
                if (ValterexController.isCellManagerRunning(context)) {
                    ValterexController.pause(context);
                    DateFormatter.logTagged("TraggaOnOff", "ValteRex Algo has been stopped.");
                }

            } else { // gps off and algo off
                DateFormatter.logTagged("TraggaOnOff", "GPS Off - Algo Off");
            }
        }
    }


    private void restartAfterBoot(Context context) {
        ParkingLogger.log("*** ValterexReceiver - Boot Complete ***");
        // Resets the trip tracker before the restart so the restarted engine begins from a reset
        // tracker.
        TripTracker.getInstance().reset(context, "Boot Complete");

        Valterex.getInstance(context).restart();
    }

    private void onAirplaneModeChanged(Context context) throws Exception {
        ParkingLogger.log("ValterexReceiver - ACTION_AIRPLANE_MODE_CHANGED");
        handleAirplaneModeChange(context);
    }

    public void recordLastChargingTime(Context context) {
        // Stores wall-clock milliseconds from System.currentTimeMillis().
        SdkSettings.getInstance(context.getApplicationContext()).setLastChargingTime(System.currentTimeMillis());
    }
}
