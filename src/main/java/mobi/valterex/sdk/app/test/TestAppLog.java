/*
 * Writes each message to the debug log under one tag, prefixed by its level and a comma, so level
 * 1 with moved gives 1,moved; the level is not checked.
 */
package mobi.valterex.sdk.app.test;

import android.util.Log;

/**
 * Test log of the detection steps, by level.
 */
public class TestAppLog {
    public static final int LOGGING_BASE = 0;
    public static final int LOGGING_DETAIL = 1;
    public static final int LOGGING_ACTIVITY_RECOGNITION = 2;
    private static final String TAG = "TestAppLog";

    public static void sendLog(String message, int level) {
        Log.d(TAG, level + "," + message);
    }
}
