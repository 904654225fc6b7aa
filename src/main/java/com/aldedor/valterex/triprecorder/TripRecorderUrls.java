/*
 * Builds the recorded trips submission URL by appending the v3 path to Url.HOST.
 */
package com.aldedor.valterex.triprecorder;

import com.aldedor.valterex.common.Url;

public class TripRecorderUrls {

    public static final String SUBMIT_RECORDED_TRIPS = "v3/recorded_trips";

    public static String getRecordedTripURL(){
        return Url.HOST + SUBMIT_RECORDED_TRIPS;
    }

}
