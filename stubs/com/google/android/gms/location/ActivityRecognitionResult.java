// Stand-in for Play Services' ActivityRecognitionResult: the detected activities, carried in an Intent extra.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
    /** The Intent extra a result travels under; put one there with Intent.putExtra(String, Serializable). */
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> mActivities;
    private final long mTime;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time,
            long elapsedRealtimeMillis) {
        // elapsedRealtimeMillis is dropped, unlike the real result, which keeps it.
        mActivities = new ArrayList<>(probableActivities);
        mTime = time;
    }

    public static boolean hasResult(Intent intent) {
        return extractResult(intent) != null;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Object result = intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT);
        return result instanceof ActivityRecognitionResult ? (ActivityRecognitionResult) result : null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return mActivities;
    }

    /** The activity with the highest confidence (the first one on a tie). */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = null;
        for (DetectedActivity activity : mActivities) {
            if (best == null || activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }

    public long getTime() {
        return mTime;
    }
}
