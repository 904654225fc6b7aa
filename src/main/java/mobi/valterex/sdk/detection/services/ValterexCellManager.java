/*
 * Runs as a long-lived started service that drives cell-change trip detection and handles STMP
 * sensor recordings. On creation it registers a local receiver for STMP start and stop broadcasts
 * and, if server trip recording is on, the session tracker's receivers. Each start command does
 * further work unless the service is blocked, and only when auto detection is on: it subscribes to
 * cell location changes if a precision setting asks for it, registers the screen receiver on
 * stamina devices, and restarts a battery check that repeats every minute. A cell change during a
 * trip stops tracking and starts a new trip. A finished recording is sent to the server, whose
 * prediction sets the transport mode before the state machine is ticked; onDestroy undoes the
 * registrations and clears pending handler work.
 */
package mobi.valterex.sdk.detection.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import mobi.valterex.sdk.ParkingEvents;
import mobi.valterex.sdk.ValteRexCallbacks;
import mobi.valterex.sdk.ValterexController;
import mobi.valterex.sdk.SdkSettings;
import mobi.valterex.sdk.SensorLogger;
import mobi.valterex.sdk.ServerCalls;
import mobi.valterex.sdk.StateMachine;
import mobi.valterex.sdk.app.test.TestAppLog;
import mobi.valterex.sdk.app.triprecorder.TripRecorder;
import mobi.valterex.sdk.detection.recievers.ScreenOnOffReceiver;
import mobi.valterex.sdk.detection.recievers.UsagePatternReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DateFormatter;
import unnamed.ParkingAlarmScheduler;
import unnamed.ParkingLogger;
import unnamed.TransportMode;
import unnamed.TripTracker;

/**
 * Service that listens for cell location changes and handles STMP sensor recordings.
 *
 * If server trip recording is enabled, checks the battery level of the device every minute and
 * pauses the trip recorder when it is low.
 */
public class ValterexCellManager extends Service implements SensorLogger.LoggingCallback {

	/**
	 * Ten seconds, used for the first battery check delay and for the wait between cell location
	 * update requests.
	 */
	private static final long pollDelayMillis = 1000 * 10L;
    private TelephonyManager telephonyManager;
    private Context context;

    /**
     * Holds the most recent SensorLogger, which a stop broadcast ends; each start broadcast
     * creates a new one.
     */
    private SensorLogger stmpRequest;
    private Handler tripHandler;
    /**
     * Kept so onDestroy can unregister what the session tracker registered; it stays null when
     * server trip recording was off at creation.
     */
    private UsagePatternReceiver usagePatternReceiver;
    /**
     * Created when the service object is constructed, which happens on the main thread, and used
     * for the delayed cell update requests.
     */
    private Handler handler = new Handler();

    /**
     * Returns false only for a null context; true means the start was requested, not that the
     * service is running.
     */
    public static boolean start(Context context) {
        if(context == null)
        {
            return false;
        }else
        {
            Intent intent = new Intent(context, ValterexCellManager.class);
            context.startService(intent);
            return true;
        }
    }

	/**
	 * A null context throws NullPointerException here, unlike start(), which returns false.
	 */
	public static void stop(Context context) throws NullPointerException {
        context.stopService(new Intent(context, ValterexCellManager.class));
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored so the STMP receiver can reach the service's context through
        // ValterexCellManager.this.context.
        this.context = this;
        // Listen to STMP events
        try {
            // Unregistering before registering keeps the same receiver from being added twice.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stmpReceiver);
            
        } catch(Exception ex) { ex.printStackTrace(); }
            
        try
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("mobi.valterex.sdk.LBA_START_STMP");
            intentFilter.addAction("mobi.valterex.sdk.LBA_STOP_STMP");
            LocalBroadcastManager.getInstance(this).registerReceiver(stmpReceiver,intentFilter);
            
        } catch(Exception ex) { ex.printStackTrace(); }

        try {
            if(SdkSettings.getInstance(this).isServerTripRecordingEnabled()) {
                // Server trip recording is read once here, so turning it on later does not
                // register these receivers until the service is created again.
                usagePatternReceiver = ValteRexCallbacks.getInstance().getSessionTracker().registerReceivers(this);
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }

        ParkingLogger.logStmp("++ ValterexCellManager.onCreate()");
    }

    @Override
	public void onDestroy() {
        ParkingLogger.log("ValterexCellManager Destroyed ");
        // stop cell location listener
        try{
            if (telephonyManager != null) {
                // LISTEN_NONE drops the cell listener subscription; telephonyManager is set only
                // when a start command subscribed it.
                telephonyManager.listen(cellListener,  PhoneStateListener.LISTEN_NONE);
            }
        }catch(Exception ex){ex.printStackTrace();}

        try {
            if (usagePatternReceiver != null) {
                this.unregisterReceiver(usagePatternReceiver);
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }

        try {
            if (stmpReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(stmpReceiver);
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }

        try {
            if (DateFormatter.isSonyDevice()) {
                if (SdkSettings.getInstance(getApplicationContext()).isSonyStaminaEnabled()) {
                    // Uses the same device and setting checks as the registration in
                    // onStartCommand.
                    ScreenOnOffReceiver.unregister(getApplicationContext());
                }
            }
        } catch(Exception ex) { ex.printStackTrace(); }

        try {
            if (tripHandler != null) {
                // A null token removes all pending callbacks and messages, which ends the pending
                // battery check.
                tripHandler.removeCallbacksAndMessages(null);
                tripHandler = null;
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            if(handler!=null)
            {
                // Removes pending cell update requests posted by the cell listener.
                handler.removeCallbacksAndMessages(null);
            }
        }catch(Exception ex){ex.printStackTrace();}

		super.onDestroy();
	}

    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A blocked service returns START_NOT_STICKY, so the system does not recreate it after
        // killing it.
        if(DateFormatter.isServiceBlocked(this))
        {
            return Service.START_NOT_STICKY;
        }

        SdkSettings settings = SdkSettings.getInstance(this.getApplicationContext());

        // With auto detection off, the command does nothing more but still returns START_STICKY.
        if (settings.isAutoDetectionEnabled()) {
            boolean isLowPrecision = settings.isLowPrecision();
            boolean isCellPrecisionEnabled = settings.isCellChangeHighPrecisionEnabled();

            // track the cell ids
            if (isLowPrecision || isCellPrecisionEnabled) {
                // Subscribes only when low precision or high-precision cell change is enabled.
                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
            }

            // if sony device and sony os stamina mode on then set up the broadcast receive for screen on/off
            if (DateFormatter.isSonyDevice()) {
                if (settings.isSonyStaminaEnabled()) {
                    ParkingLogger.log("Is Sony device " + DateFormatter.isSonyDevice());
                    // The application context is used here and in onDestroy, so register and
                    // unregister refer to the same context.
                    ScreenOnOffReceiver.register(getApplicationContext());
                }
            }

            // low battery trip pause timer
            boolean isServerTripRecordingOn = SdkSettings.getInstance(this).isServerTripRecordingEnabled();
            // Each start command posts a new check chain and replaces tripHandler, after the chain
            // posted earlier is cleared from the old handler.
            if (isServerTripRecordingOn) {
                if (tripHandler != null) tripHandler.removeCallbacksAndMessages(null);
                tripHandler = new Handler();
                // The first check runs pollDelayMillis (10 s) after the command, and each run then
                // schedules the next one 60 s later.
                tripHandler.postDelayed(createBatteryCheckTask(), pollDelayMillis);
            }
        }

		return Service.START_STICKY;
	}

    private Runnable createBatteryCheckTask() {
        return new Runnable() {
            @Override
            public void run() {
                TripRecorder tripRecorder = TripRecorder.getInstance();
                // Checks only while the session tracker is monitoring and the recorder is not
                // already paused.
                if(ValteRexCallbacks.getInstance().getSessionTracker().isMonitoring() && !tripRecorder.isPaused()){
                    if(!DateFormatter.isBatteryOk(getApplicationContext()))
                    {
                        // pause trip recorder
                        ParkingLogger.log("BatterTrip, Trip Recorder Paused due to low battery level.");
                        tripRecorder.pauseTripRecorder(getApplicationContext());
                    }
                }

                // Recreates the handler if it was cleared, and then the task schedules a fresh
                // copy of itself.
                if (tripHandler == null) {
                    tripHandler = new Handler();
                }
                // checkover again in 1 minute
                tripHandler.postDelayed(createBatteryCheckTask(), 60 * 1000);
            }
        };
    }

	@Override
	public IBinder onBind(Intent intent) {
        // Binding only runs the blocked check and returns null, so clients cannot bind.
        DateFormatter.isServiceBlocked(this);
		return null;
	}

    private final PhoneStateListener cellListener = new PhoneStateListener() {

        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);

            SdkSettings settings = SdkSettings.getInstance(getApplicationContext());
            // Auto detection is read again on every change; when it is off, the listener
            // unsubscribes itself until a later start command subscribes it again.
            if (!settings.isAutoDetectionEnabled()) {
                // this effectively comes to a 'stop'
                telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
                return;
            }

            // CellLocation to String
            if(location != null){
                // The cell location's string form serves as the trip id, so a trip id identifies
                // one cell.
                String tripId = location.toString();
                TripTracker tripTracker = TripTracker.getInstance();

                // Compares against the previous cell only while tracking is not stopped and an id
                // is stored. For example, a stored id for cell A and a new report for cell B stops
                // tracking and starts a new trip.
                if(!tripTracker.isStopped()) {
                    String tripIdOld = tripTracker.getTripId();
                    if (tripIdOld != null) {
                        // check if cell changed
                        if (!tripIdOld.equals(tripId)) {
                            // stop tracking and start new trip tracking
                            ParkingLogger.log("Battery level is " + DateFormatter.getBatteryLevel(getApplicationContext()));

                            tripTracker.stopTracking();
                            ValterexController.startTrip(getApplicationContext());
                            ParkingLogger.log("CELL_CHANGED");
                        }
                    }
                }
                // set the cell ID BEFORE GPS says we are stopped
                tripTracker.setTripId(tripId);

                // request the next cell location update after a delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SdkSettings.getInstance(getApplicationContext()).isAutoDetectionEnabled()) {
                            CellLocation.requestLocationUpdate();
                        }
                    }
                }, pollDelayMillis);
            }
        }
    };

    /**
     * Registered with LocalBroadcastManager, so it receives only broadcasts sent within this app's
     * process.
     */
    private BroadcastReceiver stmpReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                try {
                	String action = intent.getAction();
                    DateFormatter.logDebug("STMPService, " + action);

                    // start logging sensor data
                    if("mobi.valterex.sdk.LBA_START_STMP".equals(action))
                    {
                        // get the event
                        ParkingEvents.ParkingEvent event = (ParkingEvents.ParkingEvent)intent.getSerializableExtra("mobi.valterex.sdk.LBA_START_STMP_EXTRA_EVENT");

                        // start recording
                        stmpRequest = new SensorLogger(ValterexCellManager.this.context.getApplicationContext());
                        // This service is passed as the callback, so onLoggingFinished runs when
                        // the recording ends.
                        stmpRequest.startLogging(event, ValterexCellManager.this, 0L, 1);

                    } else if("mobi.valterex.sdk.LBA_STOP_STMP".equals(action))
                    {
                        // A stop broadcast with no recording started yet is ignored.
                        if(stmpRequest != null)
                        {
                            // stop recording if not already stopped
                            stmpRequest.stopLogging();
                        }
                    }
                }catch(Exception ex){ex.printStackTrace();}
            }
        }
    };

    @Override
    public void onLoggingFinished(ParkingEvents.ParkingEvent event, JSONObject message) {
        try {
            ParkingLogger.logStmp("Sensors RecordingDone");
            // Only a VACATED event schedules the wait alarm; other events go straight to the
            // server call.
            if (event == ParkingEvents.ParkingEvent.VACATED) {
                // create alarm
                ParkingAlarmScheduler.scheduleStmpCallWait(this);
            }

            // submitting the event to the server
            ServerCalls.ServerCallback listener = new ServerCalls.ServerCallback() {

                // On failure the mode becomes UNDETERMINED, and the state machine is still ticked
                // so it moves on without a prediction.
                @Override
                public void onError(int error, String message) {
                    // set ActivityType to unknown... we aren't 100% sure of car
                    TripTracker.getInstance().setActivityType(TransportMode.UNDETERMINED);

                    // send the test broadcast
                    TestAppLog.sendLog("STMP Call Failure ", TestAppLog.LOGGING_DETAIL);

                    DateFormatter.logDebug("STMP Response Failure, " +
                            "ErrorCode:"+ error +
                            ", Details:" + message);
                    ParkingLogger.logStmp("STMP Response Failure, " +
                            "ErrorCode:" + error +
                            ", Details:" + message);

                    // let the state machine continue, regardless.
                    StateMachine.getInstance().onTick(context);
                }

                @Override
                public void onSuccess(JSONObject object) {
                    boolean isCar = true;

                    SdkSettings settings = SdkSettings.getInstance(getApplicationContext());
                    ParkingLogger.logStmp("Listener.onResponseSuccess, " + "Response:" + object);

                    try {
                        // Reads transport_mode_prediction_response.prediction.car, and only
                        // exactly 1 counts as a car. For example, 1 gives CAR, 0 gives NON_CAR,
                        // and a missing key throws JSONException, which gives UNDETERMINED.
                        JSONObject results = object.getJSONObject("transport_mode_prediction_response");
                        JSONObject prediction = results.getJSONObject("prediction");
                        int carConfidence = prediction.getInt("car");

                        isCar = carConfidence == 1;

                        if(isCar) {
                            TripTracker.getInstance().setActivityType(TransportMode.CAR);
                        } else {
                            isCar = false;
                            TripTracker.getInstance().setActivityType(TransportMode.NON_CAR);
                        }
                    } catch (JSONException e) {
                        TripTracker.getInstance().setActivityType(TransportMode.UNDETERMINED);
                        e.printStackTrace();
                    }

                    // tick the state machine to advance the next state transition
                    StateMachine.getInstance().onTick(context);

                    // send the test broadcoast
                    String msg = isCar ? "Car has vacated" : "User has vacated and is not in a car";
                    TestAppLog.sendLog(msg, TestAppLog.LOGGING_BASE);
                }
            };

            TestAppLog.sendLog("Sending STMP Server Call...", TestAppLog.LOGGING_DETAIL);

            // The server call is made after the listener is built, and both callbacks end by
            // ticking the state machine.
            ServerCalls.getInstance(this).sendTransportModePrediction(message, listener);

        } catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ParkingLogger.logStmp("-- ValterexCellManager.onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the running-critical level resets the trip tracker; other levels are ignored and
        // super is not called.
        if(level==TRIM_MEMORY_RUNNING_CRITICAL)
        {
            ParkingLogger.log("TRIM_MEMORY_RUNNING_CRITICAL");
            TripTracker.getInstance().reset(this, "TRIM_MEMORY_RUNNING_CRITICAL");
        }
    }
}
