/*
 * Keeps one shared receiver for screen-on and screen-off broadcasts, which is registered and
 * unregistered at runtime through the static methods. When the screen turns off and the device is
 * not charging, it schedules the stamina alarm with a delay of 5 * 1000. When the screen turns on,
 * it cancels that alarm and logs the stamina mode, so turning the screen back on removes a pending
 * alarm.
 */
package mobi.valterex.sdk.detection.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import mobi.valterex.sdk.ValterexController;

import unnamed.DateFormatter;
import unnamed.ParkingAlarmScheduler;
import unnamed.ParkingLogger;

public class ScreenOnOffReceiver extends BroadcastReceiver {

    /**
     * Created once and reused, so unregister() hands the platform the same object that register()
     * gave it.
     */
    private static ScreenOnOffReceiver instance;

    /**
     * Each call registers the one instance for both actions; callers pair it with unregister() on
     * the same context.
     */
    public static void register(Context context) {
        if (instance == null) {
            instance = new ScreenOnOffReceiver();
        }
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(instance, screenFilter);
    }

    public static void unregister(Context context) {
        if (instance != null) {
            context.unregisterReceiver(instance);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Only the two screen actions are acted on; any other action, or a null intent, is
            // ignored.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                onScreenOff(context);

            } else if(Intent.ACTION_SCREEN_ON.equals(action)) {
                onScreenOn(context);
            }
        }
    }

    private void onScreenOn(Context context) {
        ParkingLogger.log(Intent.ACTION_SCREEN_ON);
        ParkingAlarmScheduler.cancelSonyStamina(context);

        ValterexController.logStaminaMode(context.getApplicationContext());
    }

    private void onScreenOff(Context context) {
        // isCharging is read once for the log text and again for the decision below.
        ParkingLogger.log(Intent.ACTION_SCREEN_OFF + " and device is" + (DateFormatter.isCharging(context) ? " " : "Not ") + " Charging");
        if (!DateFormatter.isCharging(context)) { // not charging & screen off
            // The delay argument is 5 * 1000 = 5000.
            ParkingAlarmScheduler.scheduleSonyStamina(context, 5 * 1000);
        }
    }
}
