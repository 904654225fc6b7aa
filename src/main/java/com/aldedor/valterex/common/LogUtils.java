package com.aldedor.valterex.common;

public class LogUtils {
    private static final String LOG_PREFIX = "vx_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * Prefixed tag, cut to the 23 characters Log accepts.
     */
    public static String makeLogTag(String str) {
        String tag = LOG_PREFIX + str;
        // A 25-character name gives "vx_" plus its first 20 characters.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }
}
