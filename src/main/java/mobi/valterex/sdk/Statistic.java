/*
 * Names the summary statistics that SampleStats can compute. getLabel gives the key
 * StatsAggregator writes into JSON for each one, such as 25% for PERCENTILE_25.
 */
package mobi.valterex.sdk;

public enum Statistic {
    PERCENTILE_25, PERCENTILE_50, PERCENTILE_75, MAX, MIN, MEAN, MEDIAN, SAMPLE_COUNT;
    /**
     * valueOf takes the constant name, not the label: PERCENTILE_25 parses, while 25% throws
     * IllegalArgumentException.
     */
    public static Statistic parse(String input) {
        return Statistic.valueOf(Statistic.class, input);
    }

    public static Statistic[] getAll() {
        return values().clone();
    }

    public String getLabel() {
        switch (this) {
            case PERCENTILE_25:
                return "25%";
            case PERCENTILE_50:
                return "50%";
            case PERCENTILE_75:
                return "75%";
            case MAX:
                return "max";
            case MIN:
                return "min";
            case MEAN:
                return "mean";
            case MEDIAN:
                return "median";
            case SAMPLE_COUNT:
                return "sample_count";
            default:
                return "";
        }
    }
}
