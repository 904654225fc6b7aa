// Stand-in for Play Services' ActivityRecognitionApi: keeps the PendingIntent that results go to.
// A test or a try delivers a result by sending getPendingIntent() with an Intent holding an
// ActivityRecognitionResult under ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {
    private PendingIntent mPendingIntent;

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
            PendingIntent callbackIntent) {
        // The interval is ignored, and no results come by themselves.
        mPendingIntent = callbackIntent;
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (callbackIntent.equals(mPendingIntent)) {
            mPendingIntent = null;
        }
    }

    /** The intent results are sent to, or null when no updates are requested. */
    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }
}
