// Stand-in for the Android support library (support-v4) ActivityCompat: the platform runtime
// permission calls of Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Both calls need API 23, unlike support-v4.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
