package com.aldedor.valterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.aldedor.valterex.autoDetection.ParkingSDKService;
import com.aldedor.valterex.events.TripSubmissionEvent;
import com.aldedor.valterex.jobs.AppUpdateJob;
import com.aldedor.valterex.login.LoginActivity;
import com.aldedor.valterex.notifications.NotificationStore;
import com.aldedor.valterex.setting.UpdateSettings;
import com.aldedor.valterex.triprecorder.RecordedTrip;
import com.aldedor.valterex.triprecorder.TripRecorderSettings;
import com.aldedor.valterex.triprecorder.TripRecorderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import mobi.valterex.sdk.Valterex;
import server.StandIn;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppShellJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final List<TripSubmissionEvent> submissions = new ArrayList<>();

    public void onEvent(TripSubmissionEvent event) {
        submissions.add(event);
    }

    /** Hands each service intent the app started to its IntentService, as Android would. */
    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ValteRexService.class.getName())) {
                Robolectric.buildIntentService(ValteRexService.class, intent).create().handleIntent();
            } else if (intent.getComponent().getClassName().equals(ParkingSDKService.class.getName())) {
                Robolectric.buildService(ParkingSDKService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private List<ShadowAlarmManager.ScheduledAlarm> optInAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> optIn = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.aldedor.valterex.ACTION_OPT_IN_OUT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                optIn.add(alarm);
            }
        }
        return optIn;
    }

    @Test
    public void optInAlarmShowsOptInNotification() {
        assertEquals(1, optInAlarms().size());
        ShadowAlarmManager.ScheduledAlarm optIn = optInAlarms().get(0);
        assertTrue(optIn.triggerAtTime > System.currentTimeMillis() + 23 * 3600 * 1000L);
        UpdateSettings settings = new UpdateSettings(app);
        assertFalse(settings.showOptInAlert());

        alarms.fireAlarm(optIn);
        deliverStartedServices();

        assertTrue(settings.showOptInAlert());
        Notification notification = notifications.getNotification(NotificationStore.OPT_IN_OUT);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, open.getFlags() & flags);
    }

    @Test
    public void updateNotificationButtonsRemoveIt() throws Exception {
        for (int button = 0; button < 2; button++) {
            NotificationStore.updateAvailable(app, "Update", "Version 9", null);
            Notification update = notifications.getNotification(NotificationStore.NOTIFICATION_UPDATE_AVAILABLE);
            update.actions[button].actionIntent.send();
            deliverStartedServices();
            assertNull(notifications.getNotification(NotificationStore.NOTIFICATION_UPDATE_AVAILABLE));
        }
    }

    @Test
    public void tripUploadReachesServerAndPostsEvent() throws Exception {
        StandIn.server();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "trip-device");
        RecordedTrip trip = new RecordedTrip();
        trip.vacatedTimeStamp = 1500000111000L;
        trip.parkedTimeStamp = 1500000999000L;
        trip.isSTMPOnly = true;
        trip.vehicle_type = RecordedTrip.VEHICLE_TYPE.BUS;
        int id = TripRecorderSettings.getInstance(app).addNewTrip(trip);
        EventBus.getDefault().register(this);
        try {
            TripRecorderUtils.submitAnyPendingTrip(app);
            deliverStartedServices();
        } finally {
            EventBus.getDefault().unregister(this);
        }

        List<String> uploads = StandIn.server().received("/v3/recorded_trips");
        assertTrue(uploads.stream().anyMatch(body -> body.contains("1500000111000_trip-device")));
        assertTrue(TripRecorderSettings.getInstance(app).getAllTripsData().get(0).isUploaded);
        assertTrue(submissions.stream().anyMatch(event -> event.getTripPrefsId() == id));
    }

    @Test
    public void lookingForParkingNotifiesSpotNearby() throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(StandIn.server().url() + "v3/parkings/vacated").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        post.getOutputStream().write("{\"parking\":{\"parking_latitude\":47.0501,\"parking_longitude\":8.3093}}".getBytes());
        assertEquals(200, post.getResponseCode());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "search-device");
        Location user = new Location(LocationManager.GPS_PROVIDER);
        user.setLatitude(47.0510);
        user.setLongitude(8.3093);
        Valterex.getInstance(app).getListener().lookingForParking(user);
        deliverStartedServices();

        StandIn.await(() -> notifications.getNotification(NotificationStore.LOOKING_FOR_PARKING) != null);
    }

    @Test
    public void upgradeMigratesWithoutNewOptInAlarm() {
        app.getSharedPreferences("PREF_UPGRADE", Context.MODE_PRIVATE).edit().putInt("VERSION_CODE", 8).apply();
        app.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().putString("token", "old").apply();
        UpdateSettings settings = new UpdateSettings(app);
        assertTrue(settings.isNewUser());

        settings.onUpdate();

        assertFalse(settings.isNewUser());
        assertTrue(app.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(22, settings.getFirstInstallVersion());
        assertEquals(1, optInAlarms().size());
    }

    @Test
    public void noUpdateNotificationWhenAppIsCurrent() throws Exception {
        StandInServer server = StandIn.server();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "current-device");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3";
        AppUpdateJob.start(app);

        StandIn.await(() -> server.received("/apiserver/index.php/valterex/api/app_updates").toString().contains("user_id=current-device"));
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(notifications.getNotification(NotificationStore.NOTIFICATION_UPDATE_AVAILABLE));
    }
}
