/*
 * Fetches a driving route from the directions service as an AsyncTask. onPreExecute tells the
 * listener the request started, and doInBackground builds the URL from the first two points, reads
 * the whole reply and hands it to GoogleParser. onPostExecute then turns a null Route into
 * onRoutingFailure, or passes a polyline of the route's points, with the Route, to
 * onRoutingSuccess. The parking and user position only travel along into the Route. The listener
 * must be registered before execute, because onPreExecute calls it without a check.
 */
package com.aldedor.valterex.route;

import android.os.AsyncTask;

import com.aldedor.valterex.model.Parking;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Requests a directions route from start to end off the main thread and reports it to the
 * listener on the main thread. Any network or parse failure, or a status other than OK, is
 * reported as onRoutingFailure.
 */
public class Routing extends AsyncTask<LatLng, Void, Route> {

    public enum TravelMode {
        DRIVING
    }

    private final TravelMode travelMode;
    private final Parking parking;
    private final LatLng userLatLong;
    private RoutingListener listener;

    public Routing(TravelMode travelMode, Parking parking, LatLng userLatLong) {
        this.travelMode = travelMode;
        this.parking = parking;
        this.userLatLong = userLatLong;
    }

    public void registerListener(RoutingListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onRoutingStart();
    }

    @Override
    protected Route doInBackground(LatLng... points) {
        // The host can be replaced through the valterex.server system property. points[0] is the
        // origin and points[1] the destination, so execute needs at least two points; Locale.US
        // keeps the mode lowercase as driving on any device locale.
        String url = System.getProperty("valterex.server", "https://maps.googleapis.com/")
                + "maps/api/directions/json?origin=" + points[0].latitude + "," + points[0].longitude
                + "&destination=" + points[1].latitude + "," + points[1].longitude
                + "&mode=" + travelMode.name().toLowerCase(Locale.US);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            // The \\A delimiter makes the whole stream one token, so next() returns the complete
            // reply body.
            String response = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return new GoogleParser(response, parking, userLatLong).parse();
        } catch (IOException e) {
            e.printStackTrace();
            // A null result makes onPostExecute report onRoutingFailure.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Route route) {
        if (route == null) {
            listener.onRoutingFailure();
        } else {
            listener.onRoutingSuccess(new PolylineOptions().addAll(route.getPoints()), route);
        }
    }

    /**
     * Reads a directions reply: the path is the decoded polylines of the first route's steps.
     */
    private static class GoogleParser implements Parser {

        private final String response;
        private final Parking parking;
        private final LatLng userLatLong;

        GoogleParser(String response, Parking parking, LatLng userLatLong) {
            this.response = response;
            this.parking = parking;
            this.userLatLong = userLatLong;
        }

        @Override
        public Route parse() {
            try {
                JSONObject json = new JSONObject(response);
                // A missing status reads as an empty string and so also yields null.
                if (!"OK".equals(json.optString("status"))) {
                    return null;
                }
                Route route = new Route(parking, userLatLong);
                // Only the first route is used; an empty routes array throws JSONException and
                // ends in null.
                JSONArray legs = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
                for (int i = 0; i < legs.length(); i++) {
                    JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
                    for (int j = 0; j < steps.length(); j++) {
                        // Points from every step of every leg are appended in order to the same
                        // list.
                        decodePolyline(steps.getJSONObject(j).getJSONObject("polyline").getString("points"),
                                route.getPoints());
                    }
                }
                return route;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Decodes an encoded polyline: each point is a latitude/longitude delta in 1e-5 degrees,
         * written as 5-bit chunks offset by 63, with 0x20 marking that another chunk follows.
         */
        private static void decodePolyline(String encoded, List<LatLng> points) {
            // The one-element array lets readDelta advance a shared read position, first for the
            // latitude and then for the longitude of each point.
            int[] index = {0};
            // Coordinates restart at zero for each encoded string, so a step's first pair is
            // absolute and later pairs are offsets from the previous point.
            int lat = 0;
            int lng = 0;
            while (index[0] < encoded.length()) {
                lat += readDelta(encoded, index);
                lng += readDelta(encoded, index);
                // Values are in 1e-5 degrees: an accumulated lat of 4812345 becomes 48.12345.
                points.add(new LatLng(lat / 1E5, lng / 1E5));
            }
        }

        private static int readDelta(String encoded, int[] index) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                b = encoded.charAt(index[0]++) - 63;
                // Chunks arrive least significant first, so each lands 5 bits higher than the one
                // before.
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit carries the sign: a result of 4 gives 2, and 3 gives ~1, that is -2.
            return (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
        }
    }
}
