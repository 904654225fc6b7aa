/*
 * Starts or stops activity recognition updates through a Google Play services client that
 * connects, does one request, then disconnects. The constructor's flag picks the action. connect
 * builds the client lazily. onConnected then either requests updates at an interval taken from
 * SdkSettings or removes them, and both are addressed to ValterexService through one lazily built
 * PendingIntent. A failed connection reports the error code to ValteRexCallbacks, sends a stopped
 * event and disables all SDK settings.
 */
package mobi.valterex.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import mobi.valterex.sdk.detection.services.ValterexService;

import unnamed.ParkingLogger;

public class ActivityRecognitionClient implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private Context context;
    private PendingIntent pendingIntent;
    private GoogleApiClient apiClient;
    /**
     * Set at construction and read only in onConnected: true requests updates, false removes them.
     */
    private boolean starting;

    public ActivityRecognitionClient(Context context, boolean startRequest) {
        this.context = context;
        starting = startRequest;
    }

    /**
     * Nothing is requested here; the work happens later in onConnected or onConnectionFailed once
     * the connection attempt completes.
     */
    public void connect() {
        // Connect the apiClient.
        getApiClient().connect();
    }

    /**
     * Request activity recognition updates based on the current detection
     * interval.
     */
    private void requestUpdates() {

        //  the detection interval in milliseconds.
        long detectionIntervalMillis = 3000;
        // In full precision the delay setting is taken as seconds, so a setting of 10 gives 10000
        // ms. Otherwise, or if reading the settings throws, the 3000 ms default stays.
        try {
            if (SdkSettings.getInstance(context).isFullPrecision())
                detectionIntervalMillis = SdkSettings.getInstance(context)
                        .getActivityRecognitionDelay() * 1000L;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Updates go to ValterexService through the shared PendingIntent, so a later removeUpdates
        // must use the same intent to cancel them.
        ParkingLogger.log("Activity Recog. started with "
                + detectionIntervalMillis + " milli secs delay.");
        // Uses the apiClient field directly; it is already built because connect went through
        // getApiClient before this callback could run.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                apiClient, detectionIntervalMillis, getPendingIntent());

        // The client is dropped right after the request, so each connect call serves a single
        // request.
        if (getApiClient().isConnected())
            getApiClient().disconnect();
    }

    /**
     * Remove all activity recognition updates.
     */
    private void removeUpdates() {
        // Removal is matched by the same PendingIntent that requestUpdates registered.
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                apiClient, getPendingIntent());
        if (getApiClient().isConnected())
            getApiClient().disconnect();
    }

    /**
     * Built once per client and then reused. Request code 104, this target and this action make
     * the system return a matching PendingIntent, so removeUpdates cancels what requestUpdates
     * started, even from another instance of this class.
     */
    protected PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            Intent intent = new Intent(context, ValterexService.class);
            intent.setAction("mobi.valterex.sdk.ACTION_ACTIVITY_RECOGNITION");

            pendingIntent = PendingIntent.getService(context, 104, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Synchronized so concurrent first calls build only one client; this instance is registered
     * for both connection and failure callbacks.
     */
    protected synchronized GoogleApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(ActivityRecognition.API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        return apiClient;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs the single action chosen at construction.
        if (starting)
            requestUpdates();
        else
            removeUpdates();
    }

    /**
     * Suspension is ignored, so no request is retried.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Report the failure and disable the SDK.
        ValteRexCallbacks.getInstance().onActivationFailed(context,
                result.getErrorCode());
        ValterexController.sendStoppedEvent(context);
        SdkSettings.getInstance(context).disableAll();
    }

}
