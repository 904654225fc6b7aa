// Stand-in for the KISSmetrics Android SDK's KISSmetricsAPI: keeps the identity, properties and
// events it is given instead of sending them.
package com.kissmetrics.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KISSmetricsAPI {
    private static final KISSmetricsAPI sInstance = new KISSmetricsAPI();

    public static final class Record {
        public final String name;
        public final Map<String, String> properties;

        Record(String name, Map<String, String> properties) {
            this.name = name;
            this.properties = properties;
        }
    }

    private final List<Record> mRecords = new ArrayList<>();
    private final Map<String, String> mProperties = new HashMap<>();
    private String mIdentity;

    public static KISSmetricsAPI sharedAPI() {
        return sInstance;
    }

    public synchronized void identify(String identity) {
        mIdentity = identity;
    }

    public synchronized void record(String name, Map<String, String> properties) {
        mRecords.add(new Record(name, new HashMap<>(properties)));
    }

    public synchronized void setProperties(Map<String, String> properties) {
        mProperties.putAll(properties);
    }

    public synchronized String getIdentity() {
        return mIdentity;
    }

    public synchronized List<Record> getRecords() {
        return new ArrayList<>(mRecords);
    }

    public synchronized Map<String, String> getProperties() {
        return new HashMap<>(mProperties);
    }
}
