/*
 * Static entry points that turn SDK tracking on, off and between precision levels. They write
 * SdkSettings, start or stop the cell and location managers, and schedule or cancel alarms through
 * ParkingAlarmScheduler. startTracking and resume start detection only with a valid API key and
 * with detection enabled and not blocked. pause tears down the alarms, the location and cell
 * managers, and the TripTracker singleton; stop also disables the settings and the license alarm.
 * getTripStatus encodes the settings as 0, 1 or 2, and resume uses that code to decide what to
 * restart.
 */
package mobi.valterex.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import mobi.valterex.sdk.app.test.TestAppLog;
import mobi.valterex.sdk.app.triprecorder.TripRecorder;
import mobi.valterex.sdk.detection.services.ValterexCellManager;
import mobi.valterex.sdk.detection.services.ValterexComService;
import mobi.valterex.sdk.detection.services.ValterexLocationManager;
import mobi.valterex.sdk.detection.services.ValterexService;

import unnamed.DateFormatter;
import unnamed.LocalBroadcasts;
import unnamed.ParkingAlarmScheduler;
import unnamed.ParkingLogger;
import unnamed.TripTracker;

/**
 * Controls the tracking services and alarms of the SDK.
 */
public class ValterexController {

    public static final String packageName = "mobi.valterex.sdk";

    /** Starts tracking. */
    protected static void startTracking(Context pContext, boolean fullPrecisionDetection, boolean searchDetection) throws Exception {
        // These checks run before any setting is written: Play Services first, then each dangerous
        // permission. Each failure throws a plain Exception, so a missing permission leaves the
        // settings untouched.
        if (!isPlayServicesAvailable(pContext)) {
            throw new Exception("Google Play Services Error");
        }
        //check permissions and throw exception if permissions are denied
        for (String dangerousPermission : Valterex.getAllRequiredDangerousPermissions()) {
            if (!DateFormatter.isPermissionGranted(pContext, dangerousPermission))
                throw new Exception(dangerousPermission + " is not granted by user. It must be granted to start ValteRex tracker.");
        }
        // The settings are written before the API-key check, so they are stored whether or not the
        // key is valid.
        SdkSettings sdkSettings = SdkSettings.getInstance(pContext);
        sdkSettings.setAutoDetectionEnabled(true);
        sdkSettings.setFullPrecision(fullPrecisionDetection);
        sdkSettings.setSearchEnabled(searchDetection);
        // With a valid key, starts the cell manager and, for full precision, the trip. Otherwise
        // it starts ValterexComService with the license-check action instead of starting
        // detection.
        if (sdkSettings.isValidApiKey()) {
            //Turning on detection if detection is enabled and not blocked
            if (DateFormatter.isDetectionEnabled(pContext) && !DateFormatter.isDetectionBlocked(pContext)) {
                ValterexCellManager.start(pContext);
                if (fullPrecisionDetection) {
                    startTrip(pContext);
                }

            }
        } else {
            //Checking license
            Intent intent = new Intent(pContext, ValterexComService.class);
            intent.setAction("mobi.valterex.sdk.ACTION_LICENSE_CHECK.");
            pContext.getApplicationContext().startService(intent);
        }

        // Scheduled on both key paths, with both arguments at 43 200 000 ms, which is 12 hours.
        ParkingAlarmScheduler.scheduleLicenseCheck(pContext, 43200000L, 43200000L);
    }


    /** Method to stop services  */
    public static void stop(Context pContext) {
        // Pauses first, then disables every setting and cancels the license alarm, which pause
        // leaves scheduled.
        pause(pContext);
        SdkSettings.getInstance(pContext).disableAll();
        ParkingAlarmScheduler.cancelLicenseCheck(pContext);
    }


    /** Method to set tracker to pause mode. */
    public static void pause(Context context) {
        // Stops detection without writing SdkSettings itself. The tracker reset comes last, after
        // the managers and the trip recorder are stopped.
        recordState(context, "Paused");      //recording pause action
        sendStoppedEvent(context);
        ParkingAlarmScheduler.cancelParkingCheck(context);
        ParkingAlarmScheduler.cancelUsageCheck(context);
        ValterexLocationManager.stop(context);
        ValterexCellManager.stop(context);
        if (DateFormatter.isSonyDevice()) {
            ParkingAlarmScheduler.cancelSonyStamina(context);
        }
        TripRecorder.getInstance().pauseTripRecorder(context);
        TripTracker.getInstance().reset(context, "Paused");
    }

    /** Method to set full precision on or off  */
    protected static void setFullPrecision(Context pContext, boolean fullPrecision) {
        // The setting is stored first; services change only while the ValterexCellManager service
        // is running.
        SdkSettings.getInstance(pContext).setFullPrecision(fullPrecision);
        if(isCellManagerRunning(pContext)){
            // Switching on starts the trip. If cell-change high precision is off, the geofences
            // are then marked for removal. Exceptions are printed and swallowed, and the stored
            // setting is kept.
            if (fullPrecision) {
                try {
                    startTrip(pContext);
                    if (!SdkSettings.getInstance(pContext).isCellChangeHighPrecisionEnabled())
                        sendStoppedEvent(pContext);
                }
                catch (Exception e) { e.printStackTrace(); }
            } else {
                // Switching off records the state, stops location updates and stores the last
                // location. Any exception is printed and swallowed, so the new setting stays in
                // place.
                try {
                    recordState(pContext, "FullPrecisionOff");
                    ValterexLocationManager.stop(pContext);
                    GeofenceClient.storeLastLocation(pContext);
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        }
    }


    /** Method to turn on TripRecorder that will record the start point of the trip */
    public static void startTrip(Context context) {
        // Connects an ActivityRecognitionClient with true as its second argument; recordState
        // passes false. The one-off starting-point location is requested only when the stored
        // setting is not full precision.
        new ActivityRecognitionClient(context, true).connect();
        if(!SdkSettings.getInstance(context).isFullPrecision())
            ValterexLocationManager.requestLocation(context, "STARTING_POINT");
    }


    /** Method to change the search flag  */
    public static void setFlag(Context pContext, boolean flag) {
        SdkSettings sdkSettings = SdkSettings.getInstance(pContext);
        sdkSettings.setSearchEnabled(flag);
    }


    /** Method called to start services and track car action  */
    public static boolean resume(Context context) {
        // Returns true only when detection is enabled, not blocked and getTripStatus is above 0.
        // In that case it restarts services if the key is valid, schedules the license check even
        // when the key is invalid, and returns early.
        boolean resumed  = true;
        boolean autoDetection = DateFormatter.isDetectionEnabled(context);
        boolean notBlocked = !DateFormatter.isDetectionBlocked(context);

        if (autoDetection && notBlocked) {
            ParkingLogger.log("<<<>>> Resume <<<>>> ");
            int tripStatus = getTripStatus(context);
            // Status 1 restarts only the cell manager; status 2 also starts the trip. For example,
            // auto-detection on with full precision gives 2, so startTrip runs.
            if(tripStatus > 0){
                if(SdkSettings.getInstance(context).isValidApiKey()){
                    ValterexCellManager.start(context);
                    SdkSettings sdkSettings = SdkSettings.getInstance(context);
                    if(sdkSettings.isLowPrecision() || sdkSettings.isCellChangeHighPrecisionEnabled()){
                        GeofenceClient.storeLastLocation(context);
                    }
                    boolean highPrecisionOn = tripStatus > 1;
                    if(highPrecisionOn){
                        startTrip(context);
                    }
                }
                // The first argument is 120 000 ms (2 minutes), shorter than the 43 200 000 ms
                // that startTracking passes; the second is the same 12 hours.
                ParkingAlarmScheduler.scheduleLicenseCheck(context, 120000L, 43200000L);
                TripTracker.getInstance().setAlarmTime(0);
                return resumed;
            }

        }
        else {
            // Only disabled or blocked detection resets the tracker. A trip status of 0 falls
            // through without a reset.
            TripTracker.getInstance().reset(context, "Un-Successful Resume");
        }



        // Reached on every unsuccessful path. Battery reporting is scheduled only for a positive
        // interval, and errors are printed and ignored before false is returned.
        try {
            long batteryLevelInterval = SdkSettings.getInstance(context).getBatteryReportingInterval();
            if (batteryLevelInterval > 0) ParkingAlarmScheduler.scheduleBatteryStatus(context, batteryLevelInterval);
        } catch (Exception e) { e.printStackTrace(); }
        resumed   = false;
        return resumed;
    }

    /** Method to record a state change; the status itself is not used */
    public static void recordState(Context context, String status) {
        // The status argument is ignored; the call only connects an ActivityRecognitionClient with
        // false as its second argument.
        new ActivityRecognitionClient(context, false).connect();
    }

    /** Adds a geofence at the given location, tagged with the duration  */
    public static void logLocation(Context context, Location location, long duration) {
        // Each helper builds a new GeofenceClient, so no state is shared. The geofence is added
        // before connect, and the duration becomes its string tag; for example, 90000 becomes
        // "90000".
        GeofenceClient geofenceClient = new GeofenceClient(context);
        geofenceClient.addLocationGeofence(location, String.valueOf(duration));
        geofenceClient.connect();
    }

    /** Adds a geofence at the given location, tagged with the status  */
    public static void logLocationWithReason(Context context, Location location, String status) {
        GeofenceClient geofenceClient = new GeofenceClient(context);
        geofenceClient.addLocationGeofence(location, status);
        geofenceClient.connect();
    }





    /** Marks the geofences for removal  */
    public static void sendStoppedEvent(Context context) {
        GeofenceClient geofenceClient = new GeofenceClient(context);
        geofenceClient.markRemoving();
        geofenceClient.connect();
    }





    /** Method to get tracker state  */
    public static int getTrackerState(Context context) { return TripTracker.getInstance().getStableActivity(); }


    /** Method to get trip status  */
    public static int getTripStatus(Context context) {
        // Returns 0 when auto-detection is off, otherwise 2 for full precision and 1 for anything
        // else.
        SdkSettings sdkSettings = SdkSettings.getInstance(context);
        if (sdkSettings.isAutoDetectionEnabled()) {
            return sdkSettings.isFullPrecision() ? 2 : 1;
        }
        return 0;
    }

    public static boolean isTrackingActive(Context context) {
        // Both the search-detection setting and the search flag written by setFlag and
        // startTracking must be on.
        SdkSettings sdkSettings = SdkSettings.getInstance(context);
        return sdkSettings.isSearchDetectionEnabled() && sdkSettings.isSearchEnabled();
    }

    public static boolean isTripRecordingEnabled(Context context) {
        // Both the server-side switch and the local recording switch must be on.
        SdkSettings sdkSettings = SdkSettings.getInstance(context);
        return sdkSettings.isServerTripRecordingEnabled() && sdkSettings.isTripRecordingEnabled();
    }

    public static boolean isDriving(Context context) {
        // Driving means recording is enabled, the session tracker from ValteRexCallbacks is
        // monitoring, and the trip recorder is not paused.
        return isTripRecordingEnabled(context) &&
                ValteRexCallbacks.getInstance().getSessionTracker().isMonitoring() &&
                !TripRecorder.getInstance().isPaused();
    }

    public static boolean isCellManagerRunning(Context context) {
        return DateFormatter.isServiceRunning(context, ValterexCellManager.class);
    }




    /** Utility method to check google play services availability  */
    private static boolean isPlayServicesAvailable(Context context) {
        // Any result other than SUCCESS counts as unavailable, including statuses that only ask
        // for an update.
        int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return isAvailable == ConnectionResult.SUCCESS;
    }

    /** Pauses tracking when Sony Stamina mode is active */
    public static void logStaminaMode(final Context context) {
        // Logs the alarm-due state and the charging flag from TripTracker and DateFormatter. When
        // the alarm is due, it pauses tracking and starts ValterexComService with the stamina
        // active-status action.
        String logStr = "In Service Sony Stamina mode is "
                + (TripTracker.getInstance().isAlarmDue() ? " Activated" : " De-Activated")
                + " - and device charging is "
                + DateFormatter.isCharging(context);
        ParkingLogger.log(logStr);
        if (TripTracker.getInstance().isAlarmDue()) {
            pause(context);
            Intent serviceIntent = new Intent(context, ValterexComService.class);
            serviceIntent.setAction("mobi.valterex.sdk.ACTION_SONY_STAMINA_ACTIVE_STATUS");
            context.startService(serviceIntent);
        }
    }

    public static void startTransportPrediction(Context context, ParkingEvents.ParkingEvent event) {
        try {
            // Does nothing unless the server flag is set. The event travels as a Serializable
            // extra, which works because every Java enum is Serializable. Exceptions are printed
            // and swallowed.
            if (SdkSettings.getInstance(context).getBooleanValue("server_transport_mode_prediction_enabled", false)) {
                TestAppLog.sendLog("Transport Mode Prediction started for " + SensorLogger.getStateLabel(event), TestAppLog.LOGGING_DETAIL);
                ParkingLogger.logStmp("STMP Starting for " + event
                        + ", TripRecording=" + isTripRecordingEnabled(context)
                        + ", VacatedFired=" + ValteRexCallbacks.getInstance().isParkingVacated());
                Intent intent = new Intent("mobi.valterex.sdk.LBA_START_STMP");
                intent.putExtra("mobi.valterex.sdk.LBA_START_STMP_EXTRA_EVENT", event);
                LocalBroadcasts.send(context, intent);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopTransportPrediction(Context context) {
        try {
            // The stop is sent unconditionally, without the server flag check that starting uses.
            LocalBroadcasts.sendAction(context, "mobi.valterex.sdk.LBA_STOP_STMP");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void onAppCreated(Application application){
        try {

            // A disabled SDK returns here and skips the resume below as well.
            if(! Valterex.getInstance(application).isEnabled()) return;

            long lastActiveStamp = TripTracker.getActiveTimeStamp(application);
            if(lastActiveStamp != -1){
                // For example, last active at 1 000 000 ms and now at 1 125 500 ms gives 125
                // seconds. A stored value of -1 skips this block.
                long secondsSinceLastActive = (System.currentTimeMillis() - lastActiveStamp)/1000;
                TripTracker.setActiveInterval(application, secondsSinceLastActive);
                ParkingLogger.log(">> AppController.onCreate after secs,"+ secondsSinceLastActive);
                String pActivity =TripTracker.getLastSeenActivity(application);
                boolean enabled  = SdkSettings.getInstance(application)
                        .getBooleanValue("server_seconds_since_last_active_enabled", false);
                // The service starts when the gap is nonzero or the server flag is on. A gap under
                // one second truncates to 0 and is skipped unless the flag is set.
                if(secondsSinceLastActive != 0  || enabled) {
                    Intent intent = new Intent(application, ValterexService.class);
                    intent.putExtra("last_seen_activity", pActivity);
                    intent.putExtra("seconds_since_last_active", secondsSinceLastActive);
                    intent.setAction("mobi.valterex.sdk.ACTION_APP_RECREATED_EVENT");
                    application.startService(intent);
                }
            }
        }catch (Exception e){

        }

        // Reached whenever isEnabled did not return false, because any exception in the block
        // above is swallowed.
        boolean trackerServiceRunning = Valterex.getInstance(application).isTrackerRunning();
        if(!trackerServiceRunning){
            ValterexController.resume(application);
        }
    }

    public static void resetTracker(Context context) {
        // Unlike pause, this does not record state, remove geofences, stop the cell manager or
        // pause the trip recorder. It resets the tracker first, then cancels the alarms and
        // location updates.
        TripTracker.getInstance().reset(context, "Tracker_Reset");
        ParkingAlarmScheduler.cancelParkingCheck(context);
        ParkingAlarmScheduler.cancelUsageCheck(context);
        ValterexLocationManager.stop(context);
        if (DateFormatter.isSonyDevice()) {
            ParkingAlarmScheduler.cancelSonyStamina(context);
        }
    }
}
