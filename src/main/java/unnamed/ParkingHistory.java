package unnamed;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import mobi.valterex.sdk.SdkSettings;

/**
 * Maintains a list of recent parking locations. This list is persisted to {@link SdkSettings}.
 */
public class ParkingHistory {

    // Maximum amount of locations to store in the recent list.
    private static final int MAX_HISTORY_SIZE = 100;

    private static final String ENTRY_SEPARATOR = ":";

    private static final String FIELD_SEPARATOR = ",";

    /**
     * Lazily created singleton; creation is guarded by the synchronized getInstance.
     */
    private static ParkingHistory instance = null;

    // The history of latitudes, longitudes and times.
    private Queue<LocationFix> history;

    private SdkSettings storage;

    private ParkingHistory() {
        // Nothing to do.
    }

    /**
     * Returns the single instance of this class, creating it on first use.
     */
    public static synchronized ParkingHistory getInstance(Context context) {
        // The context passed on later calls is ignored once the instance exists.
        if (instance == null) {
            instance = new ParkingHistory();
            instance.initialize(context);
        }
        return instance;
    }

    /**
     * Initialize the instance by getting the history from the {@link SdkSettings}. A new queue is
     * created if none is found.
     */
    private void initialize(Context context) {
        // Get the history of latitudes and longitudes.
        storage = SdkSettings.getInstance(context);
        // A null result, from missing, empty or unparseable data, falls back to an empty list, so
        // history is never null.
        history = deserialize(storage.getParking());
        if (history == null)
            history = new LinkedList<>();

    }

    /**
     * Adds a new latitude and longitude to the queue, removing the first if over the max history
     * size.
     */
    public void add(LocationFix toAdd) {
        // Drops the oldest entries first so at most 100 are kept after adding.
        while (history.size() >= MAX_HISTORY_SIZE) {
            history.remove();
        }
        history.add(toAdd);

        // Re-serialize the data to storage.
        String serialized = serialize(history);

        // Storage is rewritten in full on every add.
        ParkingLogger.log("Parking "+history.size()+" added: "+toAdd.getLatitude()+" , "+toAdd.getLongitude());

        storage.setParking(serialized);
    }

    /**
     * Returns the history as a queue of location fixes.
     */
    public Queue<LocationFix> getHistory() {
        return history;
    }

    /**
     * Returns the history as a linked list of location fixes.
     */
    public LinkedList<LocationFix> getHistoryList() {
        // The cast holds because both initialize paths only produce a LinkedList.
        return (LinkedList<LocationFix>) history;
    }

    /**
     * Returns the queue as a serialized string value which can be stored in {@link SdkSettings}.
     */
    private String serialize(Queue<LocationFix> data) {

        // Output looks like "1.5,2.5,1000:3.0,4.0,2000"; no separator follows the last entry.
        if (data == null)
            return null;

        // The format is Lat_1,Lng_1,Time_1:Lat_2,Lng_2,Time_2, notice the separation to parse.
        StringBuilder str = new StringBuilder(MAX_HISTORY_SIZE);
        int count = 0;
        for (LocationFix fix : data) {
            str.append((fix.getLatitude() + FIELD_SEPARATOR));
            str.append((fix.getLongitude() + FIELD_SEPARATOR));
            str.append((fix.getTime()));

            if (count != data.size()-1) {
                str.append(ENTRY_SEPARATOR);
            }

            count++;
        }

        return str.toString();
    }

    /**
     * Returns the string value as a queue, using the entry and field separators.
     */
    private Queue<LocationFix> deserialize(String str) {

        Queue<LocationFix> queue = null;

        try {
            // Parse the string given as Lat_1,Lng_1,Time_1:Lat_2,Lng_2,Time_2.
            if (str == null || str.equals(""))
                return queue;

            // Split by the entry separator ':'.
            String[] entries = str.split(ENTRY_SEPARATOR);
            if (entries == null)
                return queue;

            Queue<LocationFix> parsed = new LinkedList<LocationFix>();

            for (int i = 0; i < entries.length; i++) {

                // Split by the field separator ','.
                String[] fields = entries[i].split(FIELD_SEPARATOR);
                if (fields != null && !fields.equals("")) {
                    parsed.add(new LocationFix(Double.parseDouble(fields[0]),
                            Double.parseDouble(fields[1]), Long.parseLong(fields[2])));
                }
            }

            queue = parsed;

        } catch (Exception e) {
            // Nothing to do if an exception occurs, just return the null queue.
        }

        return queue;
    }

    /**
     * Returns the most recent location in the list, or null if empty.
     */
    public LocationFix getLatest() {
        // Entries are appended at the tail, so the last element is the newest.
        LinkedList<LocationFix> list = (LinkedList<LocationFix>) history;
        if (list.size() <= 0)
            return null;
        return list.get(list.size() - 1);
    }

    /**
     * Returns the newest size + 1 entries (or all of them, if there are fewer), newest first.
     *
     * @param size the number of entries to include, less one.
     */
    public ArrayList<LocationFix> getRecent(int size) {

        LinkedList<LocationFix> list = (LinkedList<LocationFix>) history;
        final ArrayList<LocationFix> reverted = new ArrayList(size);
        int index = size >= list.size() ? list.size() - 1 : size;

        for (int i = index; i >= 0; i--) {
            reverted.add(list.get(list.size() - 1 - index + i));
        }
        return reverted;
    }

    /**
     * Compares the trip start location with the newest four history entries and returns the closest
     * one within 1500 metres; otherwise returns the start location.
     */
    public static Location getNearestLocation(Context context) {

        final int PROXIMITY_DISTANCE = 1500;

        // Get entries from the history.
        ArrayList<LocationFix> recent = getInstance(context).getRecent(3);
        Location nearestLocation = null;
        TripTracker trip = TripTracker.getInstance();

        // getRecent never returns null, so an empty history takes the else branch; nearestFix then
        // stays null and nearest stays at MAX_VALUE, giving the start location.
        if (recent == null) {
            nearestLocation = trip.getStartLocation();
        } else {
            float nearest = Float.MAX_VALUE;
            Location current = trip.getStartLocation();
            LocationFix nearestFix = null;

            for (LocationFix fix : recent) {
                // Distance is in metres as computed by Location.distanceTo.
                float distance = fix.toLocation().distanceTo(current);
                if (distance < nearest) {
                    nearest = distance;
                    nearestFix = fix;
                }
            }

            nearestLocation = nearest < PROXIMITY_DISTANCE ? nearestFix.toLocation() : trip.getStartLocation();

        }

        return nearestLocation;
    }

}
