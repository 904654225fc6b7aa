// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers whose hits go nowhere.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Does nothing here, unlike the real one, which reports activity screens.
     */
    public void enableAutoActivityReports(Application application) {
    }
}
