/*
 * Checks the trip-recorder opt-in dialog that Home shows when the stored opt-in flag is set.
 * Showing the dialog clears the flag. Each button closes it, sets the SDK's trip-recording switch
 * and opens a screen. answerOptIn sets the flag, builds Home, clicks the given view id and returns
 * the class name of the next activity started. Both calls in the test share one application, so
 * the second answer runs on the settings the first one left.
 */
package com.aldedor.valterex.homeUi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;

import com.aldedor.valterex.R;
import com.aldedor.valterex.WebViewActivity;
import com.aldedor.valterex.setting.UpdateSettings;
import com.aldedor.valterex.triprecorder.views.TripRecorderSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import mobi.valterex.sdk.SdkSettings;

@RunWith(RobolectricTestRunner.class)
public class TripRecorderOptInDialogTest {

    /** Opens Home with the opt-in due, taps the dialog's view and returns the screen Home opens. */
    private static String answerOptIn(int button) {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is written before Home is built, because the dialog depends on it.
        new UpdateSettings(app).setShowOptInAlert(true);
        Robolectric.buildActivity(HomeActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The flag is already false while the dialog shows, so the alert is not due again.
        assertFalse(new UpdateSettings(app).showOptInAlert());
        shadowOf(dialog).getView().findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        // Started activities are read from the application's shadow, not from the activity's.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startTurnsRecordingOnAndNotNowTurnsItOffAndOpensSettings() {
        SdkSettings sdk = SdkSettings.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(WebViewActivity.class.getName(), answerOptIn(R.id.bt_start));
        assertTrue(sdk.isTripRecordingEnabled());
        // Answering Not now after Start turns recording back off.
        assertEquals(TripRecorderSettingsActivity.class.getName(), answerOptIn(R.id.tv_not_now));
        assertFalse(sdk.isTripRecordingEnabled());
    }
}
