/*
 * Turns trip detection events into listener callbacks, server logs, CSV trip recording and device
 * usage tracking, all held in one process-wide instance. A trip starts with onVacatedParking,
 * which sets parkingVacated, starts a fresh DeviceUsageMonitor and fills the vacated fields of
 * tripDetails; onLookingForParking adds the search fields. onVehicleParked or
 * onVacatedParkingCanceled then stop the monitor and call finishTrip, which clears the flag so the
 * next trip can start. The ending handlers first call ensureVacatedHandled, so an end that arrives
 * without an accepted start still tries onVacatedParking first. Most listener and logging failures
 * are caught and printed so that later steps still run.
 */
package mobi.valterex.sdk;

import android.content.Context;
import android.location.Location;

import java.io.IOException;

import mobi.valterex.sdk.TripClassifier.TripValidity;
import mobi.valterex.sdk.app.triprecorder.TripDetails;
import mobi.valterex.sdk.app.triprecorder.TripRecorder;
import mobi.valterex.sdk.app.triprecorder.TripRecorderInterface;
import mobi.valterex.sdk.detection.services.PressureLoggerService;
import mobi.valterex.sdk.detection.services.SensorLoggerService;

import unnamed.CsvLogger;
import unnamed.DateFormatter;
import unnamed.ParkingAlarmScheduler;
import unnamed.ParkingLogger;
import unnamed.TripTracker;

public class ValteRexCallbacks {
    /**
     * Replaced rather than cleared by reset; callers that kept the old reference keep its state.
     */
    private static ValteRexCallbacks instance;
    private TripDetails tripDetails = new TripDetails();
    private DeviceUsageMonitor sessionTracker = new DeviceUsageMonitor();
    /**
     * True from an accepted vacated event until finishTrip; while it is true, further vacated
     * events are ignored.
     */
    private boolean parkingVacated = false;

    public synchronized static ValteRexCallbacks getInstance() {
        if (instance == null) instance = new ValteRexCallbacks();
        return instance;
    }

    public synchronized void reset() {
        // Assigning a fresh instance drops the old trip details, monitor and flag; gc is only
        // requested, not forced.
        instance = null;
        instance = new ValteRexCallbacks();
        System.gc();
    }

    private ValteRexCallbacks() {
        super();
        parkingVacated = false;

        ParkingLogger.logStmp("++ " + "ValteRexCallbacks Instance Created");
    }

    public void setParkingVacated(boolean flag) {
        parkingVacated = flag;
    }

    public boolean isParkingVacated() {
        return parkingVacated;
    }

    public TripDetails getTripDetails() {
        return tripDetails;
    }

    public DeviceUsageMonitor getSessionTracker() {
        return sessionTracker;
    }

    public void onVacatedParking(Context context) {

        TripTracker tripTracker = TripTracker.getInstance();

        // Ignore repeated calls until the trip has been finished
        if (!parkingVacated && tripTracker.isStopped()) {
            // The flag is set before the settings checks, so the event counts as handled even when
            // detection or notification is disabled.
            parkingVacated = true;
            // The listener needs both this setting and the DateFormatter check; the server log
            // below needs only this setting.
            if (SdkSettings.getInstance(context).isVacatedDetectionEnabled()) {
                if (DateFormatter.isValteRexEnabled(context)) {
                    try {
                        Valterex.getInstance(context).getListener().vacatedParking(
                                tripTracker.getStartLocation(), tripTracker.getStartTime(), tripTracker.getActivityType().toMode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ServerCalls.getInstance(context).logVacated(tripTracker.getStartLocation(), tripTracker.getStartTime(), tripTracker.getActivityType().getLabel());

            }

            // Each accepted trip gets a new monitor, so usage counted for an earlier trip does not
            // carry over.
            sessionTracker = new DeviceUsageMonitor();
            try {
                sessionTracker.start(context, System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }

            /*
             * Set the trip recording pause state
             */
            boolean onLand = DateFormatter.isOnLand(context);
            // Off land the recorder is paused, and onVehicleParked then skips writing this trip's
            // parked data.
            if (onLand) {
                TripRecorder.getInstance().setPause(false);
            } else {
                TripRecorder.getInstance().setPause(true);
            }

            // Starting a recording clears earlier non-zip CSV files and the pressure logger's last
            // cell, then stores the trip start from TripTracker in tripDetails.
            if (ValterexController.isTripRecordingEnabled(context) && onLand) {
                try {
                    CsvLogger.deleteNonZipFiles();
                    PressureLoggerService.lastCellLocation = "";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    CsvLogger.appendRow(CsvLogger.TYPE_COMMON, "tragga_event,vacated_parking,");
                    tripDetails.vacatedTimeStamp = tripTracker.getStartTime();
                    tripDetails.vacatedLat = tripTracker.getStartLocation().getLatitude();
                    tripDetails.vacatedLon = tripTracker.getStartLocation().getLongitude();
                    tripDetails.vacatedBatteryLvl = DateFormatter.getBatteryLevel(context);

                    /*
                     * Start Recording only for CrowdWorker
                     */
                    if (TripRecorder.getInstance().getListener().isCrowdWorker()) {
                        // Sensor and pressure logging run only for crowd workers, and an alarm
                        // pauses the recorder after the configured maximum recording time;
                        // stopLogging cancels all three.
                        SensorLoggerService.startLogging(context);
                        PressureLoggerService.startLogging(context);

                        /*
                          Schedule the pause of the trip recorder
                         */
                        ParkingAlarmScheduler.scheduleTripRecorderPause(context, SdkSettings.getInstance(context).getTripRecordingMaxMillis());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ParkingLogger.logInterface("vacatedParking",
                    tripTracker.getStartLocation() + "," + tripTracker.getStartTime());
        }
    }

    public void onLookingForParking(Context context, Location currentLoc) {

        try {
            // Unlike the other events, this call is not gated by settings; a null listener throws
            // a NullPointerException, which the catch absorbs.
            Valterex.getInstance(context).getListener().lookingForParking(currentLoc);

        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerCalls.getInstance(context).logSearching(TripTracker.getInstance().getStartLocation(), currentLoc);

        if (ValterexController.isTripRecordingEnabled(context)) {
            try {
                CsvLogger.appendRow(CsvLogger.TYPE_COMMON, "tragga_event,looking_for_parking,");
                // The search time is the current wall clock, whereas the vacated and parked times
                // come from TripTracker.
                tripDetails.searchingTimeStamp = System.currentTimeMillis();
                tripDetails.searchingLat = currentLoc.getLatitude();
                tripDetails.searchingLon = currentLoc.getLongitude();
                tripDetails.searchingBatteryLvl = DateFormatter.getBatteryLevel(context);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ParkingLogger.logInterface("lookingForParking", currentLoc + "");
    }

    public void onVacatedParkingCanceled(Context context, TripValidity tripValidity) {

        // If no vacated event has been accepted yet, onVacatedParking is tried first so the
        // monitor stopped below belongs to this trip.
        ensureVacatedHandled(context);

        ParkingLogger.logStmp("---> " + "onVacatedParkingCanceled Called");

        // Cancellation is gated by the parked setting, not the vacated one.
        if (SdkSettings.getInstance(context).isParkedDetectionEnabled()) {
            if (DateFormatter.isValteRexEnabled(context)) {
                try {
                    Valterex.getInstance(context).getListener().vacatedParkingCanceled();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            TripTracker tripTracker = TripTracker.getInstance();
            ServerCalls.getInstance(context).logVacatedParkingCanceled(tripValidity, tripTracker.getStartLocation(), tripTracker.getEndLocation(),
                    tripTracker.getStartTime(), tripTracker.getEndLocation().getTime());
        }

        if (ValterexController.isTripRecordingEnabled(context)) {
            try {
                CsvLogger.appendRow(CsvLogger.TYPE_COMMON, "tragga_event,vacated_parking_cancelled,");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Stats are discarded on cancel; if stop throws, finishTrip is skipped and
            // parkingVacated stays true.
            sessionTracker.stop(context, System.currentTimeMillis(), null);
            finishTrip(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ParkingLogger.logInterface("vacatedParkingCanceled", "--");

    }

    public void onVehicleParked(Context context) {

        ensureVacatedHandled(context);
        ParkingLogger.logStmp("---> " + "onVehicleParked Called");

        TripTracker tripTracker = TripTracker.getInstance();

        if (SdkSettings.getInstance(context).isParkedDetectionEnabled()) {
            if (DateFormatter.isValteRexEnabled(context)) {
                try {
                    // The listener gets the current time as exit time, while the server call below
                    // gets the end location's own timestamp.
                    Valterex.getInstance(context).getListener().vehicleParked(
                            tripTracker.getEndLocation(), tripTracker.getStartTime(),
                            System.currentTimeMillis(), tripTracker.getActivityType().toMode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ServerCalls.getInstance(context).logParked(tripTracker.getStartLocation(), tripTracker.getEndLocation(), tripTracker.getStartTime(),
                    tripTracker.getEndLocation().getTime(), tripTracker.getActivityType().getLabel());
        }

        // stop fills these stats, and they become the trip's device usage data if the trip is
        // written below.
        AnalysisStats analysisStats = new AnalysisStats();
        try {
            sessionTracker.stop(context, System.currentTimeMillis(), analysisStats);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /*
            If the TripRecorder was paused on the vacated parking detection, don't log the parked data
         */

        if (ValterexController.isTripRecordingEnabled(context) && (!TripRecorder.getInstance().isPaused())) {
            // Parked data is written only when recording is on and the recorder was not paused off
            // land at vacated time.
            try {
                CsvLogger.appendRow(CsvLogger.TYPE_COMMON, "tragga_event,vehicle_parked,");
                tripDetails.parkedTimeStamp = tripTracker.getEndLocation().getTime();
                tripDetails.parkedLat = tripTracker.getEndLocation().getLatitude();
                tripDetails.parkedLon = tripTracker.getEndLocation().getLongitude();
                tripDetails.parkedBatteryLvl = DateFormatter.getBatteryLevel(context);
                tripDetails.deviceUsageData = analysisStats;
                // Only a trip that DateFormatter accepts replaces the trip file with a header row
                // and one CSV row, and is then passed to the recorder's listener.
                if (DateFormatter.isValidTrip(tripDetails)) {
                    StringBuilder sb = new StringBuilder(100);

                    sb.append(TripDetails.getHeader(","));
                    sb.append("\n" + tripDetails.toCSV(",", context));

                    try {
                        // A failed write is printed, and the listener is still notified.
                        CsvLogger.overwriteFile(sb.toString(), CsvLogger.TYPE_TRIP);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    TripRecorderInterface listener = TripRecorder.getInstance().getListener();
                    listener.newTripLogged(tripDetails, listener.isCrowdWorker());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs outside the try blocks, so the next vacated event is accepted even when logging
        // failed.
        finishTrip(context);

        ParkingLogger.logInterface("vehicleParked",
                tripTracker.getEndLocation() + "," + tripTracker.getStartTime() + "," + System.currentTimeMillis());
    }

    public void onVehicleParkedSuspected(Context context) {

        // Starts the trip if needed but never calls finishTrip, so parkingVacated stays true and
        // the monitor keeps running until a parked or canceled event.
        ensureVacatedHandled(context);
        ParkingLogger.logStmp("---> " + "onVehicleParkedSuspected Called");

        TripTracker tripTracker = TripTracker.getInstance();

        // Only the listener is notified here; nothing is sent to the server or written to CSV.
        if (SdkSettings.getInstance(context).isParkedDetectionEnabled()) {
            if (DateFormatter.isValteRexEnabled(context)) {
                try {
                    Valterex.getInstance(context).getListener().vehicleParkedSuspected(
                            tripTracker.getEndLocation(), tripTracker.getStartTime(),
                            System.currentTimeMillis(), tripTracker.getActivityType().toMode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ParkingLogger.logInterface("vehicleParkedSuspected",
                tripTracker.getEndLocation() + "," + tripTracker.getStartTime() + "," + System.currentTimeMillis());
    }

    /**
     * Called from finishTrip at each trip end; it also cancels the pause alarm scheduled at
     * vacated time.
     */
    public void stopLogging(Context context) {
        SensorLoggerService.stopLogging(context);
        PressureLoggerService.stopLogging(context);

        ParkingAlarmScheduler.cancelTripRecorderPause(context);
    }

    public void onActivationFailed(Context context, int errorCode) {

        try {
            Valterex.getInstance(context).getListener().activationFailed(errorCode);
            // Logged only if the listener call returned normally.
            ParkingLogger.logInterface("activationFailed", errorCode + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void finishTrip(Context context) {
        // Clearing the flag re-arms onVacatedParking for the next trip.
        parkingVacated = false;
        ValterexController.stopTransportPrediction(context);
        stopLogging(context);
    }

    public void resetTripDetails() {
        // Later events write into the new object, and this class no longer changes one already
        // passed to newTripLogged.
        tripDetails = new TripDetails();
    }

    private void ensureVacatedHandled(Context context) {
        if (!isParkingVacated()) onVacatedParking(context);
    }
}
