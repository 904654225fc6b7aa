/*
 * Static helpers for the trip recorder: naming a trip's upload file, handing trips to
 * ValteRexService for upload, deleting files and measuring training time. Training totals come
 * from TripRecorderSettings, and hoursPassed is the shared arithmetic that the settings class also
 * calls.
 */
package com.aldedor.valterex.triprecorder;

import android.content.Context;
import android.content.Intent;

import com.aldedor.valterex.ValteRexService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import mobi.valterex.sdk.Valterex;

public class TripRecorderUtils {

    public static final int TRAINING_TRIPS = 20;
    public static final int TRAINING_DAYS = 10;
    /**
     * 240 hours; isTrainingCompleted needs the stored total to exceed this.
     */
    public static final int TRAINING_HOURS = TRAINING_DAYS * 24;

    public static String getFileNameOfTrip(RecordedTrip trip, Context context) {
        // The name is the vacated time to the minute, then the device identifier, then .zip; a
        // trip vacated at 14:05 gets 1405 in its time part. Formatting uses the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmm-");
        return formatter.format(trip.vacatedTimeStamp) + Valterex.getInstance(context).getDeviceIdentifier() + ".zip";
    }

    public static void submitAnyPendingTrip(Context context) {
        ArrayList<RecordedTrip> trips = TripRecorderSettings.getInstance(context).getAllTripsData();
        for (RecordedTrip trip : trips) {
            // Sends each trip not yet uploaded whose type was chosen; NOT_A_TRIP trips pass this
            // test too.
            if (!trip.isUploaded && trip.vehicle_type != RecordedTrip.VEHICLE_TYPE.NOT_MENTIONED) {
                submitTripData(context, trip);
            }
        }
    }

    public static void submitTripData(Context context, RecordedTrip trip) {
        // Each call starts the service with its own intent, so a list of trips yields one upload
        // request per trip.
        Intent intent = new Intent(context.getApplicationContext(), ValteRexService.class);
        intent.setAction("com.aldedor.valterex.ACTION_UPLOAD_TRIP_DATA_ON_S3");
        intent.putExtra("com.aldedor.valterex.EXTRA_RECORDED_TRIP", trip);
        context.getApplicationContext().startService(intent);
    }

    public static void deleteFileFromDir(String filePath) {
        try {
            File file = new File(filePath);
            file.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isTrainingCompleted(Context context) {
        // Reads only the frozen hour total, which setTripRecordingStatus updates when recording is
        // turned off.
        return TripRecorderSettings.getInstance(context).getTrainingHoursPassed() > TRAINING_HOURS;
    }

    public static long hoursPassed(long startTimeStamp) {
        // Integer division drops partial hours: 90 minutes give 1.
        return (System.currentTimeMillis() - startTimeStamp) / (60 * 60 * 1000);
    }


}
