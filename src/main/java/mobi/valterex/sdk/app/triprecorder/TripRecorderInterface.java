package mobi.valterex.sdk.app.triprecorder;

/**
 * The host's side of the trip recorder.
 */
public interface TripRecorderInterface {
    boolean isCrowdWorker();

    void newTripLogged(TripDetails tripDetails, boolean crowdWorker);
}
