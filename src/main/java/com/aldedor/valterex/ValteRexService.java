/*
 * Handles the app's background intents one at a time on IntentService's worker thread, choosing
 * the work by the intent's action and ignoring unknown actions. The update notification's buttons
 * read and write the preferences AppUpdateJob fills. A trip upload sets static flags and posts a
 * TripSubmissionEvent before and after the network call, so screens can show its progress.
 */
package com.aldedor.valterex;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.aldedor.valterex.events.TripSubmissionEvent;
import com.aldedor.valterex.notifications.NotificationStore;
import com.aldedor.valterex.setting.UpdateSettings;
import com.aldedor.valterex.triprecorder.MultipartUtility;
import com.aldedor.valterex.triprecorder.RecordedTrip;
import com.aldedor.valterex.triprecorder.TripRecorderSettings;
import com.aldedor.valterex.triprecorder.TripRecorderUtils;

import de.greenrobot.event.EventBus;

/**
 * Runs the app's background work one intent at a time: the update notification's buttons, the
 * opt-in reminder alarm and trip uploads.
 */
public class ValteRexService extends IntentService {

    /**
     * Static state read elsewhere: true only while submitTrip runs, with tripPreferencesId naming
     * the trip being sent.
     */
    public static boolean isTripSubmissionInProgress;
    public static int tripPreferencesId;

    public ValteRexService() {
        super("ValteRexService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // The constant comes first, so a null action simply matches none of the branches.
        if ("DISMISS".equals(action)) {
            // The offered version is not shown again; "remind later" leaves it for the next check.
            SharedPreferences prefs = getSharedPreferences("PREF_APP_UPDATE", Context.MODE_PRIVATE);
            // OFFERED_VERSION was saved by AppUpdateJob when it showed the notification;
            // AppUpdateJob skips a version equal to DISMISSED_VERSION.
            prefs.edit().putString("DISMISSED_VERSION", prefs.getString("OFFERED_VERSION", null)).apply();
            removeUpdateNotification();
        } else if ("REMIND_LATER".equals(action)) {
            removeUpdateNotification();
        } else if ("com.aldedor.valterex.ACTION_OPT_IN_OUT".equals(action)) {
            UpdateSettings settings = new UpdateSettings(this);
            settings.setShowOptInAlert(true);
            NotificationStore.optInOutNotification(this, settings.isIncentivizedUser());
        } else if ("com.aldedor.valterex.ACTION_UPLOAD_TRIP_DATA_ON_S3".equals(action)) {
            submitTrip((RecordedTrip) intent.getSerializableExtra("com.aldedor.valterex.EXTRA_RECORDED_TRIP"));
        }
    }

    private void removeUpdateNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NotificationStore.NOTIFICATION_UPDATE_AVAILABLE);
    }

    private void submitTrip(RecordedTrip trip) {
        isTripSubmissionInProgress = true;
        tripPreferencesId = trip.preferencesId;
        // Posted again at the end with the same id; listeners tell start from end by
        // isTripSubmissionInProgress.
        EventBus.getDefault().post(new TripSubmissionEvent(trip.preferencesId));

        // Only a successful upload marks the trip uploaded and deletes its archive; after a
        // failure both stay, so the trip can be sent again.
        if (MultipartUtility.submitTripDataCall(this, trip)) {
            TripRecorderSettings tripRecorderSettings = TripRecorderSettings.getInstance(this);
            tripRecorderSettings.markTripUploaded(trip.preferencesId);
            // The 20th uploaded trip earns an incentivized user the voucher: the reward form opens.
            if (new UpdateSettings(this).isIncentivizedUser() && tripRecorderSettings.getUploadedTripsCount() == 20) {
                tripRecorderSettings.setFillRewardForm(true);
                NotificationStore.rewardFormNotification(this);
            }
            if (trip.zipFilePath != null) {
                TripRecorderUtils.deleteFileFromDir(trip.zipFilePath);
            }
        }

        // Reset whether the upload succeeded or failed.
        isTripSubmissionInProgress = false;
        EventBus.getDefault().post(new TripSubmissionEvent(trip.preferencesId));
    }
}
