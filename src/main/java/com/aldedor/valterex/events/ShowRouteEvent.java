/*
 * Event carrying the Parking whose route should be shown.
 */
package com.aldedor.valterex.events;

import com.aldedor.valterex.model.Parking;

public class ShowRouteEvent {

    private Parking mParking;
    public ShowRouteEvent(Parking parking) {
        mParking = parking;
    }

    public Parking getParking() {
        return mParking;
    }
}
