// Stand-in for the KISSmetrics Android SDK's KISSmetricsAPI, an analytics service: the app sets it
// up once with its key; the identity, properties and events it is then given go nowhere.
package com.kissmetrics.sdk;

import android.content.Context;

import java.util.Map;

public class KISSmetricsAPI {
    private static KISSmetricsAPI sInstance;

    /** Sets the shared instance up with the app's key; later calls answer the same instance. */
    public static synchronized KISSmetricsAPI sharedAPI(String apiKey, Context context) {
        if (sInstance == null) {
            sInstance = new KISSmetricsAPI();
        }
        return sInstance;
    }

    /** Null until sharedAPI(apiKey, context) has set it up. */
    public static synchronized KISSmetricsAPI sharedAPI() {
        return sInstance;
    }

    public void identify(String identity) {
    }

    public void record(String name, Map<String, String> properties) {
    }

    public void setProperties(Map<String, String> properties) {
    }
}
