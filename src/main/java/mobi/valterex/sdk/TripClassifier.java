/*
 * Judges whether a finished trip should count. It returns a TripValidity verdict from checks on
 * the tracker's start and end locations, duration and success rate, and gives each verdict a
 * user-facing text. classify tests its rules in a fixed order and returns the first that applies,
 * so an earlier rule hides the later ones.
 */
package mobi.valterex.sdk;

import android.content.Context;

import mobi.valterex.sdk.app.test.TestAppLog;

import unnamed.DateFormatter;
import unnamed.TripTracker;

public class TripClassifier {

    // classifies the finished trip; without tracker or callbacks the trip counts as valid
    public static TripValidity classify(Context context, TripTracker tripTracker, ValteRexCallbacks parkingCallbacks, boolean ensureTripValidityCheck) {
        if (tripTracker == null || parkingCallbacks == null) return TripValidity.VALID_TRIP;
        // This only writes a log line. The classification below checks the transport mode again on
        // its own.
        if (!DateFormatter.isTransportModeAllowed(context)) {
            TestAppLog.sendLog("Vacated\\Parked callbacks will not be triggered because of SDK ModeOfTransport(" +
                    SdkSettings.getInstance(context).getStringValue("server_transport_mode_prediction_callback_mode", SdkSettings.DEFAULT_VEHICLE_TYPE) +
                    ") is not allow for predicted ModeOfTransport(" + TripTracker.getInstance().getActivityType().getLabel() +
                    ").", TestAppLog.LOGGING_DETAIL);
        }

        TripValidity validity;
        // Rules are tested in this order: a disallowed transport mode (only when
        // ensureTripValidityCheck is false), a start-to-end distance under 200, a duration under 5
        // * 60 * 1000 = 300 000, then a success rate above 30. For example, a trip that passes the
        // time limit but ends 150 from its start is LESS_DISTANCE_COVERED.
        if (!ensureTripValidityCheck && !DateFormatter.isTransportModeAllowed(context))
            validity = parkingCallbacks.isParkingVacated() ? TripValidity.STMP_PRE_POST_VACATED_MODE : TripValidity.STMP_PRE_POST_VACATED_MODE;
        else if (tripTracker.getStartLocation().distanceTo(tripTracker.getEndLocation()) < 200)
            validity = TripValidity.LESS_DISTANCE_COVERED;
        else if (tripTracker.getDuration() < 5 * 60 * 1000)
            validity = TripValidity.LESS_TIME_TRAVELLED;
        else if (tripTracker.getSuccessRate() > 30)
            validity = TripValidity.DEVICE_USAGE_EXCEEDED;
        else validity = TripValidity.VALID_TRIP;
        return validity;
    }

    /**
     * Verdicts returned by classify. fromName rebuilds a constant from its exact name and throws
     * IllegalArgumentException for any other name.
     */
    public enum TripValidity {
        VALID_TRIP,// corresponds to callback is valid
        STMP_PRE_POST_VACATED_MODE,
        LESS_DISTANCE_COVERED,
        LESS_TIME_TRAVELLED,
        DEVICE_USAGE_EXCEEDED;

        public static TripValidity fromName(String pName) {
            return Enum.valueOf(TripValidity.class, pName);
        }

        public static TripValidity[] allValues() {
            return values().clone();
        }

        /**
         * The first two texts read the label of the TripTracker singleton's current activity type
         * at call time, not a value stored with the verdict.
         */
        public String describe() {
            switch (this) {
                case VALID_TRIP:
                    return "Trip was a " + TripTracker.getInstance().getActivityType().getLabel();
                case STMP_PRE_POST_VACATED_MODE:
                    return "Suspected " + TripTracker.getInstance().getActivityType().getLabel() + " trip";
                case LESS_DISTANCE_COVERED:
                    return "Trip wasn\u2019t far enough (must be more than 1 km)";
                case LESS_TIME_TRAVELLED:
                    return "Trip wasn't long enough (must be more than 5 min)";
                case DEVICE_USAGE_EXCEEDED:
                    return "User is suspected to use device while driving";
                default:
                    return this.toString();
            }
        }

    }
}
