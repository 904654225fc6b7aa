/*
 * Detection state after movement is first seen. Each poll moves straight to VACATED_CONFIRMED, and
 * any location fix received meanwhile becomes the trip's start location.
 */
package mobi.valterex.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import mobi.valterex.sdk.detection.services.LocationSession;

import unnamed.DateFormatter;
import unnamed.ParkingLogger;
import unnamed.TripTracker;

/**
 * User has been detected moving.
 * Next state is 2.
 */
public class VacatedUnconfirmedState extends DetectionState {

    @Override
    public String getName() {
        return "VACATED_UNCONFIRMED";
    }

    @Override
    public void onPoll(StateMachine stateMachine, Context context) {
        // The third argument comes from DateFormatter.isDetectionAllowed, while
        // VacatedConfirmedState passes true in the same position.
        stateMachine.changeState(context, StateMachine.STATE_VACATED_CONFIRMED, DateFormatter.isDetectionAllowed(context));
    }



    @Override
    public void onLocationUpdate(Context context, LocationSession locationSource, Location location, Handler handler, String reason) {
        try {

            // The location is stored before the superclass handles the fix. An exception from
            // either step is logged and swallowed, so the location callback does not throw.
            TripTracker.getInstance().setStartLocation(location);
            super.onLocationUpdate(context, locationSource, location, handler, reason);
        } catch (Exception e) {
            ParkingLogger.logException(e);
        }
    }

    @Override
    public void onEnter(Context context) {
        restoreState(context);
    }

}
