/*
 * Callbacks a route request reports: start, success with polyline and route, failure.
 */
package com.aldedor.valterex.route;

import com.google.android.gms.maps.model.PolylineOptions;

public interface RoutingListener {
    void onRoutingStart();

    void onRoutingSuccess(PolylineOptions polylineOptions, Route route);

    void onRoutingFailure();
}
