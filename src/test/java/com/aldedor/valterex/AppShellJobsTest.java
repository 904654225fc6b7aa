/*
 * Robolectric tests for the app's background work: the opt-in alarm, the update-available
 * notification and its buttons, migration when upgrading, activity counting across a rotation, and
 * the update check against the test server. The tests read what the app posted or scheduled
 * through the shadow alarm and notification managers. Firing an alarm or a notification action
 * only queues a service intent. deliverStartedServices must run after that step, before any
 * assertion on the service's effects.
 */
package com.aldedor.valterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.aldedor.valterex.common.BaseActionBarActivity;
import com.aldedor.valterex.common.Utils.GaUtils;
import com.aldedor.valterex.jobs.AppUpdateJob;
import com.aldedor.valterex.login.LoginActivity;
import com.aldedor.valterex.notifications.NotificationStore;
import com.aldedor.valterex.setting.UpdateSettings;
import com.aldedor.valterex.triprecorder.views.ProgressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import server.StandIn;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppShellJobsTest {
    /**
     * JUnit 4 builds a new instance for each test, so these initialisers fetch the shadows again
     * for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Hands each service intent the app started to its IntentService, as Android would. */
    private void deliverStartedServices() {
        Intent intent;
        // Drains the started-service queue until getNextStartedService returns null. A service
        // started while an intent is being handled is queued too, so the same loop picks it up.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only ValteRexService intents are run. handleIntent calls onHandleIntent
            // synchronously, so its effects are visible when this method returns. Intents for
            // other services are taken off the queue and dropped.
            if (intent.getComponent().getClassName().equals(ValteRexService.class.getName())) {
                Robolectric.buildIntentService(ValteRexService.class, intent).create().handleIntent();
            }
        }
    }

    /**
     * Keeps the scheduled alarms whose PendingIntent carries the opt-in/out action. Returns a new
     * list, which is empty when there are none.
     */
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
        // The test schedules nothing itself, so exactly one opt-in alarm must already exist once
        // the application is created.
        assertEquals(1, optInAlarms().size());
        ShadowAlarmManager.ScheduledAlarm optIn = optInAlarms().get(0);
        // The trigger must be more than 23 × 3600 × 1000 = 82,800,000 ms after now.
        assertTrue(optIn.triggerAtTime > System.currentTimeMillis() + 23 * 3600 * 1000L);
        UpdateSettings settings = new UpdateSettings(app);
        assertFalse(settings.showOptInAlert());

        // Firing the alarm only queues its service intent, so the stored flag stays false until
        // deliverStartedServices runs it.
        alarms.fireAlarm(optIn);
        deliverStartedServices();

        assertTrue(settings.showOptInAlert());
        Notification notification = notifications.getNotification(NotificationStore.OPT_IN_OUT);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        // Masking keeps only these three flags, so any other flags on the intent do not affect the
        // comparison.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, open.getFlags() & flags);
    }

    @Test
    public void updateNotificationButtonsRemoveIt() throws Exception {
        // Covers both action buttons, index 0 and then index 1. Each pass posts the notification
        // again because the previous press removed it.
        for (int button = 0; button < 2; button++) {
            NotificationStore.updateAvailable(app, "Update", "Version 9", null);
            Notification update = notifications.getNotification(NotificationStore.NOTIFICATION_UPDATE_AVAILABLE);
            // send() only queues the service intent, and the service removes the notification.
            // That is why deliverStartedServices runs before the null check.
            update.actions[button].actionIntent.send();
            deliverStartedServices();
            assertNull(notifications.getNotification(NotificationStore.NOTIFICATION_UPDATE_AVAILABLE));
        }
    }

    @Test
    public void upgradeMigratesWithoutNewOptInAlarm() {
        // A stored version code of 8 and a saved login token make this look like data from an
        // earlier install.
        app.getSharedPreferences("PREF_UPGRADE", Context.MODE_PRIVATE).edit().putInt("VERSION_CODE", 8).apply();
        app.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().putString("token", "old").apply();
        UpdateSettings settings = new UpdateSettings(app);
        // Before onUpdate runs, the user still counts as new despite the old version code.
        assertTrue(settings.isNewUser());

        settings.onUpdate();

        assertFalse(settings.isNewUser());
        assertTrue(app.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(22, settings.getFirstInstallVersion());
        // The count stays at one: migrating must not schedule a second opt-in alarm beside the one
        // from startup.
        assertEquals(1, optInAlarms().size());
    }

    @Test
    public void rotationIsNoCloseAndLaunchAndANullEventValueIsSent() {
        // The counter is static, so it is zeroed here and counts only this test's screens.
        BaseActionBarActivity.mActivityCount = 0;
        ActivityController<ProgressActivity> screen = Robolectric.buildActivity(ProgressActivity.class).setup();
        // A marker value of 1 is set just before recreate. If it is unchanged afterwards, the
        // rotation was not treated as a fresh launch.
        ValteRexApp.mAppStartTimeStamp = 1;
        screen.recreate();
        // One screen is still counted after recreate: destroying the old instance and creating the
        // new one cancel out.
        assertEquals(1, BaseActionBarActivity.mActivityCount);
        assertEquals(1, ValteRexApp.mAppStartTimeStamp);
        screen.pause().stop().destroy();

        // Sending an event with a null value must not throw; this test has no assertion after it.
        GaUtils.sendEvent(app, "Generic", "App", "App Closed", (Long) null);
    }

    @Test
    public void noUpdateNotificationWhenAppIsCurrent() throws Exception {
        StandInServer server = StandIn.server();
        // ANDROID_ID is what the request carries as user_id, which the await below matches.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "current-device");
        // Version name 2.3 is set on the package info the app reads. With that version the test
        // expects no update notification.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3";
        AppUpdateJob.start(app);

        // Waits until the test server has received the app_updates request for this device.
        StandIn.await(() -> server.received("/apiserver/index.php/valterex/api/app_updates").toString().contains("user_id=current-device"));
        // About 25 × 20 ms = 500 ms of idling lets the reply reach the main thread. An await
        // cannot wait for a notification that must never appear.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(notifications.getNotification(NotificationStore.NOTIFICATION_UPDATE_AVAILABLE));
    }
}
