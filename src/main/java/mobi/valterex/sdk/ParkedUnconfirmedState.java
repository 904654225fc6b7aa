/*
 * Handles the time after a possible parking, until it is confirmed or the vehicle moves again. A
 * new vehicle activity cancels the pending parking check, restarts usage checks and moves to
 * VACATED_CONFIRMED without the vacated callback. A confident on-foot activity marks the trip
 * tracker as notified, and a parking check is scheduled if the tracker has not been active
 * recently. Accurate location fixes then schedule that check with a far shorter delay once the
 * tracker is notified and ready.
 */
package mobi.valterex.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import mobi.valterex.sdk.app.test.TestAppLog;
import mobi.valterex.sdk.detection.services.LocationSession;
import mobi.valterex.sdk.detection.services.ValterexLocationManager;

import unnamed.ParkingAlarmScheduler;
import unnamed.ParkingLogger;
import unnamed.TripTracker;

public class ParkedUnconfirmedState extends DetectionState {
	@Override
	public void onActivity(StateMachine machine, Context context,
			DetectedActivity activity) {
		TripTracker tripTracker = TripTracker.getInstance();
		if (activity.getType() == DetectedActivity.IN_VEHICLE) {
			
			if (SdkSettings.getInstance(context).isDeviceUsageEnabled()) {
				ParkingAlarmScheduler.startUsageCheck(context);
			}
			// cancel the parking event check alarm
			ParkingAlarmScheduler.cancelParkingCheck(context);
			
			ParkingLogger.log("VEHICLE_STARTED_AGAIN isSearchOn " + ValterexController.isTrackingActive(context) + " ValterexLocationManager active " + ValterexLocationManager.active);
			// A SEARCH request is made only when tracking is on and the location manager is not
			// already running, so a second session is not opened.
			if (ValterexController.isTrackingActive(context)) {
				if(!ValterexLocationManager.active)
				requestLocation(context,"SEARCH");
			}
			// Clears the on-foot flag that onLocationUpdate checks.
			tripTracker.setNotified(false);
			// sendCallback is false, so onVacatedParking is not fired for this transition.
			machine.changeState(context,
					StateMachine.STATE_VACATED_CONFIRMED, false);
		} else if (activity.getType() == DetectedActivity.ON_FOOT) {
			// Confidence must exceed minConfidence, so 60 or more; the schedule below runs
			// whatever the confidence.
			if (activity.getConfidence() > minConfidence)
				tripTracker.setNotified(true);
			if (!tripTracker.isActiveRecently()) {
				ParkingAlarmScheduler.cancelSuspectedParking(context);
				ParkingAlarmScheduler.cancelUsageCheck(context);
				// onLocationUpdate schedules with 1 instead of 60000 once a fix is accurate
				// enough.
				ParkingAlarmScheduler.scheduleParkingCheck(context, 60000,
						false);
				TestAppLog.sendLog(
						"TENTATIVE_PARKED_DETECTED_DEVICE_STILL_THAN_USER_ON_FOOT.",
						TestAppLog.LOGGING_ACTIVITY_RECOGNITION);
			}
		}
	}

	@Override
	public void onLocationUpdate(Context context, LocationSession manager,
			Location location, Handler handler, String requestID) {
		try {
			TripTracker tripTracker = TripTracker.getInstance();
			// The end location comes from the location manager's last fix, not from the location
			// argument.
			tripTracker.setEndLocation(ValterexLocationManager.getLastLocation());
			// All three must hold: a confident on-foot activity, a ready tracker, and an end fix
			// under 15 m accuracy.
			if (tripTracker.isNotified() && tripTracker.isReady()
					&& tripTracker.getEndLocation().getAccuracy() < 15) {

				// cancel the parking event check alarm
				ParkingAlarmScheduler.cancelSuspectedParking(context);

				ParkingAlarmScheduler.cancelUsageCheck(context);
				ParkingAlarmScheduler.scheduleParkingCheck(context, 1, false);

				ParkingLogger
						.log("STATE_PARKED_UNCONFIRMED User on foot OnFootHighConfidence="
								+ tripTracker.isNotified());
			}
		} catch (Exception e) {
			ParkingLogger.logException(e);
		}
		// Runs even after a logged exception, so an accurate fix still ends the session.
		super.onLocationUpdate(context, manager, location, handler, requestID);
	}

	@Override
	public String getName() {
		return "PARKED_UNCONFIRMED";
	}
}
