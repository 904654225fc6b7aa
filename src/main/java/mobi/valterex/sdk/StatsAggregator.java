/*
 * Gathers samples per named signal and turns them into a JSON object of summary statistics. add
 * creates a SampleStats for each new signal. toJson sorts each one and writes every listed
 * statistic under the signal's name, keyed by label, using JSON null where a statistic has no
 * value. isSimilar compares two such JSON objects statistic by statistic within EPSILON.
 */
package mobi.valterex.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsAggregator {
    /**
     * Half-width of the open interval that isSimilar accepts around their value.
     */
    public static final double EPSILON = 0.0000001d;
    /**
     * Rebuilt by every toJson call and read by putStat and readStat.
     */
    private JSONObject json;
    HashMap<String, SampleStats> statsByKey;
    /**
     * The statistics written by toJson and checked by isSimilar; each label becomes a key in the
     * per-signal object.
     */
    private static Statistic[] statistics = {
            Statistic.MAX, Statistic.MIN, Statistic.MEAN,
            Statistic.PERCENTILE_25, Statistic.PERCENTILE_75,
            Statistic.PERCENTILE_50, Statistic.MEDIAN, Statistic.SAMPLE_COUNT};

    public StatsAggregator() {
        statsByKey = new HashMap<String, SampleStats>();
    }

    /**
     * Only the list's size is used, as the initial map capacity; no signals are created.
     */
    StatsAggregator(ArrayList<String> signalNames) {
        statsByKey = new HashMap<String, SampleStats>(signalNames.size());
    }

    /**
     * A null value still registers the signal, which then yields sample_count 0 and JSON null for
     * every other statistic.
     */
    public void add(String signalName, Double value) {
        if (!statsByKey.containsKey(signalName)) {
            statsByKey.put(signalName, new SampleStats());
        }

        if (value != null)
            statsByKey.get(signalName).add(value);
    }

    public synchronized JSONObject toJson() {
        // Initialize return value
        json = new JSONObject();

        // Add stats information for each signal
        for (Map.Entry<String, SampleStats> e : statsByKey.entrySet()) {
            SampleStats v = e.getValue();
            // Sorting in place is needed because min, max, median and the percentiles read list
            // positions; it also reorders the stored samples.
            v.sort();
            for (Statistic s : statistics) {
                putStat(e.getKey(), s, v.getStat(s));
            }
        }
        return json;
    }

    /**
     * Adds to the signal's existing object when there is one, so all statistics of a signal end up
     * in one nested object.
     */
    private synchronized void putStat(String signal, Statistic statistic,
                                      Double value) {
        JSONObject statsJson = json.optJSONObject(signal);
        if (statsJson == null) {
            statsJson = new JSONObject();
        }

        try {
            statsJson.put(statistic.getLabel(),
                    value == null ? JSONObject.NULL : value);
            json.put(signal, statsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads from the object built by the latest toJson; a missing signal or statistic gives NaN.
     */
    private synchronized double readStat(String signal, Statistic statistic) {
        JSONObject statsJson = json.optJSONObject(signal);
        return (statsJson == null) ? Double.NaN : statsJson.optDouble(
                statistic.getLabel(), Double.NaN);
    }

    /**
     * Checks whether two stats objects are similarly shaped i.e. list the same
     * list of stats and nearly the same values
     *
     * @param theirs          the stats compared against
     * @param ours            our stats
     * @param signalNamesList the signals to compare
     * @return True only if all values for all stats in all listed signals
     * are almost identical
     */
    public static boolean isSimilar(JSONObject theirs, JSONObject ours,
                                    ArrayList<String> signalNamesList) {
        // Signals absent from either object are skipped, as is the signal named time, and
        // statistics missing on their side read as NaN and are ignored. For their mean 2.0, our
        // 2.00000005 passes and 2.000001 fails.
        for (String signal : signalNamesList) {
            if (!signal.equals("time")) {
                JSONObject ourStats = ours.optJSONObject(signal);
                JSONObject theirStats = theirs.optJSONObject(signal);
                if (ourStats != null && theirStats != null)
                    for (Statistic statistic : statistics) {
                        Double ourValue = ourStats.optDouble(statistic
                                .getLabel());
                        Double theirValue = theirStats.optDouble(statistic
                                .getLabel());
                        // Ignore NaN
                        if (!theirValue.equals(Double.NaN)) {
                            // See if theirValue is similar to ours within a
                            // small epsilon
                            Double lo = theirStats.optDouble(statistic
                                    .getLabel()) - EPSILON;
                            Double hi = theirStats.optDouble(statistic
                                    .getLabel()) + EPSILON;
                            // Comparisons with NaN are false, so a missing or NaN value on our
                            // side fails against any real value of theirs.
                            boolean similar = ourValue > lo
                                    && ourValue < hi;
                            if (!similar) {
                                return false;
                            }

                        }

                    }
            }
        }
        // Also true when the list is empty or when no listed signal is present in both objects.
        return true;
    }
}
