/*
 * Sets and cancels the SDK's AlarmManager alarms, each of which starts ValterexService or
 * ValterexComService with its own action. Every kind of alarm has a private factory that builds
 * its PendingIntent with a fixed request code and FLAG_UPDATE_CURRENT. The schedule and cancel
 * methods for that alarm both call the same factory, because AlarmManager finds the alarm to
 * cancel by an equal intent and request code. Times use RTC_WAKEUP, so delays are added to
 * System.currentTimeMillis(). The parking and Sony stamina alarms also record their absolute fire
 * time in the shared TripTracker singleton.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import mobi.valterex.sdk.detection.services.ValterexComService;
import mobi.valterex.sdk.detection.services.ValterexService;

/**
 * Schedules and cancels the SDK's alarms.
 */
public class ParkingAlarmScheduler {

    public static final long LONG_INTERVAL = 480000;

    public static final long SHORT_INTERVAL = 240000;

    /**
     * The product is computed in int before widening, and 43,200,000 ms fits below 2^31, so it
     * does not overflow.
     */
    public static final long HALF_DAY_INTERVAL = 1000 * 60 * 60 * 12;

    public static final long TWO_MINUTE_DELAY = 120000;

    public static final long FIVE_MINUTE_DELAY = 300000;

    /**
     * Added to the current time by scheduleStmpCallWait, so that alarm fires 120 s after
     * scheduling.
     */
    public static final long STMP_WAIT_DELAY = 120000;

    /**
     * Repeat period in milliseconds for startUsageCheck, so the usage check runs every 30 s after
     * its first run.
     */
    public static final long USAGE_CHECK_INTERVAL = 30000;


    private static PendingIntent createBatteryStatusIntent(Context context) {

        Intent batteryIntent = new Intent(context, ValterexComService.class);
        batteryIntent.setAction("mobi.valterex.sdk.ACTION_TRANSMIT_BATTERY_STATUS.");

        // Request code 2 and this action identify the battery alarm, so changing either one leaves
        // alarms already set under the old pair impossible to cancel through cancelBatteryStatus.
        return PendingIntent.getService(context, 2, batteryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts a repeating alarm whose first run is immediate, because time is now, and whose period
     * is count seconds. For example, count 60 gives 1000 * 60 = 60000 ms. Any exception is printed
     * and swallowed, so the caller is not told of a failure.
     */
    public static void scheduleBatteryStatus(Context context, long count) {
        try {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long time = System.currentTimeMillis();

            // The interval is given in seconds.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, time, 1000 * count,
                    createBatteryStatusIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelBatteryStatus(Context context) {
        try {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Cancelling works only because createBatteryStatusIntent rebuilds an intent equal to
            // the one that was scheduled.
            alarm.cancel(createBatteryStatusIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * time is a delay in milliseconds relative to now. A later call replaces the pending alarm of
     * the same kind, because the PendingIntent matches. Unlike the battery and license methods,
     * exceptions here reach the caller.
     */
    public static void scheduleParkingCheck(Context context, long time, boolean suspected) {

        long timeInMS = System.currentTimeMillis();
        long timeInMSProcessed = timeInMS + time;
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, timeInMSProcessed, suspected ? createParkingIntent(context, true) : createParkingIntent(context, false));

        // Only the confirmed alarm marks TripTracker as tracking, with the absolute fire time. For
        // example, a delay of 240000 at now T stores T + 240000.
        if (!suspected)
            TripTracker.getInstance().setTracking(true, timeInMSProcessed);
    }

    private static PendingIntent createParkingIntent(Context context, boolean suspected) {

        Intent intent = new Intent(context, ValterexService.class);
        PendingIntent pintent = null;

        // The suspected and confirmed alarms use different actions and request codes (99 and 100),
        // so both can be pending at once and each can be cancelled alone.
        if (suspected) {

            intent.setAction("mobi.valterex.sdk.ACTION_PARKING_SUSPECTED_CONFIRMED");
            pintent = PendingIntent.getService(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            intent.setAction("mobi.valterex.sdk.ACTION_PARKING_CONFIRMED");
            pintent = PendingIntent.getService(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        }

        return pintent;
    }

    public static void cancelParkingCheck(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancels the confirmed alarm, resets TripTracker's tracking flag and time to false and 0,
        // and then also clears any suspected alarm, so one call removes both parking checks.
        alarm.cancel(createParkingIntent(context, false));

        TripTracker.getInstance().setTracking(false, 0);

        cancelSuspectedParking(context);
    }

    public static void cancelSuspectedParking(Context context) {

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarm.cancel(createParkingIntent(context, true));
    }

    private static PendingIntent createLicenseCheckIntent(Context context) {

        Intent licenseIntent = null;

        licenseIntent = new Intent(context, ValterexComService.class);
        licenseIntent.setAction("mobi.valterex.sdk.ACTION_LICENSE_CHECK.");

        return PendingIntent.getService(context, 1, licenseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The first run comes delay ms from now, and later runs follow every interval ms. Exceptions
     * are printed and swallowed.
     */
    public static void scheduleLicenseCheck(Context context, long delay, long interval) {
        try {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long time = System.currentTimeMillis() + delay;
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, time, interval, createLicenseCheckIntent(context));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelLicenseCheck(Context context) {
        try {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(createLicenseCheckIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first run is 5 s from now, and it then repeats every USAGE_CHECK_INTERVAL (30 s) until
     * cancelUsageCheck is called with the same request code 103.
     */
    public static void startUsageCheck(Context context) {

        long timeInMS = System.currentTimeMillis();
        long timeInMSProcessed = timeInMS + 5000;
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, timeInMSProcessed, USAGE_CHECK_INTERVAL, createUsageCheckIntent(context));
    }

    private static PendingIntent createUsageCheckIntent(Context context) {

        Intent intent = new Intent(context, ValterexService.class);
        intent.setAction("mobi.valterex.sdk.ACTION_USER_DEVICE_USAGE_CHECK");

        return PendingIntent.getService(context, 103, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelUsageCheck(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarm.cancel(createUsageCheckIntent(context));
    }

    /**
     * This is a single alarm timeTilStart ms ahead. setAlarmTime runs only if set did not throw,
     * so TripTracker never records a time for an alarm that failed to schedule.
     */
    public static void scheduleSonyStamina(Context context, long timeTilStart) {
        try {
            long time = System.currentTimeMillis() + timeTilStart;
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.RTC_WAKEUP, time, createSonyStaminaIntent(context));

            // Set the alarm time in TripTracker.
            TripTracker.getInstance().setAlarmTime(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static PendingIntent createSonyStaminaIntent(Context context) {

        Intent alarmIntent = new Intent(context, ValterexService.class);
        alarmIntent.setAction("mobi.valterex.sdk.SONY_STAMINA_CHECK");

        return PendingIntent.getService(context, 101, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelSonyStamina(Context context) {
        try {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .cancel(createSonyStaminaIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a single pause alarm interval ms ahead. Calling it again moves the pending alarm rather
     * than adding a second one.
     */
    public static void scheduleTripRecorderPause(Context context, long interval) {
        try {
            long time = System.currentTimeMillis() + interval;

            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.RTC_WAKEUP, time, createTripRecorderPauseIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static PendingIntent createTripRecorderPauseIntent(Context context) {

        Intent alarmIntent = new Intent(context, ValterexService.class);
        alarmIntent.setAction("mobi.valterex.sdk.ACTION_TRIP_RECORDER_PAUSE");
        return PendingIntent.getService(context, 102, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelTripRecorderPause(Context context) {
        try {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .cancel(createTripRecorderPauseIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static PendingIntent createStmpCallWaitIntent(Context context) {

        Intent alarmIntent = new Intent(context, ValterexService.class);
        alarmIntent.setAction("mobi.valterex.sdk.ACTION_ALARM_STMP_CALL_WAIT_OVER");
        return PendingIntent.getService(context, 106, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses the application context to build both the AlarmManager and the PendingIntent.
     * Exceptions are not caught here, unlike in cancelStmpCallWait.
     */
    public static void scheduleStmpCallWait(Context context) {
        Context app = context.getApplicationContext();
        long time = System.currentTimeMillis() + STMP_WAIT_DELAY;
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, time, createStmpCallWaitIntent(app));
    }

    public static void cancelStmpCallWait(Context context) {
        try {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .cancel(createStmpCallWaitIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
