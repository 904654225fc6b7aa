package com.aldedor.valterex.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class contains all helper methods that will be needed to process any data around the app.
 * 
 * 
 */
public class Utilities {
    private final static String DATE_TIME_ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Utility method to convert a Date to ISO 8601 string format.
     * 
     * @param date Date object to be converted.
     * @return pattern used: yyyy-MM-dd'T'HH:mm:ss.SSSZ <br>
     *         <b>Ex.</b> 2013-01-26T23:22:47.469+0000
     */
    public final static String dateToISO8601String(Date date) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. It
        // uses the default time zone and locale, so the offset varies by device.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_ISO8601_FORMAT);
        return formatter.format(date);
    }

    /**
     * Utility method to convert a milliseconds to ISO 8601 string format.
     * 
     * @param time Date in milliseconds to be converted.
     * @return pattern used: yyyy-MM-dd'T'HH:mm:ss.SSSZ <br>
     *         <b>Ex.</b> 2013-01-26T23:22:47.469+0000
     */
    public final static String timeToISO8601String(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_ISO8601_FORMAT);
        return formatter.format(time);
    }

    /**
     * Utility method to check for empty String.
     * 
     * @param s String value to be checked for empty.
     * @return true if the String is null, empty or "null". <br>
     *         Else false.
     */
    public static boolean isEmpty(String s) {
        // The literal text "null" counts as empty, which covers values that were serialised from
        // null.
        if (s == null || s.equals("") || s.equals("null")) {
            return true;
        }
        return false;
    }

    /**
     * Utility method to check for empty int.
     * 
     * @param i int value to be checked for empty.
     * @return true if the int is 0. <br>
     *         Else false.
     */
    public static boolean isEmpty(int i) {
        if (i == 0) {
            return true;
        }
        return false;
    }

    /**
     * Utility method to check for empty float.
     * 
     * @param i float value to be checked for empty.
     * @return true if the float is 0. <br>
     *         Else false.
     */
    public static boolean isEmpty(float i) {
        // Both 0.0f and -0.0f count as empty. NaN does not.
        if (i == 0) {
            return true;
        }
        return false;
    }

    /**
     * Utility method to check if entered String is Integer/number or not.
     * 
     * @param s String to be validated.
     * @return true if the String value is an Integer/Number.<br>
     *         else false.
     */
    public static boolean isInteger(String s) {
        // Accepts only values that fit in an int, with an optional sign. For example, "2147483648"
        // returns false. A null argument also returns false, because parseInt throws
        // NumberFormatException for null.
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Utility method to check for valid email from user input.
     * 
     * @param target The String input.
     * @return true if the string is a valid email address.<br>
     *         else false.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Utility method to notify the user of a message.
     * 
     * @param c Context of the app.
     * @param s The string to be shown to the user.
     */
    public static void notifyUser(Context c, String s) {
        if (isEmpty(s) == false) {
            Toast.makeText(c, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Utility method to notify the user of a message.
     * 
     * @param c Context of the app.
     * @param s The string resource id to be shown to the user.
     */
    public static void notifyUser(Context c, int s) {
        // Resource id 0 means "no message", so it is skipped instead of making Toast look up an
        // invalid resource.
        if (isEmpty(s) == false) {
            Toast.makeText(c, s, Toast.LENGTH_LONG).show();
        }
    }

    public static CharSequence getFormattedTime(Date parkedTime) {
        return new SimpleDateFormat("dd/MM, h:mm a").format(parkedTime);
    }

    public static CharSequence getDetailedTime(Date parkedTime) {
        return new SimpleDateFormat("MMMM dd, h:mm a").format(parkedTime);
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnectedToInternet(Context c) {
        ConnectivityManager conManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager != null) {
            NetworkInfo[] netInfos = conManager.getAllNetworkInfo();
            if (netInfos != null) {
                // Counts CONNECTING as online, so this can return true before any traffic is
                // possible.
                for (int i = 0; i < netInfos.length; i++)
                    if (netInfos[i].getState() == NetworkInfo.State.CONNECTED || netInfos[i].getState() == NetworkInfo.State.CONNECTING) {
                        return true;
                    }
            }
        }
        return false;
    }

    public static boolean isValid(long id) {
        // Only ids of 1 or more are valid. Long.MIN_VALUE is already below 1, and 0 is rejected as
        // well.
        if (id == Long.MIN_VALUE || id < 1) {
            return false;
        }
        return true;
    }

    public static void print(String format, Object... args) {
        if (DebugFlags.PRODUCTION == false) {
            // Goes through print(String), which reads stack frame 3. Calling it from here
            // therefore tags the log with this method and not the original caller.
            print(String.format(format, args));
        }
    }

    public static void printWithTag(String tag, String msg) {
        if (DebugFlags.PRODUCTION == false) {
            Log.d(tag, msg);
        }
    }

    public static void print(String message) {
        if (DebugFlags.PRODUCTION == true) {
            return;
        }
        try {
            // Frame 0 is getStackTrace, 1 is this method and 2 is its caller. Index 3 is the frame
            // above the caller. A shallow stack throws, and the catch block handles it.
            String tag = Thread.currentThread().getStackTrace()[3].getClassName();
            tag = tag.substring(tag.lastIndexOf(".") + 1) + "." +
                  Thread.currentThread().getStackTrace()[3].getMethodName() + "():" +
                  Thread.currentThread().getStackTrace()[3].getLineNumber();
            Log.d(tag, message == null ? "Errorrrrr" : message);
        } catch (Throwable th) {
            Log.i("Utilities.print", "Exception: " + message);
            th.printStackTrace();
        }
    }

    public static void print(Throwable ex) {
        if (DebugFlags.PRODUCTION == true) {
            return;
        }
        try {
            String tag = Thread.currentThread().getStackTrace()[3].getClassName();
            tag = tag.substring(tag.lastIndexOf(".") + 1) + "." +
                  Thread.currentThread().getStackTrace()[3].getMethodName() + "():" +
                  Thread.currentThread().getStackTrace()[3].getLineNumber();
            Log.d(tag, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            ex.printStackTrace();
        } catch (Throwable th) {
            Log.i("Utilities.print(Throwable)", "Exception: " + ex);
        }
    }

    /**
     * Check if {@link Settings.System#HAPTIC_FEEDBACK_ENABLED} is set in the device
     * settings.
     * 
     * @param context
     *            Context of the app.
     * @return Returns true if the HAPTIC_FEEDBACK_ENABLED is enabled in the
     *         device.
     */
    public static boolean getHapticfeedbackStatus(Context context) {
        int hapticfeedback = Settings.System.getInt(context.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        return hapticfeedback != 0;
    }

    public static float dpToPx(float dp, Context pContext) {
        // For example, 10 at density 2.0 gives 20.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, pContext.getResources()
                .getDisplayMetrics());
    }

    /**
     * Send a Notification. Only done in non production builds.
     */
    public static void sendLocalNotification(Context context, int id, String title,
                                             String message) {
        if (DebugFlags.PRODUCTION) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(title)
                .setTicker(message)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_dialog_alert));

        Notification n = builder.build();
        // Auto-cancel removes the notification when the user taps it. The same id replaces any
        // earlier notification.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(id, n);
    }

    /**
     * Return the suffix for the given day of the month.
     */
    public static String getDayOfMonthSuffix(final int day) {
        // 11, 12 and 13 take "th" even though they end in 1, 2 and 3. This check must come before
        // the switch.
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    public static long daysToMillis(int days) {
        // 1000L forces long arithmetic so that large day counts do not overflow an int. For
        // example, 30 gives 2592000000.
        return 1000L * 60 * 60 * 24 * days;
    }

    /**
     * Delete all files in a directory whose name does not end with the given suffix.
     */
    public static void deleteAllFilesInDir(String dir_path, String exceptLastFile) {
        try {
            File dir = new File(dir_path);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                // list() returns null when the directory cannot be read. The NullPointerException
                // that follows is caught below, so no files are deleted.
                for (int i = 0; i < children.length; i++) {
                    try {
                        File file = new File(dir, children[i]);
                        // An empty suffix matches every name, so in that case nothing is deleted.
                        // Subdirectories are only removed if they are empty.
                        if (!file.getName().endsWith(exceptLastFile)) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get all files in a directory.
     */
    public static ArrayList<File> getFilesInDir(String path) {
        // Returns null when the path is not a directory or cannot be read, and an empty list when
        // the directory has no files. Subdirectories are excluded.
        ArrayList<File> result = null;
        try {
            File dir = new File(path);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                ArrayList<File> files = new ArrayList<File>();
                for (int i = 0; i < children.length; i++) {
                    try {
                        File file = new File(dir, children[i]);
                        if(file == null || file.isFile()) {
                        	files.add(file);
                        }
                        
                    } catch (Exception e) {
                    }
                }
                result = files;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Checks if the device is connected to Wifi.
     */
    public static boolean isConnectedToWifi(Context context) {
        boolean result = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            result = (info != null && info.isConnected());
        }
        return result;
    }
}
