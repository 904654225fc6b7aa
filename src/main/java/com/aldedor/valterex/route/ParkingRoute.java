/*
 * Holds one cached route: the parking it leads to, the user position it was computed from, and the
 * styled polyline options to draw. RouteManager stores these by parking id and compares the stored
 * position with the current location to decide whether the cached route is still usable.
 */
package com.aldedor.valterex.route;

import android.location.Location;

import com.aldedor.valterex.model.Parking;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

public class ParkingRoute {

    private Parking parking;
    private LatLng userLatLong;
    private PolylineOptions polylineOptions;

    public ParkingRoute(Parking parking, LatLng userLatLong, PolylineOptions polylineOptions) {
        this.parking = parking;
        this.userLatLong = userLatLong;
        this.polylineOptions = polylineOptions;
    }

    public Parking getParking() {
        return parking;
    }

    public void setParking(Parking parking) {
        this.parking = parking;
    }

    public LatLng getUserLatLong() {
        return userLatLong;
    }

    /**
     * Builds a new Location on each call from the stored coordinates so callers can use
     * distanceTo; throws NullPointerException if userLatLong is null.
     */
    public Location getUserLocation() {
        Location loc = new Location("");
        loc.setLatitude(userLatLong.latitude);
        loc.setLongitude(userLatLong.longitude);
        return loc;
    }

    public void setUserLatLong(LatLng userLatLong) {
        this.userLatLong = userLatLong;
    }

    public PolylineOptions getPolylineOptions() {
        return polylineOptions;
    }

    public void setPolylineOptions(PolylineOptions polylineOptions) {
        this.polylineOptions = polylineOptions;
    }

}
