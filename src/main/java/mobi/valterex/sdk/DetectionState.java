/*
 * Base for the parking detection states that StateMachine drives. The activity, poll and entry
 * hooks do nothing here, while onLocationUpdate ends a location session on an accurate fix.
 * Subclasses share restoreState, which decides where detection resumes, and requestLocation, which
 * either starts a location request or closes the trip with the last known location.
 */
package mobi.valterex.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import mobi.valterex.sdk.detection.services.LocationSession;
import mobi.valterex.sdk.detection.services.ValterexLocationManager;

import unnamed.DateFormatter;
import unnamed.ParkingHistory;
import unnamed.ParkingLogger;
import unnamed.TripTracker;

abstract class DetectionState {
    /**
     * Subclasses require a confidence above this, so 60 is the lowest accepted value.
     */
    public static final int minConfidence = 59;

    public void onActivity(StateMachine machine, Context context,
                           DetectedActivity activity) {
    }

    public void onPoll(StateMachine machine, Context context) {
    }

    public void onLocationUpdate(Context context, LocationSession manager,
                                 Location location, Handler handler, String requestID) {
        // an accurate fix ends the request, except while searching
        if (location.getAccuracy() < 15
                && !requestID.equals("SEARCH")) {
            // Under 15 m accuracy, every pending callback and message on this handler is dropped
            // (a null token clears them all) before the session is finished.
            handler.removeCallbacksAndMessages(null);
            manager.finish();
        }
    }

    /**
     * Subclasses return their state name, which StateMachine logs and exposes.
     */
    public String getName() {
        return null;
    }

    /**
     * Only full precision mode moves the machine. It goes to transport prediction when the server
     * feature flag is on and prediction is allowed, and otherwise straight to VACATED_CONFIRMED
     * with the vacated callback. In every mode the trip start location is reset to the nearest
     * stored location.
     */
    protected void restoreState(Context context) {
        SdkSettings settings = SdkSettings.getInstance(context);
        TripTracker tripTracker = TripTracker.getInstance();
        boolean featTransportServer = SdkSettings.getInstance(context)
                .getBooleanValue("server_transport_mode_prediction_enabled", false);
        if (settings.isFullPrecision()) {
            // Use transport prediction when the prediction server is active
            if (featTransportServer && DateFormatter.isPredictionAllowed(context)) {
                ValterexController.startTransportPrediction(context, ParkingEvents.ParkingEvent.VACATED);
            } else {
                StateMachine.getInstance().changeState(context, StateMachine.STATE_VACATED_CONFIRMED, true);
            }
        }
        tripTracker.setStartLocation(ParkingHistory.getNearestLocation(context));
    }

    public void onEnter(Context context) {
    }

    /**
     * Marks the trip tracker not ready before anything else. An ENDING_POINT request while
     * tracking is active takes the last known fix as the trip end and stops the location manager
     * instead of starting a new request.
     */
    public void requestLocation(Context context, String reason) {
        TripTracker tripTracker = TripTracker.getInstance();
        tripTracker.setReady(false);
        ParkingLogger.log("Get Location " + reason + " isSearchOn " + ValterexController.isTrackingActive(context));
        if (ValterexController.isTrackingActive(context) && reason.equals("ENDING_POINT")) {
            tripTracker.setEndLocation(ValterexLocationManager.getLastLocation());
            ValterexLocationManager.stop(context);
        } else {
            ValterexLocationManager.requestLocation(context, reason);
        }
    }
}
