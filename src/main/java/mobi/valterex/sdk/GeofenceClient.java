/*
 * Registers or removes exit geofences with Google Play services and routes their transitions to
 * ValterexService. Callers fill the fence list with addLocationGeofence or replaceGeofences,
 * optionally call markRemoving, then connect. onConnected adds the listed fences or removes those
 * tied to the shared PendingIntent, then disconnects. The LocationListener and failure callbacks
 * do nothing, and storeLastLocation is a separate helper that logs the latest stored fix.
 */
package mobi.valterex.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import mobi.valterex.sdk.detection.services.ValterexService;

import unnamed.LocationFix;
import unnamed.ParkingHistory;

public class GeofenceClient implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    Context context;
    GoogleApiClient apiClient;
    /**
     * Set only by markRemoving; when true, onConnected removes fences and ignores the list.
     */
    private boolean removing;

    private ArrayList<Geofence> geofences;

    public GeofenceClient(Context context) {
        this.context = context;
        geofences = new ArrayList<Geofence>();
    }

    private void addGeofence(Geofence fence) {
        geofences.add(fence);
    }

    /**
     * A null location adds nothing. Each fence is a 50 m circle that reports exits only and never
     * expires.
     */
    public void addLocationGeofence(Location location, String id) {
        if (location != null)
            addGeofence(new Geofence.Builder().setRequestId(id)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setCircularRegion(location.getLatitude(),
                            location.getLongitude(), 50)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build());
    }

    /**
     * Drops every fence added before and builds one per entry, using its time as the request ID.
     */
    public void replaceGeofences(ArrayList<TimedLocation> locations) {

        this.geofences = new ArrayList<Geofence>();
        for (TimedLocation tl : locations) {
            this.geofences.add(new Geofence.Builder()
                    .setRequestId(String.valueOf(tl.getTime()))
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setCircularRegion(tl.getLocation().getLatitude(),
                            tl.getLocation().getLongitude(), 50)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build());

        }

    }

    public void connect() {
        getApiClient().connect();
    }

    protected synchronized GoogleApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        return apiClient;
    }

    /**
     * Created fresh on each call, but the same request code 105, target and action make the system
     * hand back an equivalent PendingIntent. Removal therefore matches the fences added earlier.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, ValterexService.class);
        intent.setAction("mobi.valterex.sdk.ACTION_GEOFENCE");
        return PendingIntent.getService(context, 105, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // markRemoving must be called before connect for removal to happen.
        if (removing)
            LocationServices.GeofencingApi.removeGeofences(getApiClient(),
                    createPendingIntent());
        else
            LocationServices.GeofencingApi.addGeofences(getApiClient(),
                    geofences, createPendingIntent());

        // One add or remove per connection; the client is disconnected right after.
        if (getApiClient().isConnected()) {
            getApiClient().disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    public void markRemoving() {
        removing = true;
    }

    /**
     * Reads the latest fix from ParkingHistory and logs it with a geofence reason. A missing fix
     * does nothing, and any exception is printed rather than thrown.
     */
    public static void storeLastLocation(Context context) {
        try {
            LocationFix lf = ParkingHistory.getInstance(context).getLatest();
            if (lf != null)
                ValterexController.logLocationWithReason(context, lf.toLocation(), "mobi.valterex.sdkGEOFENCE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
