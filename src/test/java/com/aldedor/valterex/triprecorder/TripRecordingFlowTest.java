/*
 * Follows a recorded trip through the app. The SDK's detection callbacks run on a worker thread;
 * the trip is then stored and logged to CSV, and the vehicle-type notification opens a chooser.
 * ValteRexService uploads the trip, and a later edit from the trip list updates the archive on the
 * server. The TripTracker singleton is filled with start and end data before the callbacks fire.
 * SdkSettings outlives each test, so @After switches both of its recording flags off. A second
 * test checks that the vehicle-type screen closes when it has no trip.
 */
package com.aldedor.valterex.triprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.view.View;

import com.aldedor.valterex.R;
import com.aldedor.valterex.ValteRexService;
import com.aldedor.valterex.notifications.NotificationStore;
import com.aldedor.valterex.triprecorder.views.TripRecorderSettingsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import mobi.valterex.sdk.SdkSettings;
import mobi.valterex.sdk.ValteRexCallbacks;
import server.StandIn;
import unnamed.CsvLogger;
import unnamed.TripTracker;

@RunWith(RobolectricTestRunner.class)
public class TripRecordingFlowTest {

    @After
    public void resetSdkSettings() {
        SdkSettings.getInstance(RuntimeEnvironment.getApplication()).setServerTripRecordingEnabled(false);
        SdkSettings.getInstance(RuntimeEnvironment.getApplication()).setTripRecordingEnabled(false);
    }

    private static Location location(double lat, double lng, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        return location;
    }

    /** The vehicle buttons (id = the type's ordinal) alternate between the two radio groups. */
    private static void choose(Activity screen, RecordedTrip.VEHICLE_TYPE type) {
        // findViewById on a group searches only that group's subtree, so a null from group 1 means
        // the button is in group 2.
        View button = screen.findViewById(R.id.rgrp_vehicle_type_1).findViewById(type.ordinal());
        (button != null ? button : screen.findViewById(R.id.rgrp_vehicle_type_2).findViewById(type.ordinal())).performClick();
    }

    @Test
    public void typeScreenWithoutATripCloses() {
        ActivityController<VehicleTypeActivity> screen = Robolectric.buildActivity(VehicleTypeActivity.class).setup();
        // Opened with no trip, the screen is already finishing once setup returns.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void recordedTripIsAnnouncedTypedUploadedAndUpdated() throws Exception {
        StandIn.server();
        final Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "trip-flow-device");
        // Storage permission is needed for the CSV log checked below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SdkSettings.getInstance(app).setServerTripRecordingEnabled(true);
        TripRecorderSettings.getInstance(app).setTripRecordingStatus(true);
        // Upload is limited to Wi-Fi, so a connected Wi-Fi network is registered to let the upload
        // go ahead.
        TripRecorderSettings.getInstance(app).setOnlyOnWifiUpload(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        TripTracker tracker = TripTracker.getInstance();
        ValteRexCallbacks.getInstance().reset();
        // The trip starts 20 × 60 × 1000 = 1,200,000 ms ago, and the end fix is stamped at start
        // plus that span.
        long start = System.currentTimeMillis() - 20 * 60 * 1000;
        // The tracker holds the trip data before the callbacks fire, so they read a stopped trip
        // with both fixes.
        tracker.setStopped(true);
        tracker.setStartTime(start);
        tracker.setStartLocation(location(48.1371, 11.5754, start));
        tracker.setEndLocation(location(48.1451, 11.5820, start + 20 * 60 * 1000));
        Thread detection = new Thread(() -> {   // the SDK reports from its service's worker thread
            ValteRexCallbacks.getInstance().onVacatedParking(app);
            ValteRexCallbacks.getInstance().onVehicleParked(app);
        });
        detection.start();
        // join ensures both callbacks have returned before their results are read.
        detection.join();

        final RecordedTrip trip = TripRecorderSettings.getInstance(app).getAllTripsData().get(0);
        assertEquals(start, trip.vacatedTimeStamp);
        assertEquals(11.5820, trip.parkedLong, 1e-9);
        // The duration is stored in seconds: 1,200,000 ms between the fixes gives 1200.
        assertEquals(20 * 60, trip.duration);
        String csv = new String(Files.readAllBytes(Paths.get(CsvLogger.DATA_DIR, CsvLogger.TRIP_FILE)));
        // A CSV row is keyed by start time and device id, for example "<start>_trip-flow-device,".
        assertTrue(csv.contains(start + "_trip-flow-device,"));

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationStore.NOTIFICATION_VEHICLE_INPUT);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's content intent opens the vehicle chooser.
        Activity chooser = TripRecorderSettingsTest.start(open).get();
        choose(chooser, RecordedTrip.VEHICLE_TYPE.CAR);
        // The chosen type is saved as soon as the button is clicked, before submit.
        assertEquals(RecordedTrip.VEHICLE_TYPE.CAR, TripRecorderSettings.getInstance(app).getAllTripsData().get(0).vehicle_type);
        chooser.findViewById(R.id.btn_submit).performClick();

        Intent upload;
        // Skips other started services until the upload intent appears. If none is queued, upload
        // becomes null and the test fails.
        do {
            upload = shadowOf(app).getNextStartedService();
        } while (!"com.aldedor.valterex.ACTION_UPLOAD_TRIP_DATA_ON_S3".equals(upload.getAction()));
        // Runs the service for the upload intent; the await then waits until the stored trip is
        // marked uploaded.
        Robolectric.buildIntentService(ValteRexService.class, upload).create().startCommand(0, 1);
        StandIn.await(() -> TripRecorderSettings.getInstance(app).getAllTripsData().get(0).isUploaded);
        String archive = TripRecorderUtils.getFileNameOfTrip(trip, app);
        String posted = StandIn.server().received("/v3/recorded_trips").stream()
                .filter(body -> body.contains("trip-flow-device")).findFirst().get();
        assertTrue(posted.contains("CAR") && !posted.contains(archive));   // an ordinary user's trip goes without its archive
        assertTrue(posted.contains(start + "_trip-flow-device\r\n--"));   // the last field, then the closing boundary

        // Opens the trip list through drawer item 0. populateItems builds the list's child views
        // so getChildAt(0) exists.
        ListView list = TripRecorderSettingsTest.openFromDrawer(0).get().findViewById(R.id.lv_recorded_trips);
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        ActivityController<? extends Activity> editor = TripRecorderSettingsTest.start(shadowOf(app).getNextStartedActivity());
        choose(editor.get(), RecordedTrip.VEHICLE_TYPE.BUS);
        // Pausing the editor is what makes the changed type go out. The await reads the archive
        // back from the server until it shows BUS.
        editor.pause();
        final URL stored = new URL(StandIn.server().url() + "v3/recorded_trips/" + archive);
        StandIn.await(() -> new String(stored.openStream().readAllBytes()).contains("\"mode_of_transport\":\"BUS\""));
    }
}
