/*
 * Carries an error code and an optional message, and maps known server message strings to the
 * app's own codes.
 */
package com.aldedor.valterex.events;

import java.util.HashMap;

public class ErrorEvent {

    public static final int SERVER_ERROR = 500;
    public static final int PAGE_NOT_FOUND_ERROR = 404;
    public static final int NETWORK_NOT_ACCESSABLE = 600;
    public static final int USER_ACCOUNT_DELETE = 700;

    private int code = 0;
    private String msg = null;
    private static HashMap<String, Integer> mMap = new HashMap<>();

    static {
        // Only this one message is mapped, to 700.
        mMap.put("USER_NOT_REGISTERED", USER_ACCOUNT_DELETE);
    }

    public ErrorEvent(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public ErrorEvent(int code) {
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    /**
     * Callers must pass a key present in mMap, since a missing key yields null, which cannot unbox
     * to int.
     */
    public static int getErrorCode(String msg) {
        return mMap.get(msg);
    }

    @Override
    public String toString() {
        return msg;
    }
}
