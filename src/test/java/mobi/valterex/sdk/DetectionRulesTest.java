package mobi.valterex.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Queue;

import mobi.valterex.sdk.TripClassifier.TripValidity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        TripTracker tracker = TripTracker.getInstance();
        tracker.setActivityType(TransportMode.UNDETERMINED);
        tracker.setStartLocation(location(48.6001, 2.1001));
        tracker.setEndLocation(location(48.6101, 2.1101));
        tracker.setStartTime(0);
        tracker.setEndTime(6 * 60 * 1000);
        assertEquals("without prediction any mode counts", TripValidity.VALID_TRIP, classify(tracker));
        tracker.setEndTime(4 * 60 * 1000);
        assertEquals(TripValidity.LESS_TIME_TRAVELLED, classify(tracker));
        tracker.setEndLocation(location(48.6002, 2.1002));
        assertEquals(TripValidity.LESS_DISTANCE_COVERED, classify(tracker));
        SdkSettings.getInstance(app).putBooleanValue(SdkSettings.PREDICTION_ENABLED_KEY, true);
        tracker.setActivityType(TransportMode.NON_CAR);
        assertEquals(TripValidity.STMP_PRE_POST_VACATED_MODE, classify(tracker));
    }

    @Test
    public void weekendFixesCountNeitherAsHomeNorWork() throws Exception {
        Queue<LocationFix> history = new LinkedList<>();
        for (int day : new int[]{7, 7, 7}) history.add(morningFix(48.5001, day));
        for (int day : new int[]{8, 9, 8}) history.add(morningFix(48.4001, day));
        ArrayList<Cluster> clusters = ClusterBuilder.buildClusters(history);
        Field type = Cluster.class.getDeclaredField("type");
        type.setAccessible(true);
        assertEquals("Friday", Cluster.ClusterType.HOME, type.get(clusters.get(0)));
        assertEquals("Saturday and Sunday", Cluster.ClusterType.OTHER, type.get(clusters.get(1)));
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
