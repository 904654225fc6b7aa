package mobi.valterex.sdk.detection.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.valterex.sdk.SdkSettings;
import mobi.valterex.sdk.StateMachine;
import mobi.valterex.sdk.Valterex;
import mobi.valterex.sdk.ValterexInterface;

import unnamed.CsvLogger;
import unnamed.LocationFix;
import unnamed.ParkingHistory;
import unnamed.TripTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import server.StandIn;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DetectionFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkSettings settings = SdkSettings.getInstance(app);
    private final Valterex valterex = Valterex.getInstance(app);
    /**
     * deliver calls this instance's onHandleIntent with each started Intent itself, so every input
     * is handled before deliver returns.
     */
    private final ValterexService service = Robolectric.setupService(ValterexService.class);
    /**
     * Listener method names in call order; tests compare it with exact lists, so any extra or
     * reordered callback fails them.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        // Starts left from earlier work are dropped so that getNextStartedService lookups begin
        // with this test's starts.
        shadowOf(app).clearStartedServices();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each listener call is recorded by its method name and answered with null.
        valterex.setListener((ValterexInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ValterexInterface.class}, (proxy, method, args) -> {
                    callbacks.add(method.getName());
                    return null;
                }));
    }

    @After
    public void stopDetection() {
        // The singletons outlive this test instance, so detection is stopped and the flags reset
        // here; idle then runs what stop posted to the main looper.
        valterex.stop();
        settings.setValidApiKey(false);
        settings.setServerTripRecordingEnabled(false);
        settings.setTripRecordingEnabled(false);
        idle();
    }

    @Test
    public void vehicleThenOnFootGoesFromIdleThroughVacatedToParked() throws Exception {
        StandInServer server = StandIn.server();
        valterex.enableFullPrecision(true);
        valterex.enableSearchForParking(true);
        settings.setServerTripRecordingEnabled(true);
        settings.setTripRecordingEnabled(true);

        settings.setValidApiKey(true);
        valterex.start();
        idle();
        assertEquals("IDLE", StateMachine.getInstance().getCurrentStateName());

        // Three vehicle results at 90 confidence, then the first fix, take the machine from IDLE
        // to VACATED_CONFIRMED; 48.8101 is later expected in the vacated post.
        activity(DetectedActivity.IN_VEHICLE);
        fix(48.8101, 2.3101);
        assertEquals("VACATED_CONFIRMED", StateMachine.getInstance().getCurrentStateName());
        // Subtracting 6 * 60 * 1000 = 360000 ms from the start time ages the trip without
        // advancing any clock, so the walk that follows can be taken as parking.
        TripTracker.getInstance().setStartTime(TripTracker.getInstance().getStartTime() - 6 * 60 * 1000); // a 6-minute drive
        fix(48.8201, 2.3201); // the phone's location where the car stops
        // Going on foot only reaches PARKED_UNCONFIRMED; the parked callback and post wait for the
        // confirmation alarm fired by confirmParking.
        activity(DetectedActivity.ON_FOOT);
        assertEquals("PARKED_UNCONFIRMED", StateMachine.getInstance().getCurrentStateName());
        confirmParking();
        assertEquals("IDLE", StateMachine.getInstance().getCurrentStateName());
        assertEquals(Arrays.asList("vacatedParking", "vehicleParked"), callbacks);
        // Posts happen after the reply comes back, so these checks poll through StandIn.await
        // instead of asserting at once.
        StandIn.await(() -> received(server, "/v3/parkings/vacated", "48.8101"));
        StandIn.await(() -> received(server, "/v3/parkings/parked", "48.8201"));

        // Columns are found by header name, so the check holds if the column order changes; the
        // first data row must have as many fields as the header.
        String[] trip = new String(Files.readAllBytes(new File(CsvLogger.DATA_DIR, CsvLogger.TRIP_FILE).toPath())).split("\n");
        List<String> header = Arrays.asList(trip[0].split(","));
        String[] row = trip[1].split(",");
        assertEquals(header.size(), row.length);
        assertEquals("48.8101", row[header.indexOf("vacated_lat")]);
        assertEquals("48.8201", row[header.indexOf("parked_lat")]);
    }

    @Test
    public void walkWithNoFreshFixParksWhereTheCarStopped() throws Exception {
        StandInServer server = StandIn.server();
        settings.setValidApiKey(true);
        valterex.enableFullPrecision(true);
        valterex.start();
        idle();
        activity(DetectedActivity.IN_VEHICLE);
        // No fix follows the walk below, so the parked post must carry 48.7201, the last fix from
        // the drive, as the string field parking_latitude.
        fix(48.7101, 2.2101);
        TripTracker.getInstance().setStartTime(TripTracker.getInstance().getStartTime() - 6 * 60 * 1000);
        fix(48.7201, 2.2201); // the last fix before an underground car park
        activity(DetectedActivity.ON_FOOT);
        confirmParking();
        assertEquals(Arrays.asList("vacatedParking", "vehicleParked"), callbacks);
        StandIn.await(() -> received(server, "/v3/parkings/parked", "\"parking_latitude\":\"48.7201\""));
    }

    @Test
    public void backInTheCarAfterStoppingSearchesForParking() throws Exception {
        StandInServer server = StandIn.server();
        settings.setValidApiKey(true);
        valterex.enableFullPrecision(true);
        valterex.enableSearchForParking(true);
        valterex.start();
        idle();
        activity(DetectedActivity.IN_VEHICLE);
        fix(48.9101, 2.4101);
        // Back in the vehicle straight after going on foot, with no aged start time and no
        // confirmation alarm, the machine returns to VACATED_CONFIRMED and reports a search
        // instead of a parking.
        activity(DetectedActivity.ON_FOOT);
        activity(DetectedActivity.IN_VEHICLE);
        assertEquals("VACATED_CONFIRMED", StateMachine.getInstance().getCurrentStateName());
        fix(48.9201, 2.4201);
        assertEquals(Arrays.asList("vacatedParking", "lookingForParking"), callbacks);
        // The searching post is expected to carry the first fix, 48.9101, not the later 48.9201.
        StandIn.await(() -> received(server, "/v3/parkings/searching", "48.9101"));
    }

    @Test
    public void geofenceExitInLowPrecisionStartsATripFromTheLastParking() throws Exception {
        StandInServer server = StandIn.server();
        settings.setValidApiKey(true);
        valterex.enableFullPrecision(false);
        valterex.start();
        // The parking is added after start, and restart follows, so detection begins again with
        // this entry in the history.
        ParkingHistory.getInstance(app).add(new LocationFix(47.5001, 3.1001, 0));
        valterex.restart();
        idle();

        // The exit is delivered through the geofencing PendingIntent with only the transition type
        // as extra.
        deliver(LocationServices.GeofencingApi.getPendingIntent(),
                new Intent().putExtra(GeofencingEvent.EXTRA_GEOFENCE_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT));
        fix(47.5004, 3.1004);
        activity(DetectedActivity.IN_VEHICLE);
        assertEquals("VACATED_CONFIRMED", StateMachine.getInstance().getCurrentStateName());
        assertEquals(Collections.singletonList("vacatedParking"), callbacks);
        // The vacated post carries the stored parking, 47.5001, not the nearby fix 47.5004 taken
        // after the exit.
        StandIn.await(() -> received(server, "/v3/parkings/vacated", "47.5001"));
    }

    @Test
    @Config(instrumentedPackages = "unnamed") // the tracker's clock follows the test's
    public void staminaAlarmThatFiredOnTimeDoesNotPauseAtTheNextScreenOn() throws Exception {
        ShadowBuild.setManufacturer("Sony");
        settings.setValidApiKey(true);
        settings.setSonyStaminaEnabled(true);
        valterex.start();
        idle();
        Intent cellManager;
        while (!ValterexCellManager.class.getName().equals((cellManager = shadowOf(app).getNextStartedService()).getComponent().getClassName())) ;
        Robolectric.buildService(ValterexCellManager.class, cellManager).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The stamina check alarm is fired at once, that is on time, before the clock moves 6
        // minutes and the screen comes back on.
        alarm("mobi.valterex.sdk.SONY_STAMINA_CHECK");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // None of the starts after screen-on may ask ValterexComService for the stamina status.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals("mobi.valterex.sdk.ACTION_SONY_STAMINA_ACTIVE_STATUS", started.getAction());
        }
    }

    @Test
    public void eachSensorRowKeepsTheReadingItWasLoggedWith() throws Exception {
        // AsyncTask work is queued here until runAll, so both readings are handed to the logger
        // before either row is written.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        File csv = new File(CsvLogger.DATA_DIR, SensorLoggerService.FILE_NAME);
        // The file is removed first so that the rows read back come only from this test.
        csv.delete();
        ServiceController<SensorLoggerService> logger = Robolectric.buildService(SensorLoggerService.class).create().startCommand(0, 1);
        SensorEvent event = SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION), new float[]{1, 2, 3}).build();
        logger.get().getListener().onSensorChanged(event);
        // Both rows are written only at runAll, after values[0] was overwritten, so the first row
        // shows 1.0 only if the logger took the values out of the event at logging time.
        event.values[0] = 4; // the framework delivers its next reading in the same event
        logger.get().getListener().onSensorChanged(event);
        background.runAll();
        logger.destroy();
        String rows = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(rows, rows.contains(",1.0,2.0,3.0,") && rows.contains(",4.0,2.0,3.0,"));
    }

    private void confirmParking() throws Exception {
        alarm("mobi.valterex.sdk.ACTION_PARKING_CONFIRMED");
    }

    /**
     * Every scheduled alarm whose saved Intent has this action is delivered with an empty fill-in;
     * if none matches, nothing happens and no error is raised.
     */
    private void alarm(String action) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                deliver(alarm.operation, new Intent());
            }
        }
    }

    /**
     * Sends three identical results, each a single activity at confidence 90 stamped with the
     * current time.
     */
    private void activity(int type) throws Exception {
        for (int i = 0; i < 3; i++) {
            ActivityRecognitionResult result = new ActivityRecognitionResult(
                    Collections.singletonList(new DetectedActivity(type, 90)), System.currentTimeMillis(), 0);
            deliver(ActivityRecognition.ActivityRecognitionApi.getPendingIntent(),
                    new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result));
        }
    }

    /**
     * send is expected to start a service; that started Intent, carrying the fill-in extras, is
     * what onHandleIntent receives.
     */
    private void deliver(PendingIntent pendingIntent, Intent fillIn) throws Exception {
        shadowOf(app).clearStartedServices();
        pendingIntent.send(app, 0, fillIn);
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        idle();
    }

    /**
     * A GPS fix with 5 m accuracy stamped now, handed to listeners registered with the shadow
     * LocationManager.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /**
     * Runs tasks due now on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when any body posted to path contains text as a substring.
     */
    private static boolean received(StandInServer server, String path, String text) {
        for (String body : server.received(path)) {
            if (body.contains(text)) return true;
        }
        return false;
    }
}
