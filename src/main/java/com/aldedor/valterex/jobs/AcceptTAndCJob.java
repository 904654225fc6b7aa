package com.aldedor.valterex.jobs;

import android.content.Context;

import com.aldedor.valterex.common.Url;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import mobi.valterex.sdk.Valterex;

/**
 * Tells the server that this device accepted the terms and conditions and the privacy policy.
 */
public class AcceptTAndCJob {

    public static void start(final Context context) {
        Map<String, String> params = new HashMap<>();
        // The server knows the device by the SDK's identifier.
        params.put("device_id", Valterex.getInstance(context).getDeviceIdentifier());
        FormJob.send(context, Request.Method.POST, Url.acceptTAndC(), params, "T&C accepted");
    }
}
