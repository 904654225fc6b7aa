package com.aldedor.valterex.common;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Parse {

    /**
     * Reads a geocoding reply. Returns the location of the first result, or null when the status
     * is not OK or the reply holds no result.
     */
    public static LatLng getSearchLocation(JSONObject response) {
        try {
            if (!"OK".equals(response.getString("status"))) {
                return null;
            }
            // Only the first result is used. An empty results array or a missing field throws
            // JSONException and gives null.
            JSONObject location = response.getJSONArray("results").getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location");
            return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
        } catch (JSONException e) {
            return null;
        }
    }
}
