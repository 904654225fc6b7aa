/*
 * Robolectric tests of the trip recorder settings screen, plus two static helpers that the other
 * view tests use to open drawer screens the way HomeActivity does. openFromDrawer sets up
 * HomeActivity, selects a drawer item and passes the recorded intent to start, which builds and
 * sets up the activity named in it. The tests check that the recording switch and the battery
 * dialog write through to SdkSettings and ValterexController. They also check that a crowd worker
 * must grant storage permission before recording turns on.
 */
package com.aldedor.valterex.triprecorder.views;

import server.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.aldedor.valterex.R;
import com.aldedor.valterex.homeUi.HomeActivity;
import com.aldedor.valterex.setting.UpdateSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


import mobi.valterex.sdk.SdkSettings;
import mobi.valterex.sdk.ValterexController;
import unnamed.DateFormatter;

@RunWith(RobolectricTestRunner.class)
public class TripRecorderSettingsTest {

    /** Opens the screen of a drawer item (0: progress, 1: recorder settings) as Home starts it. */
    public static ActivityController<? extends Activity> openFromDrawer(int item) {
        // setup() runs the activity through create, start and resume, so the drawer can handle a
        // selection.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onDrawerItemSelected(null, item);
        // The shadow records the intent instead of launching it, so the next started activity is
        // the one the drawer item asked for.
        return start(shadowOf(home).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            // Reflection on the intent's component lets any screen be built without naming its
            // class. A missing class becomes an AssertionError, so the test fails instead of
            // erroring.
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * These settings persist in the application between tests, so recording is turned off and the
     * battery pause threshold set back to 0.
     */
    @After
    public void resetSdkSettings() {
        SdkSettings sdk = SdkSettings.getInstance(RuntimeEnvironment.getApplication());
        sdk.setServerTripRecordingEnabled(false);
        sdk.setTripRecordingEnabled(false);
        sdk.setPauseTripOnMinBattery(0);
    }

    @Test
    public void switchesRecordingAndBatteryLevelForTheSdk() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Only server-side recording is enabled before the screen opens, and the box is expected
        // to start unchecked.
        SdkSettings.getInstance(app).setServerTripRecordingEnabled(true);
        Activity settings = openFromDrawer(1).get();
        CheckBox box = settings.findViewById(R.id.cb_training);
        TextView label = settings.findViewById(R.id.tv_switch_training);
        assertFalse(box.isChecked());

        // Clicking the surrounding layout toggles the box. Each click flips both the SDK recording
        // flag and the label text.
        settings.findViewById(R.id.lin_training_switch).performClick();
        assertTrue(box.isChecked());
        assertTrue(ValterexController.isTripRecordingEnabled(app));
        assertEquals(app.getString(R.string.SETTING_TRAINING_ON), label.getText().toString());
        settings.findViewById(R.id.lin_training_switch).performClick();
        assertFalse(ValterexController.isTripRecordingEnabled(app));
        assertEquals(app.getString(R.string.SETTING_TRAINING_OFF), label.getText().toString());

        settings.findViewById(R.id.tv_battery_remaning_title).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picking item index 2 in the battery dialog is expected to store a 20 percent pause
        // threshold.
        shadowOf(dialog).clickOnItem(2);
        assertEquals(20f, SdkSettings.getInstance(app).getPauseTripOnMinBattery(), 0);
        // A sticky battery broadcast of level 15 out of scale 100 is 15 percent, below the 20
        // threshold, so isBatteryOk must report false.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertFalse(DateFormatter.isBatteryOk(app));
        // A freshly opened screen must show the stored threshold in its summary.
        TextView summary = openFromDrawer(1).get().findViewById(R.id.tv_battery_remaning_title);
        assertTrue(summary.getText().toString().contains("20"));
    }

    @Test
    public void crowdWorkerIsAskedForStorageBeforeRecording() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        SdkSettings.getInstance(app).setServerTripRecordingEnabled(true);
        SdkSettings.getInstance(app).setTripRecordingEnabled(false);
        // As a crowd worker, the first click must leave recording off and request storage
        // permission instead.
        new UpdateSettings(app).setCrowdWorker(true);
        Activity settings = openFromDrawer(1).get();
        CheckBox box = settings.findViewById(R.id.cb_training);

        box.performClick();
        assertFalse(box.isChecked());
        assertFalse(ValterexController.isTripRecordingEnabled(app));
        // Robolectric records the permission request as an activity started for result, and its
        // intent carries the requested permission names.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The permission is granted on the application and a granted result delivered back. Only
        // then must both the box and the SDK flag turn on.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(box.isChecked());
        assertTrue(ValterexController.isTripRecordingEnabled(app));
    }
}
