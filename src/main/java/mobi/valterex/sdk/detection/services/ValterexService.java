package mobi.valterex.sdk.detection.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.PowerManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import mobi.valterex.sdk.GeofenceClient;
import mobi.valterex.sdk.SdkSettings;
import mobi.valterex.sdk.ServerCalls;
import mobi.valterex.sdk.StateMachine;
import mobi.valterex.sdk.TripClassifier;
import mobi.valterex.sdk.ValteRexCallbacks;
import mobi.valterex.sdk.ValterexController;
import mobi.valterex.sdk.app.triprecorder.TripRecorder;

import unnamed.LocationFix;
import unnamed.ParkingAlarmScheduler;
import unnamed.ParkingHistory;
import unnamed.ParkingLogger;
import unnamed.TripTracker;

/**
 * Receives activity recognition results, geofence exits and the SDK's alarms, one at a time on a
 * worker thread, and hands each to the state machine, the tracker or the callbacks.
 */
public class ValterexService extends IntentService {

    public ValterexService() {
        // The name given to the worker thread.
        super("ValterexService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Context context = getApplicationContext();
        String action = intent.getAction();
        if ("mobi.valterex.sdk.ACTION_ACTIVITY_RECOGNITION".equals(action)) {
            onActivityResult(context, intent);
        } else if ("mobi.valterex.sdk.ACTION_GEOFENCE".equals(action)) {
            onGeofenceEvent(context, intent);
        } else if ("mobi.valterex.sdk.ACTION_PARKING_SUSPECTED_CONFIRMED".equals(action)) {
            // Only a trip that classifies as valid reports a suspected parking.
            if (classify(context) == TripClassifier.TripValidity.VALID_TRIP) {
                ValteRexCallbacks.getInstance().onVehicleParkedSuspected(context);
            }
        } else if ("mobi.valterex.sdk.ACTION_PARKING_CONFIRMED".equals(action)) {
            onParkingConfirmed(context);
        } else if ("mobi.valterex.sdk.ACTION_USER_DEVICE_USAGE_CHECK".equals(action)) {
            checkDeviceUsage(context);
        } else if ("mobi.valterex.sdk.SONY_STAMINA_CHECK".equals(action)) {
            ValterexController.logStaminaMode(context);
            // The alarm fired, so stamina did not hold it back until the next screen-on.
            TripTracker.getInstance().setAlarmTime(0);
        } else if ("mobi.valterex.sdk.ACTION_TRIP_RECORDER_PAUSE".equals(action)) {
            TripRecorder.getInstance().pauseTripRecorder(context);
        } else if ("mobi.valterex.sdk.ACTION_ALARM_STMP_CALL_WAIT_OVER".equals(action)) {
            // No prediction reply in time: the state machine goes on without it.
            StateMachine.getInstance().onTick(context);
        } else if ("mobi.valterex.sdk.ACTION_APP_RECREATED_EVENT".equals(action)) {
            // If the extras are missing, 0 seconds and a null activity are sent.
            ServerCalls.getInstance(context).logAppRecreated(
                    intent.getLongExtra("seconds_since_last_active", 0),
                    intent.getStringExtra("last_seen_activity"));
        }
    }

    private void onActivityResult(Context context, Intent intent) {
        // Intents without a recognition result are dropped.
        if (!ActivityRecognitionResult.hasResult(intent)) return;
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        // Logged before the tracker's filter, so the log holds every raw result.
        ParkingLogger.logActivity(result, context);
        DetectedActivity activity = result.getMostProbableActivity();
        // The state machine sees an activity only once the tracker's window agrees on it.
        if (TripTracker.getInstance().addActivity(activity) != -1) {
            StateMachine.getInstance().onActivity(context, activity);
        }
    }

    /**
     * Leaving the fence around the last parking starts a trip, as a cell change does.
     */
    private void onGeofenceEvent(Context context, Intent intent) {
        // Only exits count. Enter and dwell transitions are ignored.
        if (GeofencingEvent.fromIntent(intent).getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_EXIT) return;
        TripTracker tripTracker = TripTracker.getInstance();
        // An exit while the tracker is already stopped starts no trip.
        if (!tripTracker.isStopped()) {
            tripTracker.stopTracking();
            ValterexController.startTrip(context);
        }
    }

    private TripClassifier.TripValidity classify(Context context) {
        return TripClassifier.classify(context, TripTracker.getInstance(),
                ValteRexCallbacks.getInstance(), false);
    }

    /**
     * A valid trip is reported as parked and its end kept in the parking history; any other is
     * canceled. Either way the trip ends and the tracker starts over in the idle state.
     */
    private void onParkingConfirmed(Context context) {
        // Cancelled first, so the pending check does not fire again for this trip.
        ParkingAlarmScheduler.cancelParkingCheck(context);
        TripTracker tripTracker = TripTracker.getInstance();
        if (!tripTracker.isReady()) {
            // No ending fix came since the walk began: the newest one is where the car stopped.
            tripTracker.setEndLocation(ValterexLocationManager.getLastLocation());
        }
        TripClassifier.TripValidity validity = classify(context);
        if (validity == TripClassifier.TripValidity.VALID_TRIP) {
            ValteRexCallbacks.getInstance().onVehicleParked(context);
            Location end = tripTracker.getEndLocation();
            ParkingHistory.getInstance(context).add(
                    new LocationFix(end.getLatitude(), end.getLongitude(), end.getTime()));
            SdkSettings settings = SdkSettings.getInstance(context);
            // The fence point is stored in low precision, or in high precision when the server
            // enables cell change and geofencing for it.
            if (settings.isLowPrecision() || settings.isCellChangeHighPrecisionEnabled()) {
                GeofenceClient.storeLastLocation(context);
            }
        } else {
            ValteRexCallbacks.getInstance().onVacatedParkingCanceled(context, validity);
        }
        // The reset runs after either branch.
        tripTracker.reset(context, "Trip Ended");
    }

    /**
     * Each check counts towards the trip's device-usage rate; a check that finds the screen on
     * counts as the user handling the device.
     */
    private void checkDeviceUsage(Context context) {
        TripTracker tripTracker = TripTracker.getInstance();
        // The total is counted on every check, so the rate is successes over checks, e.g. 1 of 4
        // checks with the screen on gives 0.25.
        tripTracker.incrementTotal();
        if (((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
            tripTracker.incrementSuccess();
        }
    }
}
