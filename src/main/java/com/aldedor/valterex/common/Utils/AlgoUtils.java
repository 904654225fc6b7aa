/*
 * Reports whether the GPS location provider is enabled in the device settings, read from the
 * system LocationManager.
 */
package com.aldedor.valterex.common.Utils;

import android.content.Context;
import android.location.LocationManager;

public class AlgoUtils {
    public static boolean isGPSOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
