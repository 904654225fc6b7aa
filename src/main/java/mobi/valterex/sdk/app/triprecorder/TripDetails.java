package mobi.valterex.sdk.app.triprecorder;

import android.content.Context;

import mobi.valterex.sdk.AnalysisStats;

import unnamed.DateFormatter;

/**
 * One recorded trip: vacated, searching and parked points with battery levels, the predicted
 * vehicle and the device usage in between. Written as the trip CSV row.
 */
public class TripDetails {
    public long vacatedTimeStamp;
    public double vacatedLat;
    public double vacatedLon;
    public float vacatedBatteryLvl;
    public long searchingTimeStamp;
    public double searchingLat;
    public double searchingLon;
    public float searchingBatteryLvl;
    public long parkedTimeStamp;
    public double parkedLat;
    public double parkedLon;
    public float parkedBatteryLvl;
    public String parkedPredictedVehicle;
    /**
     * Starts as an empty object, so toCSV can append it without a null check unless it is
     * reassigned.
     */
    public AnalysisStats deviceUsageData = new AnalysisStats();

    /**
     * Column order must match toCSV field for field. A new field has to be added in both places.
     */
    public static String getHeader(String delim) {
        return "trip_uuid" + delim
                + "vacated_time_stamp" + delim + "vacated_lat" + delim + "vacated_lon" + delim + "vacated_battery_lvl" + delim
                + "searching_time_stamp" + delim + "searching_lat" + delim + "searching_lon" + delim + "searching_battery_lvl" + delim
                + "parked_time_stamp" + delim + "parked_lat" + delim + "parked_lon" + delim + "parked_battery_lvl" + delim
                + "parked_predicted_vehicle" + delim
                + AnalysisStats.keyNames(delim);
    }

    /** The trip id is built as for the upload: vacated time and device id. */
    public String toCSV(String delim, Context context) {
        // Values are neither quoted nor escaped, so delim must not occur in them. A null predicted
        // vehicle is written as "null". The first column is the vacated time and the device id
        // joined by "_".
        return vacatedTimeStamp + "_" + DateFormatter.getDeviceId(context) + delim
                + vacatedTimeStamp + delim + vacatedLat + delim + vacatedLon + delim + vacatedBatteryLvl + delim
                + searchingTimeStamp + delim + searchingLat + delim + searchingLon + delim + searchingBatteryLvl + delim
                + parkedTimeStamp + delim + parkedLat + delim + parkedLon + delim + parkedBatteryLvl + delim
                + parkedPredictedVehicle + delim
                + deviceUsageData.toDelimitedString(delim);
    }
}
