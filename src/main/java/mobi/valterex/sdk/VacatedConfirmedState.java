/*
 * Detection state that waits, after a confirmed vacate, for the user to be on foot or still, then
 * schedules parking checks and moves the state machine to parked-unconfirmed. Any other activity
 * type leaves the state unchanged.
 */
package mobi.valterex.sdk;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;

import mobi.valterex.sdk.app.test.TestAppLog;

import unnamed.ParkingAlarmScheduler;
import unnamed.ParkingLogger;
import unnamed.TripTracker;

/**
 * User is confirmed to have vacated.
 */
public class VacatedConfirmedState extends DetectionState {


    @Override
    public String getName() {
        return "VACATED_CONFIRMED";
    }

    @Override
    public void onActivity(StateMachine stateMachine, Context context, DetectedActivity detectedActivity) {
        boolean walking = detectedActivity.getType() == DetectedActivity.ON_FOOT;
        boolean still = detectedActivity.getType() == DetectedActivity.STILL;

        if (walking || still) {
            ParkingLogger.log(walking ? "Location Manager Stopped user on foot " : "User is still");
            requestLocation(context, "ENDING_POINT");
            ParkingAlarmScheduler.cancelUsageCheck(context);
            // On foot, parking is checked after 60 s. When still, it is checked after 480 s, with
            // an extra check at 240 s set by the branch below, which runs exactly when the user is
            // still.
            long millisUntilParkingConfirmed = walking ? 60000L : 480000L;
            TripTracker tripTracker = TripTracker.getInstance();
            // Only walking with enough confidence marks the trip notified; minConfidence is
            // inherited from DetectionState.
            if (walking && detectedActivity.getConfidence() > minConfidence) {
                tripTracker.setNotified(true);
            }
            if (millisUntilParkingConfirmed == 480000L) {
                // when the user is still, an earlier check is scheduled as well
                ParkingAlarmScheduler.scheduleParkingCheck(context, 240000L, true);
            }
            ParkingAlarmScheduler.scheduleParkingCheck(context, millisUntilParkingConfirmed, false);
            TestAppLog.sendLog("TENTATIVE_PARKED_DETECTED_USER_" + (walking ? "ON_FOOT." : "STILL."), TestAppLog.LOGGING_ACTIVITY_RECOGNITION);
            stateMachine.changeState(context, StateMachine.STATE_PARKED_UNCONFIRMED, true);
        }
    }

    @Override
    public void onPoll(StateMachine stateMachine, Context context) {
        // A poll here only clears the trip tracker's alarm flag and never changes the state.
        TripTracker.getInstance().setAlarmSet(false);
    }


}
