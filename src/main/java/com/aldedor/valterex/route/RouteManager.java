package com.aldedor.valterex.route;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.aldedor.valterex.ValteRexApp;
import com.aldedor.valterex.common.Utils.GaUtils;
import com.aldedor.valterex.model.Parking;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;

public class RouteManager implements RoutingListener {


    /**
     * Meters, matching Location.distanceTo. It decides both whether a cached route is reused and
     * whether a fresh one is requested.
     */
    private final int DISTANCE_THRESHOLD = 50; // 50meters

    private GoogleMap mMap;
    private Context mContext;
    private HashMap<String, ParkingRoute> mParkingRouteMap;

    private Polyline mPolylinesPath;

    /**
     * Only a route arriving for this parking is drawn. Routes for any other parking are only
     * cached.
     */
    private String mLastCallParkingId = "";

    public RouteManager(GoogleMap map, Context context) {
        this.mMap = map;
        mContext = context;
        mParkingRouteMap = new HashMap<>();

    }

    @Override
    public void onRoutingStart() {


    }

    @Override
    public void onRoutingSuccess(PolylineOptions polylineOptions, Route route) {

        GaUtils.sendEvent(mContext, "Third Party API", "Google Directions Routing Request", "success");

        // Copies the points into freshly styled options so every cached and drawn route looks the
        // same, whatever styling the routing result carried.
        PolylineOptions cachedOption = new PolylineOptions();
        cachedOption.color(Color.parseColor("#00B3FD"));
        cachedOption.width(12);
        cachedOption.addAll(polylineOptions.getPoints());

        Parking parking = route.getParking();

        // Requests finish asynchronously. A late result for a parking that is no longer selected
        // is cached but not drawn.
        if (parking.getParking_id().equals(mLastCallParkingId)) {
            drawRouteOnMap(cachedOption);
        }

        // Replaces any earlier entry, so the stored user position is always the start of the
        // stored polyline.
        mParkingRouteMap.put(parking.getParking_id(), new ParkingRoute(parking, route.getUserLatLong(), cachedOption));
    }

    @Override
    public void onRoutingFailure() {

        GaUtils.sendEvent(mContext, "Third Party API", "Google Directions Routing Request", "failure");

    }


    /**
     * Marks the parking as the current route target and, if a cached route exists that was
     * computed near the current location, draws it immediately.
     *
     * @param parking parking the route leads to
     */
    public void setCurrentRoute(Parking parking) {
        // Set before the cache lookup, so a request still in flight is drawn when it arrives.
        mLastCallParkingId = parking.getParking_id();

        ParkingRoute parkingRoute = mParkingRouteMap.get(parking.getParking_id());
        Location location = ValteRexApp.getInstance().getMyLastLocation();
        if (parkingRoute != null) {
            // Strict comparison: a route computed exactly 50 m away is not reused here, and is not
            // refreshed by updateRouteOnUserLocationChange either.
            if (location.distanceTo(parkingRoute.getUserLocation()) < DISTANCE_THRESHOLD) {
                GaUtils.sendEvent(mContext, "Third Party API", "Google Directions Routing Request", "cache hit");
                drawRouteOnMap(parkingRoute.getPolylineOptions());
            }
        }
    }

    /**
     * Requests a route to the parking and caches it, unless a route computed near the
     * current location is already cached.
     *
     * @param parking parking the route leads to
     */
    public void cacheRoute(Parking parking) {
        Location currentLoc = ValteRexApp.getInstance().getMyLastLocation();

        // Without a location fix, no request is sent.
        if (currentLoc != null) {
            ParkingRoute parkingRoute = mParkingRouteMap.get(parking.getParking_id());
            //do not send the request if cache available with in the range
            if (!(parkingRoute != null &&
                    currentLoc.distanceTo(parkingRoute.getUserLocation()) < DISTANCE_THRESHOLD)) {

                LatLng currentLatLong = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
                // The parking and start point travel with the request so that onRoutingSuccess can
                // read them back from the Route.
                Routing routing = new Routing(Routing.TravelMode.DRIVING, parking, currentLatLong);
                routing.registerListener(this);
                routing.execute(currentLatLong, new LatLng(parking.getLatitude().doubleValue(),
                        parking.getLongitude().doubleValue()));
            }
        }
    }

    /**
     * Replaces any drawn route with the given one
     *
     * @param polylineOptions to draw on map
     */
    private void drawRouteOnMap(PolylineOptions polylineOptions) {
        // Keeps at most one route on the map.
        if (mPolylinesPath != null) {
            mPolylinesPath.remove();
        }
        mPolylinesPath = mMap.addPolyline(polylineOptions);
    }


    public void removeAnyDrawnRoute() {
        // Clearing the id stops in-flight results from being drawn.
        mLastCallParkingId = "";
        if (mPolylinesPath != null) {
            mPolylinesPath.remove();
        }
    }

    public boolean isRouteRequestPlaced(Parking parking) {
        return parking.getParking_id().equals(mLastCallParkingId);
    }


    public void removeCachedParkingRoute(String parkingId) {
        mParkingRouteMap.remove(parkingId);
    }

    /**
     * Requests a fresh route for the current parking if the user moved beyond the threshold
     * since the cached route was computed; the result refreshes the cache entry
     *
     * @param userLocation updated user location
     */
    public void updateRouteOnUserLocationChange(Location userLocation) {
        // Only the selected parking's route is refreshed. Its result replaces the cache entry and
        // is drawn because the id still matches.
        ParkingRoute parkingRoute = mParkingRouteMap.get(mLastCallParkingId);
        if (parkingRoute != null && parkingRoute.getUserLocation() != null && parkingRoute.getParking() != null) {
            if (parkingRoute.getUserLocation().distanceTo(userLocation) > DISTANCE_THRESHOLD) {

                Parking parking = parkingRoute.getParking();
                LatLng currentLatLong = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                Routing routing = new Routing(Routing.TravelMode.DRIVING, parking, currentLatLong);
                routing.registerListener(this);
                routing.execute(currentLatLong, new LatLng(parking.getLatitude().doubleValue(),
                        parking.getLongitude().doubleValue()));
            }
        }
    }

}
