/*
 * Routes activity, poll, location and entry events to the DetectionState for the current state
 * index, held in one shared instance. States move only through changeState, which records the new
 * state and, when asked, fires the vacated callback for VACATED_CONFIRMED. changeState does not
 * call the new state's onEnter, which runs only through enterCurrentState. Each poll also updates
 * the trip tracker's alarm flag and, with trip recording on, the predicted vehicle label.
 */
package mobi.valterex.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import mobi.valterex.sdk.detection.services.LocationSession;

import unnamed.DateFormatter;
import unnamed.ParkingAlarmScheduler;
import unnamed.TransportMode;
import unnamed.TripTracker;

/**
 * Holds the current detection state and forwards events to it.
 */

public class StateMachine {
    /**
     * These values index into states, so the array order must match them.
     */
    public final static int STATE_IDLE = 0;
    public final static int STATE_VACATED_UNCONFIRMED = 1;
    public final static int STATE_VACATED_CONFIRMED = 2;
    public final static int STATE_PARKED_UNCONFIRMED = 3;

    /**
     * Each machine builds its own four state objects, in STATE_ index order.
     */
    private DetectionState[] states = {new IdleState(), new VacatedUnconfirmedState(),
            new VacatedConfirmedState(), new ParkedUnconfirmedState()};
    private static StateMachine _instance;
    private int currentState;

    /**
     * Synchronized lazy creation of the shared instance, which starts in STATE_IDLE.
     */
    public synchronized static StateMachine getInstance() {
        if (_instance == null) {
            _instance = new StateMachine();
        }
        return _instance;
    }

    StateMachine() {
        currentState = STATE_IDLE;

    }

    /**
     * Replaces the shared instance with a fresh IDLE one. The object this is called on keeps its
     * state, so callers must fetch getInstance again.
     */
    public void reset() {
        _instance = new StateMachine();
    }

    /**
     * state must be 0 to 3, since states[state] is read first for the log. The vacated callback
     * fires only when state is VACATED_CONFIRMED and sendCallback is true, and it runs before
     * currentState is updated.
     */
    public void changeState(Context context, int state, boolean sendCallback) {
        DateFormatter.log("<<<>>> state changed to " + states[state].getName());
        if (state == STATE_VACATED_CONFIRMED && sendCallback) {
            ValteRexCallbacks.getInstance().onVacatedParking(context);
        }
        this.currentState = state;
    }

    public void onActivity(Context context, DetectedActivity activity) {
        // The activity type is recorded before the current state handles it.
        TripTracker.setLastSeenActivity(context,activity.getType());
        states[currentState].onActivity(this, context, activity);
    }

    public void onTick(Context context) {
        // A pending alarm is cancelled before the state polls.
        ParkingAlarmScheduler.cancelStmpCallWait(context);
        states[currentState].onPoll(this, context);

        // The alarm flag is set whenever the tracked transport mode is anything other than CAR.
        TripTracker.getInstance().setAlarmSet(
                !TripTracker
                        .getInstance()
                        .getActivityType()
                        .equals(TransportMode.CAR));
        if (ValterexController.isTripRecordingEnabled(context)) {
            ValteRexCallbacks
                    .getInstance()
                    .getTripDetails().parkedPredictedVehicle = TripTracker
                    .getInstance().getActivityType().getLabel();
        }
    }

    public void onLocationUpdate(Context context,
                                 LocationSession manager, Location location,
                                 Handler handler, String requestID) {
        states[currentState].onLocationUpdate(context, manager, location,
                handler, requestID);
    }

    public void enterCurrentState(Context context) {
        states[currentState].onEnter(context);
    }

    public String getCurrentStateName() {
        return states[currentState].getName();

    }
}
