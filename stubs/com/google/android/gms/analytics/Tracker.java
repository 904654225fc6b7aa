// Stand-in for Google Analytics' Tracker: the hits it is sent go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker(String trackingId) {
    }

    public void setScreenName(String screenName) {
    }

    /**
     * Drops the hit, where the real Tracker dispatches it.
     */
    public void send(Map<String, String> params) {
    }
}
