package com.aldedor.valterex.jobs;

import android.content.Context;

import com.aldedor.valterex.common.Url;
import com.aldedor.valterex.triprecorder.RecordedTrip;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the vehicle type of an uploaded trip on the server; the trip is named by its archive
 * file name.
 */
public class VehicleUpdateJob {

    public static void start(final Context context, String tripId, final RecordedTrip.VEHICLE_TYPE vehicleType) {
        Map<String, String> params = new HashMap<>();
        // The server receives the enum constant's name, so renaming a VEHICLE_TYPE constant
        // changes the value sent.
        params.put("recorded_trip[mode_of_transport]", vehicleType.name());
        FormJob.send(context, Request.Method.PUT, Url.updateVehicleType(tripId), params, "Vehicle type updated");
    }
}
