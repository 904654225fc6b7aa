/*
 * Persists trip recorder state in one private SharedPreferences file: recorded trips as Gson JSON
 * under numbered keys, a running trip count, training time bookkeeping and a few user flags. Trips
 * are appended with indices 1 to N, where N is the stored count, and every read walks that range,
 * parsing each entry and skipping any that is missing or malformed. Training time is kept as a
 * live start time while recording is on, or as a frozen hour total while it is off;
 * setTripRecordingStatus switches between them. All writes use apply, so they reach memory at once
 * and disk later.
 */
package com.aldedor.valterex.triprecorder;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import mobi.valterex.sdk.app.triprecorder.TripRecorder;

public class TripRecorderSettings {

    /**
     * Holds the highest trip index written; the trip keys run from 1 up to this value.
     */
    private static final String PREF_TRIPS_COUNT = "PREF_TRIPS_COUNT";
    /**
     * Prefix of each trip key; trip 3 is stored under PREF_TRIP_LOGS_3.
     */
    private static final String PREF_TRIP_LOGS = "PREF_TRIP_LOGS";
    private static final String PREF_SETTINGS = "TRIP_RECORDER.SETTINGS";
    private static final String PREF_REWARD_FORM = "PREF_REWARD_FORM";

    // This preference isn't used anymore, but cleared
    private static final String PREF_OPT_OUT_SUGGESTION = "PREF_OPT_OUT_SUGGESTION";

    private static final String PREF_TRAINING_START_TIME = "PREF_TRAINING_START_TIME";
    private static final String PREF_TRAINING_HOURS_PASSED = "PREF_TRAINING_HOURS_PASSED";

    private static final String PREF_ONLY_WIFI_UPLOAD = "PREF_ONLY_WIFI_UPLOAD";

    private SharedPreferences mPrefs;
    private final Gson mGson = new Gson();
    /**
     * Shared instance built on the first getInstance call; later calls ignore their context
     * argument.
     */
    private static TripRecorderSettings mSingletonInstance;
    private Context mContext;

    private TripRecorderSettings(Context context) {
        mPrefs = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        mContext = context;
    }

    public static TripRecorderSettings getInstance(Context context) {
        if (mSingletonInstance == null) {
            mSingletonInstance = new TripRecorderSettings(context);
        }
        return mSingletonInstance;
    }

    /* RECORDED TRIP LOGS */
    public int addNewTrip(RecordedTrip trip) {
        // The new trip takes the next index after the current count, so with 4 trips stored it
        // gets index 5 and key PREF_TRIP_LOGS_5.
        int index = getTripsCount() + 1;
        // The index is set on the trip before serializing so the stored JSON carries it and later
        // updates can find their key.
        trip.preferencesId = index;
        String json = mGson.toJson(trip);

        mPrefs.edit().putString(PREF_TRIP_LOGS + "_" + index, json).apply();

        // The count is raised after the entry is queued; reads loop up to this count, so the new
        // entry is then covered.
        setTripCount(index);

        return trip.preferencesId;
    }

    public ArrayList<RecordedTrip> getAllTripsData() {
        int count = getTripsCount();
        ArrayList<RecordedTrip> trips = new ArrayList<>();

        // Walks from the highest index down, so the list comes out newest first.
        for (int index = count; index > 0; index--) {
            String json;
            try {
                // A missing key yields an empty string, which Gson parses to null, so that index
                // is skipped rather than added.
                json = mPrefs.getString(PREF_TRIP_LOGS + "_" + index, "");
                RecordedTrip trip = mGson.fromJson(json, RecordedTrip.class);
                if (trip != null) {
                    trips.add(trip);
                }

            } catch (JsonSyntaxException e) {
                // Malformed JSON at one index is logged and that trip left out; the loop goes on.
                e.printStackTrace();
            }
        }

        return trips;

    }

    /**
     * Rewrites the stored trip with a new vehicle type; if no valid entry exists under that id,
     * nothing changes.
     */
    public void updateTripVehicleType(int preferenceId, RecordedTrip.VEHICLE_TYPE vehicle_type) {
        String json;
        try {
            json = mPrefs.getString(PREF_TRIP_LOGS + "_" + preferenceId, "");
            RecordedTrip trip = mGson.fromJson(json, RecordedTrip.class);
            if (trip != null) {
                trip.vehicle_type = vehicle_type;
                updateTrip(trip);
            }

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works on the copy read back from storage, so trip objects a caller already holds keep their
     * old flag and timestamp.
     */
    public void markTripUploaded(int preferenceId) {
        String json;
        try {
            json = mPrefs.getString(PREF_TRIP_LOGS + "_" + preferenceId, "");
            RecordedTrip trip = mGson.fromJson(json, RecordedTrip.class);
            if (trip != null) {
                trip.isUploaded = true;
                trip.uploadedTimeStamp = System.currentTimeMillis();
                updateTrip(trip);
            }

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the entry at the trip's own preferencesId, so the trip must have been added first
     * for its key to lie within the counted range.
     */
    private void updateTrip(RecordedTrip trip) {
        String json = mGson.toJson(trip);
        mPrefs.edit().putString(PREF_TRIP_LOGS + "_" + trip.preferencesId, json).apply();
    }

    public int getTripsCount() {
        return mPrefs.getInt(PREF_TRIPS_COUNT, 0);
    }

    /**
     * Parses every stored trip in turn and counts those flagged as uploaded.
     */
    public int getUploadedTripsCount() {
        int count = getTripsCount();
        int uploadedCount = 0;
        for (int index = 1; index <= count; index++) {
            String json;
            try {
                json = mPrefs.getString(PREF_TRIP_LOGS + "_" + index, "");
                RecordedTrip trip = mGson.fromJson(json, RecordedTrip.class);
                if (trip != null) {
                    if (trip.isUploaded) {
                        uploadedCount++;
                    }
                }

            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return uploadedCount;

    }

    /**
     * Counts distinct vehicle types among uploaded trips, ignoring NOT_MENTIONED and NOT_A_TRIP;
     * three uploaded trips using two types give 2.
     */
    public int getTransportMeansCount() {
        int count = getTripsCount();
        ArrayList<RecordedTrip.VEHICLE_TYPE> trans = new ArrayList<>();

        for (int index = 1; index <= count; index++) {
            String json;
            try {
                json = mPrefs.getString(PREF_TRIP_LOGS + "_" + index, "");
                RecordedTrip trip = mGson.fromJson(json, RecordedTrip.class);
                if (trip != null) {
                    if (trip.isUploaded && !trip.vehicle_type.equals(RecordedTrip.VEHICLE_TYPE.NOT_MENTIONED)
                            && !trip.vehicle_type.equals(RecordedTrip.VEHICLE_TYPE.NOT_A_TRIP)
                            && !trans.contains(trip.vehicle_type)) {
                        trans.add(trip.vehicle_type);
                    }
                }

            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return trans.size();

    }

    /**
     * Trips above a lowered count stay stored but are no longer read by any loop here.
     */
    public void setTripCount(int count) {
        mPrefs.edit().putInt(PREF_TRIPS_COUNT, count).apply();
    }

    public long getTrainingStartTime() {
        // When no start time was saved the current time is returned, so hoursPassed on it gives 0.
        return mPrefs.getLong(PREF_TRAINING_START_TIME, System.currentTimeMillis());
    }

    public void setTrainingStartTime(long trainingStartTime) {
        mPrefs.edit().putLong(PREF_TRAINING_START_TIME, trainingStartTime).apply();
    }

    public long getTrainingHoursPassed() {
        // Hour total frozen when recording was last turned off; 0 if never set.
        return mPrefs.getLong(PREF_TRAINING_HOURS_PASSED, 0);
    }

    public long getTrainingActiveHours() {
        // While recording is on, hours come live from the start time; otherwise the frozen total
        // is returned.
        return TripRecorder.getInstance().isTripRecordingEnabled(mContext) ? TripRecorderUtils.hoursPassed(getInstance(mContext).getTrainingStartTime()) : getTrainingHoursPassed();
    }

    private void setTrainingHoursPassed(long hours) {
        mPrefs.edit().putLong(PREF_TRAINING_HOURS_PASSED, hours).apply();
    }

    public boolean isUploadOnWifiOnly() {
        // Defaults to true, so uploads wait for Wi-Fi until the user turns this off.
        return mPrefs.getBoolean(PREF_ONLY_WIFI_UPLOAD, true);
    }

    public void setOnlyOnWifiUpload(boolean flag) {
        mPrefs.edit().putBoolean(PREF_ONLY_WIFI_UPLOAD, flag).apply();
    }

    public void setTripRecordingStatus(boolean turnOn) {
        TripRecorder.getInstance().setTripRecordingStatus(mContext, turnOn);
        // Measured from the start time as it was before the changes below.
        long hoursPassed = TripRecorderUtils.hoursPassed(getTrainingStartTime());

        if (turnOn) {
            // Turning on backdates the start by the frozen hours so the live count resumes from
            // them; with 5 hours stored, hoursPassed right after this returns 5.
            setTrainingStartTime(System.currentTimeMillis() - getTrainingHoursPassed() * 60 * 60 * 1000);
        } else {
            // Turning off freezes the live hours, then resets the start to now.
            setTrainingHoursPassed(hoursPassed);
            setTrainingStartTime(System.currentTimeMillis());
        }
    }

    public void setFillRewardForm(boolean flag) {
        mPrefs.edit().putBoolean(PREF_REWARD_FORM, flag).apply();
    }

    public boolean doFillRewardForm() {
        // Defaults to false until setFillRewardForm stores true.
        return mPrefs.getBoolean(PREF_REWARD_FORM, false);
    }

    public void clearOptOutSuggestionData() {
        // The key is removed only when present, so no edit is queued otherwise.
        if (mPrefs.contains(PREF_OPT_OUT_SUGGESTION)) {
            mPrefs.edit().remove(PREF_OPT_OUT_SUGGESTION).apply();
        }
    }
}
