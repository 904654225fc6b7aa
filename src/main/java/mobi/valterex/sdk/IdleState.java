/*
 * Handles the state in which no trip is under way. A vehicle activity starts a trip: trip data is
 * reset, place clusters are rebuilt from parking history, and the machine moves to a vacated state
 * chosen by precision mode and prediction settings. Any other activity only stops the location
 * manager, and only outside full precision once the trip start is more than two minutes old.
 * Location fixes set the trip start point, and entering the state runs restoreState.
 */
package mobi.valterex.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import java.util.Queue;

import mobi.valterex.sdk.app.test.TestAppLog;
import mobi.valterex.sdk.detection.services.LocationSession;
import mobi.valterex.sdk.detection.services.ValterexLocationManager;

import unnamed.LocationFix;
import unnamed.ParkingAlarmScheduler;
import unnamed.ParkingHistory;
import unnamed.ParkingLogger;
import unnamed.DateFormatter;
import unnamed.TripTracker;

public class IdleState extends DetectionState {
    @Override
    public void onActivity(StateMachine machine, Context context,
                           DetectedActivity activity) {
        TripTracker tripTracker = TripTracker.getInstance();
        SdkSettings settings = SdkSettings.getInstance(context);

        boolean featTransportServer = SdkSettings.getInstance(context)
                .getBooleanValue("server_transport_mode_prediction_enabled", false);
        // Only IN_VEHICLE starts a trip; confidence is not checked here.
        if (activity.getType() == DetectedActivity.IN_VEHICLE) {
            // Start driving
            ValteRexCallbacks.getInstance().resetTripDetails();
            tripTracker.clearActivities();
            tripTracker.setStopped(true);
            if (settings.isDeviceUsageEnabled()) {
                ParkingAlarmScheduler.startUsageCheck(context);
            }

            updateClusters(context);
            // Full precision requests a starting fix and stays unconfirmed, and transport
            // prediction also stays unconfirmed. With neither, the vacate is confirmed at once.
            // Because sendCallback is true, the vacated callback fires only in that last case.
            int destinationState = StateMachine.STATE_VACATED_UNCONFIRMED;
            if (settings.isFullPrecision()) {
                TestAppLog.sendLog(
                        "VACATED_DETECTED_BY_ACTIVITY_RECOGNITION.",
                        TestAppLog.LOGGING_ACTIVITY_RECOGNITION);

                requestLocation(context, "STARTING_POINT");
                tripTracker.setStartTime(System.currentTimeMillis());
            } else if (featTransportServer && DateFormatter.isPredictionAllowed(context)) {
                ValterexController.startTransportPrediction(context,
                        ParkingEvents.ParkingEvent.VACATED);
            }else{
            	destinationState = StateMachine.STATE_VACATED_CONFIRMED;
            }

            machine.changeState(context,destinationState, true);
        } else if (System.currentTimeMillis() - tripTracker.getStartTime() > 120 * 1000) {
            if (!settings.isFullPrecision()) {
                ValterexLocationManager.stop(context);
                ValterexController.recordState(context,
                        "Activity Could not be Identified");
            }
        }
    }


    // This method updates the clusters using the most recent data
    private void updateClusters(Context context) {
        // Clusters are rebuilt only when a Valterex instance exists.
        if (Valterex.getInstance(context) != null) {
            // Only clusters with at least ClusterBuilder.minClusterSize fixes reach the trip
            // tracker as zones.
            Queue<LocationFix> history = ParkingHistory.getInstance(context)
                    .getHistory();
            TripTracker.getInstance().updateZones(
                    ClusterBuilder.buildClusters(history));
        }
    }


    @Override
    public String getName() {
        return "IDLE";
    }


    @Override
    public void onLocationUpdate(Context context,
                                 LocationSession manager, Location location, Handler handler, String requestID) {
        // The fix becomes the trip start before the base class may finish the session; any
        // exception is logged rather than thrown.
        try {
            TripTracker.getInstance().setStartLocation(location);
            super.onLocationUpdate(context, manager, location, handler, requestID);
        } catch (Exception e) {
            ParkingLogger.logException(e);
        }
    }

    @Override
    public void onEnter(Context context) {
        // restoreState can change state again right away, for instance to VACATED_CONFIRMED in
        // full precision.
        restoreState(context);
    }
}
