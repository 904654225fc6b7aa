/*
 * Runs the splash screen as the launcher would, with the wizard marked done and the test server
 * up. It expects an update check that posts the update-available notification with exactly two
 * actions, and a hand-off to Home. Home is then built from the intent the splash started, so that
 * launch is exercised too.
 */
package com.aldedor.valterex.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.aldedor.valterex.common.AccountUtils;
import com.aldedor.valterex.homeUi.HomeActivity;
import com.aldedor.valterex.notifications.NotificationStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import server.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SplashUpdateCheckTest {

    @Test
    public void splashChecksForUpdateAndOpensHome() throws Exception {
        StandIn.server();
        Application app = RuntimeEnvironment.getApplication();
        AccountUtils.wizardDone(app);
        // This is the same intent the launcher uses, so the splash runs its normal launch path.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity splash = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        // Two seconds of main-looper time run the splash's delayed work, including the hand-off to
        // Home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification appears only after the update reply arrives off the main thread, hence
        // the await.
        StandIn.await(() -> notifications.getNotification(NotificationStore.NOTIFICATION_UPDATE_AVAILABLE) != null);

        Notification update = notifications.getNotification(NotificationStore.NOTIFICATION_UPDATE_AVAILABLE);
        // The order matters: DISMISS sits at index 0 and REMIND_LATER at index 1.
        assertEquals(2, update.actions.length);
        assertEquals("DISMISS", shadowOf(update.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("REMIND_LATER", shadowOf(update.actions[1].actionIntent).getSavedIntent().getAction());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Builds Home from exactly the intent the splash passed, which must set up without
        // failing.
        Robolectric.buildActivity(HomeActivity.class, next).setup();
    }
}
