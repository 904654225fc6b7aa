/*
 * Checks and explains runtime permissions. hasPermissions underlies both the trip-recorder check
 * and the location check, and shouldShowDialog exposes the platform rationale test.
 * onPermissionNeverAsk shows a snackbar whose button opens PermissionsHelpActivity for a named
 * permission group.
 */
package com.aldedor.valterex.common.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.aldedor.valterex.R;
import com.aldedor.valterex.ui.PermissionsHelpActivity;

/**
 * This class is to handle permissions in App
 */
public class PermissionUtils {

    /**
     * Request codes to pass with a permission request and match in the result callback; they must
     * stay distinct from each other.
     */
    public static final int RC_VALTEREX_SDK_PERM = 101;
    public static final int RC_TRIP_RECORDER_PERM = 102;

    public static String[] TRIP_RECORDER_PERMISSION =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Checks whether the permissions needed by the trip recorder are granted
     */
    public static boolean isTripRecorderPermissionGranted(Context context) {
        return PermissionUtils.hasPermissions(context, TRIP_RECORDER_PERMISSION);
    }

    /**
     * Checks whether both fine and coarse location permissions are granted
     */
    public static boolean isLocationPermissionGranted(Context context) {
        return PermissionUtils.hasPermissions(context,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION});
    }

    /**
     * Returns true only if every listed permission is granted, stopping at the first denied one.
     * With no permissions given, the loop never runs and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        boolean result = true;
        for (String permission : permissions) {
            result = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            if (!result) {
                break;
            }
        }
        return result;
    }

    /**
     * Wraps the platform rationale check, which returns false both before the first request and
     * after the user has chosen not to be asked again.
     */
    public static boolean shouldShowDialog(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * For use once a permission can no longer be requested: shows a long snackbar on the
     * activity's content view. Its help button starts PermissionsHelpActivity and passes
     * permissionGroupId under EXTRA_PERMISSION_GROUP_ID.
     */
    public static void onPermissionNeverAsk(final Activity activity, int rationaleStringResId, final String permissionGroupId) {

        Snackbar snackbar = Snackbar
                .make(activity.findViewById(android.R.id.content), rationaleStringResId,
                        Snackbar.LENGTH_LONG)
                .setAction(R.string.PERMISSIONS_HELP_BUTTON, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PermissionsHelpActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("EXTRA_PERMISSION_GROUP_ID", permissionGroupId);
                        activity.startActivity(intent);
                    }
                });
        snackbar.setActionTextColor(Color.parseColor("#A1C2FA"));
        snackbar.show();
    }

}
