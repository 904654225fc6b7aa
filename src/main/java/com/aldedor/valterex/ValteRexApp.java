/*
 * Receives the location and parking SDK's callbacks and keeps the app-wide state other code reads
 * through the static getInstance: the last location, the background flag and one shared Volley
 * request queue. onCreate starts analytics, runs the settings update, then registers this object
 * as the SDK listener and a trip recorder listener. Each logged trip is copied into a
 * RecordedTrip, stored, announced by a notification and, for crowd workers, its sensor folder
 * zipped for later upload by ValteRexService. A detected parking search is handed to
 * ParkingSDKService as an intent.
 */
package com.aldedor.valterex;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.aldedor.valterex.autoDetection.ParkingSDKService;
import com.aldedor.valterex.common.Utils.GaUtils;
import com.aldedor.valterex.notifications.NotificationStore;
import com.aldedor.valterex.setting.UpdateSettings;
import com.aldedor.valterex.triprecorder.PTZipper;
import com.aldedor.valterex.triprecorder.RecordedTrip;
import com.aldedor.valterex.triprecorder.TripRecorderSettings;
import com.aldedor.valterex.triprecorder.TripRecorderUtils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.kissmetrics.sdk.KISSmetricsAPI;

import mobi.valterex.sdk.Valterex;
import mobi.valterex.sdk.ValterexInterface;
import mobi.valterex.sdk.VehicleType;
import mobi.valterex.sdk.app.triprecorder.TripDetails;
import mobi.valterex.sdk.app.triprecorder.TripRecorder;
import mobi.valterex.sdk.app.triprecorder.TripRecorderInterface;
import unnamed.CsvLogger;

/**
 * The application: holds the last known location and the shared request queue, and receives the
 * SDK's parking and trip recorder callbacks.
 */
public class ValteRexApp extends Application implements ValterexInterface {

    public static long mAppStartTimeStamp;
    /**
     * Set in onCreate; getInstance returns null to any caller that runs before
     * Application.onCreate.
     */
    private static ValteRexApp sInstance;
    /**
     * Cleared by onTrimMemory when the UI is hidden; read through isAppActive.
     */
    private static boolean sAppActive;
    private Location mMyLastLocation;
    private RequestQueue mRequestQueue;

    public static ValteRexApp getInstance() {
        return sInstance;
    }

    public static boolean isAppActive() {
        return sAppActive;
    }

    public static void setAppActive(boolean active, ValteRexApp app) {
        sAppActive = active;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        KISSmetricsAPI.sharedAPI(getString(R.string.KISSMETRICS_API_KEY), this);
        // Stored before the SDK and trip recorder listeners are registered, so their callbacks can
        // already reach the app through getInstance.
        sInstance = this;

        new UpdateSettings(this).onUpdate();

        Valterex valterex = Valterex.getInstance(this);
        // From here the SDK calls this object's ValterexInterface methods, such as
        // newLocationReceived and lookingForParking.
        valterex.setListener(this);
        valterex.setAppOnCreate(this);

        TripRecorder.getInstance().setListener(new TripRecorderInterface() {
            @Override
            public boolean isCrowdWorker() {
                // A new UpdateSettings is read on each call, so a change to the crowd worker
                // setting takes effect on the next trip.
                return new UpdateSettings(ValteRexApp.this).isCrowdWorker();
            }

            @Override
            public void newTripLogged(TripDetails tripDetails, boolean isCrowdWorker) {
                RecordedTrip trip = new RecordedTrip();
                trip.vacatedTimeStamp = tripDetails.vacatedTimeStamp;
                trip.vacatedLat = tripDetails.vacatedLat;
                trip.vacatedLong = tripDetails.vacatedLon;
                trip.parkedTimeStamp = tripDetails.parkedTimeStamp;
                trip.parkedLat = tripDetails.parkedLat;
                trip.parkedLong = tripDetails.parkedLon;
                trip.parkedPredictedVehicle = tripDetails.parkedPredictedVehicle;
                // Timestamps are divided by 1000, so the result is in seconds, truncated: parked
                // 1,600,500 and vacated 1,000,000 give 600500 / 1000 = 600.
                trip.duration = (trip.parkedTimeStamp - trip.vacatedTimeStamp) / 1000;
                // Only crowd workers record sensor files; the folder holds this trip's files until
                // the next trip starts, so they are archived now for a later upload.
                trip.isSTMPOnly = !isCrowdWorker;
                if (isCrowdWorker) {
                    // Set before addNewTrip so the stored trip carries the archive path that
                    // ValteRexService deletes after a successful upload.
                    trip.zipFilePath = CsvLogger.DATA_DIR + "/" + TripRecorderUtils.getFileNameOfTrip(trip, ValteRexApp.this);
                }
                // The trip is stored before the notification is shown and before the folder is
                // zipped.
                TripRecorderSettings.getInstance(ValteRexApp.this).addNewTrip(trip);
                NotificationStore.vehicleInputNotification(ValteRexApp.this, trip);
                if (isCrowdWorker) {
                    // The sensor folder's files are written into one archive at the path stored
                    // with the trip.
                    PTZipper.zipFolder(CsvLogger.DATA_DIR, trip.zipFilePath);
                }
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN arrives when every screen of the app is hidden, so it serves as
        // the moved-to-background signal.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            setAppActive(false, this);
            GaUtils.sendEvent(this, "Generic", "App", "App Moved To Background", 1l);
        }
    }

    public Location getMyLastLocation() {
        return mMyLastLocation;
    }

    public void setMyLastLocation(Location location) {
        mMyLastLocation = location;
    }

    /**
     * Synchronized so that concurrent first callers create only one queue; AppUpdateJob and other
     * jobs add their requests to it.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    @Override
    public void newLocationReceived(Location location) {
        // Overwritten on every fix from the SDK; getMyLastLocation returns null until the first
        // one arrives.
        setMyLastLocation(location);
    }

    @Override
    public void lookingForParking(Location startLocation) {
        // The start location travels as a Parcelable extra; ParkingSDKService picks the work by
        // the action string.
        Intent intent = new Intent(this, ParkingSDKService.class);
        intent.setAction(ParkingSDKService.LOOKING_FOR_PARKING_DETECTED);
        intent.putExtra(ParkingSDKService.PARAM_LOCATION, startLocation);
        startService(intent);
    }

    @Override
    public void vacatedParking(Location lastLocation, long timeStamp, VehicleType transportMode) {
    }

    @Override
    public void vacatedParkingCanceled() {
    }

    @Override
    public void vehicleParked(Location endLocation, long entryTime, long exitTime, VehicleType transportMode) {
    }

    @Override
    public void vehicleParkedSuspected(Location location, long entryTime, long exitTime, VehicleType transportMode) {
    }

    @Override
    public void activationFailed(int errorCode) {
    }
}
