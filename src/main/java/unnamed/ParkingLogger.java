/*
 * Builds comma-separated log lines from locations, activity confidences, hop and stop data,
 * exceptions and key–value pairs, each prefixed with epoch milliseconds and a wall-clock time, and
 * passes them to writeLine with an EventCategory. writeLine has an empty body, so none of these
 * lines is stored or sent anywhere. The only outside effect is in logActivity, which also forwards
 * the activity fields to CsvLogger. getFileName and getCategoryCode turn a category and sessionId
 * into a per-day CSV file name.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utility class to assist in logging various data.
 */
@SuppressLint("SimpleDateFormat")
public class ParkingLogger {

    public static final int FIELD_INDEX_0 = 0;
    public static final int FIELD_INDEX_1 = 1;
    public static final int FIELD_INDEX_2 = 2;
    public static final int FIELD_INDEX_3 = 3;
    public static final int FIELD_INDEX_4 = 4;
    public static final int FIELD_INDEX_5 = 5;
    public static final int FIELD_INDEX_6 = 6;

    /**
     * SLOT_2_ALT, SLOT_2_EXTRA and SLOT_2_LAST all equal 2, so they can't be told apart by value.
     */
    public static final int SLOT_2_ALT = 2;

    public static final int SLOT_3 = 3;

    public static final int SLOT_4 = 4;

    public static final int SLOT_5 = 5;

    public static final int SLOT_6 = 6;

    public static final int SLOT_7 = 7;

    public static final int SLOT_8 = 8;

    public static final int SLOT_9 = 9;

    public static final int SLOT_2_EXTRA = 2;

    public static final int SLOT_2_LAST = 2;

    public static final String EVENT_CELL_CHANGED = "CELL_CHANGED";

    public static final String EVENT_VEHICLE_STARTED = "VEHICLE_STARTED";

    public static final String EVENT_VEHICLE_STOPPED = "VEHICLE_STOPPED";

    public static final String EVENT_PARKING_VACATED = "PARKING_VACATED";

    public static final String EVENT_VEHICLE_STARTED_AGAIN = "VEHICLE_STARTED_AGAIN";

    /**
     * The category of log event.
     */
    public enum EventCategory {
        LOCATION, ACTIVITY, EVENT, TAG, ACCELEROMETER, GYROSCOPE, EXCEPTION, SEARCH, HOPS_STOPS, PROXIMITY, INTERFACE, STMP;

        /**
         * Enum.valueOf throws IllegalArgumentException for a name that matches no constant, and
         * NullPointerException for null.
         */
        public static EventCategory fromName(String name) {
            return Enum.valueOf(EventCategory.class, name);
        }

        /**
         * Returns a fresh array, so a caller that changes it does not affect other callers.
         */
        public static EventCategory[] getAll() {
            return values().clone();
        }
    }

    /**
     * Read by getFileName. While it is null, string concatenation puts the text "null" into the
     * file name.
     */
    public static String sessionId = null;

    /**
     * Log message entry point; does nothing.
     */
    public static void log(String message) {
    }

    /**
     * Writes an Exception.
     */
    public static void logException(Exception err) {

        // Takes only the first stack frame. An exception with an empty stack trace, or a null err,
        // throws inside this try and is just printed.
        try {
            writeLine(
                    buildLineFromArray(new String[]{
                            null,
                            null,
                            err.toString() + " at " + err.getStackTrace()[0].toString()
                    }),
                    EventCategory.EXCEPTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a location change.
     */
    public static void logLocation(Location loc) {

        // The two leading nulls are placeholders that buildLineFromArray overwrites with epoch ms
        // and HH:mm:ss.
        writeLine(buildLineFromArray(
                new String[]{
                        null,
                        null,
                        String.valueOf(loc.getLatitude()),
                        String.valueOf(loc.getLongitude()),
                        String.valueOf(loc.getSpeed()),
                        String.valueOf(loc.getAccuracy()),
                        String.valueOf(loc.getBearing()),
                }),
                EventCategory.LOCATION);
    }

    public static void logActivity(ActivityRecognitionResult activity, Context context) {
        List<DetectedActivity> activities = activity.getProbableActivities();
        // The array is indexed directly by DetectedActivity type. Types missing from the result
        // stay 0, and a type of 9 or higher would throw ArrayIndexOutOfBoundsException.
        int[] values = new int[9];

        for (DetectedActivity act: activities)
            values[act.getType()] = act.getConfidence();

        String[] fields = new String[]{
                null,
                null,
                String.valueOf(values[DetectedActivity.IN_VEHICLE]),
                String.valueOf(values[DetectedActivity.ON_BICYCLE]),
                String.valueOf(values[DetectedActivity.ON_FOOT]),
                String.valueOf(values[DetectedActivity.STILL]),
                String.valueOf(values[DetectedActivity.UNKNOWN]),
                String.valueOf(values[DetectedActivity.TILTING]),
                String.valueOf(values[DetectedActivity.WALKING]),
                String.valueOf(values[DetectedActivity.RUNNING]),
                null
        };

        // Process activities.
        CsvLogger.logActivityRecord(context, fields);

        // Log them.
        writeLine(buildLineFromArray(fields), EventCategory.ACTIVITY);
    }

    /**
     * Changes the caller's array in place: it overwrites slots 0 and 1 and replaces every null
     * with "". The array must have at least two elements. For example, {null, null, "a", null}
     * becomes "<ms>,<HH:mm:ss>,a," and the trailing empty field leaves a final comma.
     */
    private static String buildLineFromArray(String[] fields) {

        // Set time and in human readable format.
        fields[0] = String.valueOf(new Date().getTime());
        // A new SimpleDateFormat is made on each call, so threads never share formatter state. It
        // uses the device's default time zone.
        fields[1] = new SimpleDateFormat("HH:mm:ss").format(new Date());

        // Put all of the events into one string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {

            if (fields[i] == null) {
                fields[i] = "";
            }

            builder.append(fields[i]).append(fields.length - 1 == i ? "" : ",");
        }
        return builder.toString();
    }

    private static String buildLineFromList(ArrayList<String> fields) {

        // Set time and in human readable format.
        Date date = new Date();
        StringBuilder builder = new StringBuilder();
        // The epoch ms and HH:mm:ss are appended with no comma between them or before the first
        // field, giving "<ms>12:30:05" followed by the comma-joined fields. Null list elements are
        // replaced with "" in the caller's list.
        builder.append(String.valueOf(date.getTime())).append(new SimpleDateFormat("HH:mm:ss").format(new Date()));

        // Put all of the events into one string.
        for (int i = 0; i < fields.size(); i++) {

            if (fields.get(i) == null) {
                fields.set(i, "");
            }

            builder.append(fields.get(i)).append(fields.size() - 1 == i ? "" : ",");
        }
        return builder.toString();
    }

    // Writing of log lines is disabled.
    private static void writeLine(String line, EventCategory category) {
    }

    /**
     * Produces yyyyMMdd-sessionId-code-model.csv. For example, a LOCATION log with sessionId "s1"
     * on model "X" gives "<date>-s1-LOC-X.csv", so each day, session and category gets its own
     * file.
     */
    private static String getFileName(EventCategory category) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        return sdf.format(date) + "-"
                + sessionId + "-"
                + getCategoryCode(category) + "-" + Build.MODEL + ".csv";
    }

    public static String getCategoryCode(EventCategory category) {

        switch (category) {
            // TAG, EVENT and any unlisted category all map to "EVE", so their lines would share a
            // file name.
            case TAG:
                return "EVE";
            case LOCATION:
                return "LOC";
            case ACCELEROMETER:
                return "ACL";
            case ACTIVITY:
                return "ACT";
            case EVENT:
                return "EVE";
            case GYROSCOPE:
                return "GYR";
            case EXCEPTION:
                return "ERR";
            case SEARCH:
                return "SE";
            case HOPS_STOPS:
                return "SE_L";
            case PROXIMITY:
                return "SE_P";
            case INTERFACE:
                return "INT";
            case STMP:
                return "STMP";
            default:
                return "EVE";
        }
    }

    /**
     * Logs hops and stops information.
     */
    public static void logHopStop(Location loc, double time, double dist, boolean isHop, String notes) {
        // time and dist are written with Double's string form, for example "12.0". A null notes
        // becomes an empty last field.
        writeLine(buildLineFromArray(
                new String[]{
                        null,
                        null,
                        String.valueOf(loc.getLatitude()),
                        String.valueOf(loc.getLongitude()),
                        String.valueOf(loc.getSpeed()),
                        String.valueOf(loc.getAccuracy()),
                        String.valueOf(loc.getBearing()),
                        String.valueOf(time),
                        String.valueOf(dist),
                        isHop ? "HOP" : "STOP",
                        notes
                }),
                EventCategory.HOPS_STOPS);
    }

    /**
     * Logs proximity information, using a single line.
     */
    public static void logProximityPair(String key, String value) {
        writeLine(buildLineFromArray(new String[]{
                        null,
                        null,
                        key,
                        value
                }),
                EventCategory.PROXIMITY);
    }

    /**
     * Logs proximity information of a single message.
     */
    public static void logProximityMessage(String key) {
        // Builds its line directly instead of through buildLineFromArray, using ", " (comma and
        // space) as the separator, unlike the plain comma used elsewhere.
        writeLine(String.valueOf(new Date().getTime()) + ", " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + ", " + key, EventCategory.PROXIMITY);
    }

    /**
     * Logs interface information as a key and value.
     */
    public static void logInterface(String key, String value) {
        // key and value are written as given, so a comma inside either one adds an extra field to
        // the line.
        writeLine(String.valueOf(new Date().getTime()) + ", " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + ", " + key + ", " + value, EventCategory.INTERFACE);
    }

    /**
     * Logs STMP information of a single message.
     */
    public static void logStmp(String key) {
        writeLine(String.valueOf(new Date().getTime()) + ", " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + ", " + key, EventCategory.STMP);
    }

}
