/*
 * Holds trip recorder switches in one lazily created instance. The recording flag and the battery
 * pause level are stored through SdkSettings, while the pause flag and the listener live only in
 * this object.
 */
package mobi.valterex.sdk.app.triprecorder;

import android.content.Context;

import mobi.valterex.sdk.SdkSettings;
import mobi.valterex.sdk.ValteRexCallbacks;
import mobi.valterex.sdk.ValterexController;

/**
 * Trip recorder switches: recording on or off, pause level of the battery, pause state and the
 * host listener.
 */
public class TripRecorder {
    private static TripRecorder instance;
    private boolean paused = false;
    private TripRecorderInterface listener;

    public synchronized static TripRecorder getInstance() {
        if (instance == null) instance = new TripRecorder();
        return instance;
    }

    public boolean isTripRecordingEnabled(Context context) {
        // Read through ValterexController rather than straight from SdkSettings, where the setter
        // below writes.
        return ValterexController.isTripRecordingEnabled(context);
    }

    public void setTripRecordingStatus(Context context, boolean enabled) {
        SdkSettings.getInstance(context).setTripRecordingEnabled(enabled);
    }

    public float getPauseTripRecordingOnMinBattery(Context context) {
        return SdkSettings.getInstance(context).getPauseTripOnMinBattery();
    }

    public void setPauseTripRecordingOnMinBattery(Context context, float minBattery) {
        SdkSettings.getInstance(context).setPauseTripOnMinBattery(minBattery);
    }

    public void setPause(boolean paused) {
        // Only the flag changes; unlike pauseTripRecorder, no logging is stopped or restarted.
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Pauses the recording of the current trip and stops its sensor logging. */
    public void pauseTripRecorder(Context context) {
        paused = true;
        ValteRexCallbacks.getInstance().stopLogging(context);
    }

    public void setListener(TripRecorderInterface listener) {
        // A single listener is kept; setting another replaces it, and null clears it.
        this.listener = listener;
    }

    public TripRecorderInterface getListener() {
        return listener;
    }
}
