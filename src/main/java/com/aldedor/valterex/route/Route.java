package com.aldedor.valterex.route;

import com.aldedor.valterex.model.Parking;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A driving route to a parking: its path points, plus the parking and the user
 * position the request was made for.
 */
public class Route {

    private final Parking parking;
    private final LatLng userLatLong;
    private final List<LatLng> points = new ArrayList<>();

    public Route(Parking parking, LatLng userLatLong) {
        this.parking = parking;
        this.userLatLong = userLatLong;
    }

    public Parking getParking() {
        return parking;
    }

    public LatLng getUserLatLong() {
        return userLatLong;
    }

    /**
     * Returns the route's own list, not a copy. The parser fills the route by appending decoded
     * points to it.
     */
    public List<LatLng> getPoints() {
        return points;
    }
}
