/*
 * Ties a location client to the fragment's resume and pause. onResume connects, onConnected
 * delivers the last known location and then requests high-accuracy updates every five seconds, and
 * onPause stops the updates and disconnects. Subclasses receive every location through
 * onLocationChanged.
 */
package com.aldedor.valterex.ui;

import android.location.Location;
import android.os.Bundle;

import com.aldedor.valterex.common.Utils.PermissionUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that receives the device's location while it is resumed: the last known fix
 * first, then every new one, through onLocationChanged. Nothing is requested without the
 * location permission.
 */
public abstract class BaseMapFragment extends SupportMapFragment implements LocationListener,
        GoogleApiClient.ConnectionCallbacks {

    private static final long LOCATION_INTERVAL = 5000L;

    private GoogleApiClient mApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onConnected runs once the connection succeeds, so updates start again after each resume.
        mApiClient.connect();
    }

    @Override
    public void onPause() {
        // Removing updates needs a connected client; if the connection never completed, no updates
        // were requested.
        if (mApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, this);
        }
        mApiClient.disconnect();
        super.onPause();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Without the permission, neither the last location nor updates are asked for, and nothing
        // here asks for the permission.
        if (!PermissionUtils.isLocationPermissionGranted(getActivity())) {
            return;
        }
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(LOCATION_INTERVAL), this);
    }

    /**
     * Nothing is done on a suspension; updates are requested only from onConnected.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }
}
