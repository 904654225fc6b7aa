/*
 * Checks conditions that allow or stop detection and small rules of the trip tracker, parking
 * history, transport-mode parsing and CSV event logging, each by calling the class directly
 * instead of through a full detection flow. SdkSettings and the session tracker are reached as
 * singletons, so @After turns the key, auto detection and recording flags off, the three detection
 * kinds back on, and stops the session tracker.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import mobi.valterex.sdk.SdkSettings;
import mobi.valterex.sdk.ValteRexCallbacks;
import mobi.valterex.sdk.app.triprecorder.TripRecorder;
import mobi.valterex.sdk.detection.recievers.UsagePatternReceiver;
import mobi.valterex.sdk.detection.services.ValterexCellManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectionGatesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkSettings settings = SdkSettings.getInstance(app);

    @After
    public void restoreSettings() {
        settings.setValidApiKey(false);
        settings.setAutoDetectionEnabled(false);
        settings.setVacatedDetectionEnabled(true);
        settings.setSearchDetectionEnabled(true);
        settings.setParkedDetectionEnabled(true);
        settings.setServerTripRecordingEnabled(false);
        settings.setTripRecordingEnabled(false);
        ValteRexCallbacks.getInstance().getSessionTracker().stop(app, 0, null);
    }

    @Test
    public void trackerServiceStopsItselfWithoutAValidKeyOrWhenTheServerBlocksDetection() {
        ValterexCellManager cellManager = Robolectric.setupService(ValterexCellManager.class);
        settings.setAutoDetectionEnabled(true);
        assertEquals(Service.START_NOT_STICKY, cellManager.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(cellManager).isStoppedBySelf());

        settings.setValidApiKey(true);
        assertEquals(Service.START_STICKY, cellManager.onStartCommand(null, 0, 2));
        settings.setVacatedDetectionEnabled(false);
        settings.setSearchDetectionEnabled(false);
        settings.setParkedDetectionEnabled(false);
        assertEquals(Service.START_NOT_STICKY, cellManager.onStartCommand(null, 0, 3));
    }

    @Test
    public void batteryChecksOfEveryStartEndAtDestroy() {
        settings.setValidApiKey(true);
        settings.setAutoDetectionEnabled(true);
        settings.setServerTripRecordingEnabled(true);
        Robolectric.buildService(ValterexCellManager.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void restartedTrackerIsNoLongerStopped() {
        TripTracker tracker = TripTracker.getInstance();
        tracker.stopTracking();
        tracker.restartTracking();
        assertFalse(tracker.isStopped());
    }

    @Test
    public void anUnknownModeIsUndetermined() {
        // Matching ignores case, and an input matching no mode gives UNDETERMINED.
        assertEquals(TransportMode.CAR, TransportMode.parseIgnoreCase("Car"));
        assertEquals(TransportMode.UNDETERMINED, TransportMode.parseIgnoreCase(""));
    }

    @Test
    public void tripStartsAtTheNearestOfTheNewestParkings() {
        ParkingHistory history = ParkingHistory.getInstance(app);
        for (int i = 0; i < 4; i++) history.add(new LocationFix(40.0 + i, 2.0, i));
        history.add(new LocationFix(45.0001, 2.0001, 4));
        TripTracker.getInstance().setStartLocation(new LocationFix(45.0005, 2.0005, 5).toLocation());
        assertEquals(45.0001, ParkingHistory.getNearestLocation(app).getLatitude(), 0);
    }

    @Test
    public void dockEventRowKeepsTheDockStateInItsOwnColumn() throws Exception {
        settings.setServerTripRecordingEnabled(true);
        settings.setTripRecordingEnabled(true);
        ValteRexCallbacks.getInstance().getSessionTracker().start(app, 0);
        TripRecorder.getInstance().setPause(false);
        Intent dock = new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR);
        // The dock state is sent as a sticky broadcast before the receiver runs.
        app.sendStickyBroadcast(dock);
        File events = new File(CsvLogger.DATA_DIR, CsvLogger.DEVICE_EVENTS_FILE);
        events.delete();

        new UsagePatternReceiver().onReceive(app, dock);

        List<String> lines = Files.readAllLines(events.toPath());
        // Header and row must both have three fields; a comma inside the extra would split it and
        // fail the count.
        assertEquals(3, lines.get(0).split(",").length);
        String[] row = lines.get(1).split(",");
        assertEquals(3, row.length);
        assertEquals(Intent.ACTION_DOCK_EVENT, row[1]);
        assertEquals("EXTRA_DOCK_STATE=" + Intent.EXTRA_DOCK_STATE_CAR, row[2]);
    }
}
