package mobi.valterex.sdk;

import android.location.Location;

/**
 * Callbacks are invoked from ValteRexCallbacks. Any exception thrown by an implementation is caught
 * and printed there, so it does not stop trip handling.
 */
public interface ValterexInterface {
    /** Called with a newly received location. */
    void newLocationReceived(Location location);

    /**
     * Occurs when the vehicle is detected to have left its parking spot.
     * **This method is executed before the other trip callbacks**
     * @param lastLocation location where the trip was detected to start
     * @param timeStamp time the trip was detected to start
     * @param transportMode type of vehicle detected, check {@link VehicleType}
     */
    void vacatedParking(Location lastLocation, long timeStamp, VehicleType transportMode);

    /**
     * Sent when a trip that was reported as vacated turns out not to be valid. A vacatedParking
     * call always comes first, and it is sent only when parked detection is enabled.
     */
    void vacatedParkingCanceled();

    /** 
     * Occurs when a parking is searched.
     * @param startLocation is the location where the search was detected
     */
    void lookingForParking(Location startLocation);

    /**
     * Occurs when the trip ends with the vehicle parked.
     *
     * @param endLocation Location
     * @param entryTime time trip started, in milliseconds ({@link System#currentTimeMillis()}).
     * @param exitTime time the parking was reported, in milliseconds ({@link System#currentTimeMillis()}).
     * @param transportMode Type of vehicle detected, check {@link VehicleType}
     */
    void vehicleParked(Location endLocation, long entryTime, long exitTime,
                       VehicleType transportMode);

    /**
     * Occurs when the trip is suspected to have ended with the vehicle parked.
     *
     * @param location Location
     * @param entryTime time trip started, in milliseconds ({@link System#currentTimeMillis()}).
     * @param exitTime time the parking was reported, in milliseconds ({@link System#currentTimeMillis()}).
     * @param transportMode Type of vehicle detected, check {@link VehicleType}
     */
    void vehicleParkedSuspected(Location location, long entryTime, long exitTime,
                                VehicleType transportMode);

    /**
     * Called whenever SDK activation fails.
     *
     * @param errorCode error code describing the failure
     */
    void activationFailed(int errorCode);
}
