package mobi.valterex.sdk.detection.services;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.valterex.sdk.ParkingEvents;
import mobi.valterex.sdk.SdkSettings;
import mobi.valterex.sdk.Valterex;
import mobi.valterex.sdk.ValterexController;
import mobi.valterex.sdk.ValterexInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import server.StandIn;
import server.StandInServer;
import unnamed.ParkingAlarmScheduler;
import unnamed.TransportMode;
import unnamed.TripTracker;

@RunWith(RobolectricTestRunner.class)
public class SdkServerJobsTest {
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.server();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "sdknet-device");
    }

    /**
     * Parses the newest body; an empty list throws IndexOutOfBoundsException.
     */
    private static JSONObject last(List<String> bodies) throws Exception {
        return new JSONObject(bodies.get(bodies.size() - 1));
    }

    @Test
    public void startWithoutValidKeyRunsLicenceCheckThatTheServerRefuses() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        SdkSettings.getInstance(app).setValidApiKey(false);
        AtomicInteger failure = new AtomicInteger();
        Valterex valterex = Valterex.getInstance(app);
        valterex.setListener((ValterexInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ValterexInterface.class}, (proxy, method, args) -> {
                    // Keeps the status code passed to activationFailed; other listener calls are
                    // ignored.
                    if (method.getName().equals("activationFailed")) failure.set((Integer) args[0]);
                    return null;
                }));
        // Counted first because the shared server still holds authentications from earlier tests.
        int before = server.received("/v3/licenses/authenticate").size();

        valterex.start();
        Intent intent;
        // Started services are skipped until the one for ValterexComService.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(ValterexComService.class.getName()));
        Robolectric.buildService(ValterexComService.class, intent).create().startCommand(0, 1);

        StandIn.await(() -> failure.get() != 0);
        // The server refuses the key with 401, and the flag stays false.
        assertEquals(401, failure.get());
        assertFalse(SdkSettings.getInstance(app).isValidApiKey());
        // Exactly one new authentication request for this start.
        assertEquals(before + 1, server.received("/v3/licenses/authenticate").size());
        JSONObject device = last(server.received("/v3/licenses/authenticate"));
        assertEquals("sdknet-device", device.getString("device_id"));
        assertEquals("android", device.getString("platform"));
    }

    @Test
    public void batteryAlarmAndStaminaStatusPostEvents() throws Exception {
        ParkingAlarmScheduler.scheduleBatteryStatus(app, 60);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The battery job runs from the Intent saved in the alarm that scheduleBatteryStatus just
        // scheduled.
        Intent battery = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(ValterexComService.class, battery).create().startCommand(0, 1);
        Intent stamina = new Intent(app, ValterexComService.class).setAction("mobi.valterex.sdk.ACTION_SONY_STAMINA_ACTIVE_STATUS");
        Robolectric.buildService(ValterexComService.class, stamina).create().startCommand(0, 1);
        // Waits until ServerCalls has logged two replies, one for each job.
        StandIn.await(() -> StandIn.replies() >= 2);

        JSONObject report = StandIn.posted("/v3/events", "event", "event", "battery_level");
        assertEquals("sdknet-device", report.getString("device_id"));
        assertTrue(report.has("battery_level_at_end"));
        // posted throws AssertionError when no stamina event was sent, so this line is itself the
        // check.
        StandIn.posted("/v3/events", "event", "event", "Sony-stamina-mode-detected-on");
    }

    @Test
    public void stmpRecordingIsPredictedCarOrNonCarByTheServer() throws Exception {
        SdkSettings settings = SdkSettings.getInstance(app);
        settings.putBooleanValue("server_transport_mode_prediction_enabled", true);
        // A recording length of 1, with the one-second idling below, lets the recording finish
        // within the await.
        settings.putIntValue(SdkSettings.RECORDING_LENGTH_KEY, 1);
        // The cell manager is only created, not started, and destroyed at the end.
        ServiceController<ValterexCellManager> cellManager = Robolectric.buildService(ValterexCellManager.class).create();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(accelerometer);

        settings.putBooleanValue(SdkSettings.ACCELERATION_ENABLED_KEY, true);
        // Mode starts as CAR; the server's prediction for the five x-axis readings is expected to
        // switch it to NON_CAR.
        TripTracker.getInstance().setActivityType(TransportMode.CAR);
        ValterexController.startTransportPrediction(app, ParkingEvents.ParkingEvent.VACATED);
        // Waits until the recording has registered a sensor listener, since events sent earlier
        // reach no one.
        StandIn.await(() -> !shadowOf(sensors).getListeners().isEmpty());
        for (float x : new float[]{-3, 2, -2, 3, 0}) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 0}).build());
        }
        int sent = server.received("/v3/transport_mode_predictions").size();
        // Each poll moves the main looper clock by one second, running the recording's timed steps
        // until the mode changes.
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return TripTracker.getInstance().getActivityType() == TransportMode.NON_CAR;
        });
        JSONObject request = last(server.received("/v3/transport_mode_predictions"))
                .getJSONObject("transport_mode_prediction_request");
        // Exactly one prediction request was sent for this recording.
        assertEquals(sent + 1, server.received("/v3/transport_mode_predictions").size());
        assertTrue(request.getJSONObject("sensor_time_series_features").has("acceleration_x"));
        assertTrue(request.getString("trip_uuid").endsWith("_sdknet-device"));

        // With acceleration off, the second prediction is expected to turn the mode back to CAR.
        settings.putBooleanValue(SdkSettings.ACCELERATION_ENABLED_KEY, false);
        ValterexController.startTransportPrediction(app, ParkingEvents.ParkingEvent.PARKED);
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return TripTracker.getInstance().getActivityType() == TransportMode.CAR;
        });
        // Both flags are set back because SdkSettings carries them into later tests.
        settings.putBooleanValue("server_transport_mode_prediction_enabled", false);
        cellManager.destroy();
    }
}
