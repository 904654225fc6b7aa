/*
 * Tests SDK detection rules in four areas. TripClassifier's verdicts are checked on a trip held in
 * the TripTracker singleton, with prediction off and then on; the @After method turns prediction
 * off again because it is stored in SdkSettings. ClusterBuilder's HOME and OTHER labels are read
 * through reflection on Cluster's declared type field, and clustering must not alter the input
 * queue. DeviceUsageMonitor's figures are found in AnalysisStats by looking up each column name in
 * the delimited header and reading the same index in the row.
 */
package mobi.valterex.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import mobi.valterex.sdk.TripClassifier.TripValidity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import unnamed.LocationFix;
import unnamed.TransportMode;
import unnamed.TripTracker;

@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void predictionOff() {
        SdkSettings.getInstance(app).putBooleanValue(SdkSettings.PREDICTION_ENABLED_KEY, false);
    }

    @Test
    public void classifyRejectsShortTripsAndTripsInAModeNotAllowed() {
        // The tracker is a shared singleton, so every field that classify reads is set explicitly
        // here.
        TripTracker tracker = TripTracker.getInstance();
        tracker.setActivityType(TransportMode.UNDETERMINED);
        tracker.setStartLocation(location(48.6001, 2.1001));
        tracker.setEndLocation(location(48.6101, 2.1101));
        tracker.setStartTime(0);
        // A 6-minute trip between points 0.01 degrees apart on each axis is valid. At 4 minutes it
        // becomes LESS_TIME_TRAVELLED. Moving the end to 0.0001 degrees from the start then gives
        // LESS_DISTANCE_COVERED, so the distance verdict wins when both time and distance fall
        // short.
        tracker.setEndTime(6 * 60 * 1000);
        assertEquals("without prediction any mode counts", TripValidity.VALID_TRIP, classify(tracker));
        tracker.setEndTime(4 * 60 * 1000);
        assertEquals(TripValidity.LESS_TIME_TRAVELLED, classify(tracker));
        tracker.setEndLocation(location(48.6002, 2.1002));
        assertEquals(TripValidity.LESS_DISTANCE_COVERED, classify(tracker));
        // With prediction on, a NON_CAR mode on the same short trip is expected to yield the mode
        // verdict even though time and distance also fail.
        SdkSettings.getInstance(app).putBooleanValue(SdkSettings.PREDICTION_ENABLED_KEY, true);
        tracker.setActivityType(TransportMode.NON_CAR);
        assertEquals(TripValidity.STMP_PRE_POST_VACATED_MODE, classify(tracker));
    }

    @Test
    public void weekendFixesCountNeitherAsHomeNorWork() throws Exception {
        Queue<LocationFix> history = new LinkedList<>();
        // Three fixes on Friday at one latitude and three on the weekend at another form two
        // clusters. The first is expected to be HOME and the weekend one OTHER.
        for (int day : new int[]{7, 7, 7}) history.add(morningFix(48.5001, day));
        for (int day : new int[]{8, 9, 8}) history.add(morningFix(48.4001, day));
        ArrayList<Cluster> clusters = ClusterBuilder.buildClusters(history);
        Field type = Cluster.class.getDeclaredField("type");
        type.setAccessible(true);
        assertEquals("Friday", Cluster.ClusterType.HOME, type.get(clusters.get(0)));
        assertEquals("Saturday and Sunday", Cluster.ClusterType.OTHER, type.get(clusters.get(1)));
    }

    @Test
    public void clusteringLeavesTheFixesWhereTheyWere() {
        Queue<LocationFix> history = new LinkedList<>();
        for (double latitude : new double[]{48.5001, 48.5011, 48.5021}) history.add(morningFix(latitude, 10));
        // The queue itself is passed in, and its head must still hold the first latitude
        // afterwards.
        ClusterBuilder.buildClusters(history);
        assertEquals(48.5001, history.peek().getLatitude(), 0);
    }

    @Test
    public void usageFiguresLandUnderTheirOwnLabels() {
        DeviceUsageMonitor monitor = new DeviceUsageMonitor();
        monitor.start(app, 0);
        // Presence runs from the unlock at 1000 ms to screen off at 3000 ms, so 2000 ms is
        // reported as 2. The dock event counts once, and the three configuration changes are
        // reported under orientation.
        monitor.handleIntent(app, new Intent(Intent.ACTION_USER_PRESENT), 1000);
        monitor.handleIntent(app, new Intent(Intent.ACTION_SCREEN_OFF), 3000);
        monitor.handleIntent(app, new Intent(Intent.ACTION_SCREEN_ON), 4000); // not unlocked
        monitor.handleIntent(app, new Intent(Intent.ACTION_DOCK_EVENT), 5000);
        for (int i = 0; i < 3; i++) monitor.handleIntent(app, new Intent(Intent.ACTION_CONFIGURATION_CHANGED), 6000);
        // Traffic is set in bytes and reported in megabytes: 7,000,000 total becomes 7, and
        // 5,000,000 mobile becomes 5.
        ShadowTrafficStats.setTotalRxBytes(7_000_000);
        ShadowTrafficStats.setMobileRxBytes(5_000_000);
        AnalysisStats stats = new AnalysisStats();
        monitor.stop(app, 10000, stats);

        // Header and row use the same delimiter, so a label's index in the header locates its
        // value in the row.
        List<String> header = Arrays.asList(AnalysisStats.keyNames(",").split(","));
        String[] row = stats.toDelimitedString(",").split(",");
        assertEquals("screen on from unlock to screen off", "2", row[header.indexOf("user_presence_time")]);
        assertEquals("1", row[header.indexOf("dock_changes_count")]);
        assertEquals("7", row[header.indexOf("internet_usage_mb")]);
        assertEquals("5", row[header.indexOf("mobile_internet_usage")]);
        assertEquals("3", row[header.indexOf("config_changes_count_orientation")]);
    }

    private TripValidity classify(TripTracker tracker) {
        return TripClassifier.classify(app, tracker, ValteRexCallbacks.getInstance(), false);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** 9:00 on the given day of June 2024 (the 7th is a Friday). */
    private static LocationFix morningFix(double latitude, int dayOfJune) {
        return new LocationFix(latitude, 2.0001, new GregorianCalendar(2024, Calendar.JUNE, dayOfJune, 9, 0).getTimeInMillis());
    }
}
