/*
 * Collects double samples and computes summary statistics over them. add and remove keep a running
 * sum for mean, while min, max, median and percentile read list positions and need sort to have
 * run first. getStat maps a Statistic to the matching method and returns null on any exception.
 */
package mobi.valterex.sdk;

import java.util.ArrayList;
import java.util.Collections;

public class SampleStats {
    private ArrayList<Double> samples = new ArrayList<Double>();
    /**
     * Running total kept in step with add and remove, so mean needs no pass over the list.
     */
    private Double sum = 0.0;

    SampleStats() {

    }

    public void add(Double d) {
        samples.add(d);
        sum += d;
    }

    /**
     * Removes the first equal sample and subtracts from the sum only if one was found; a value not
     * in the list changes nothing.
     */
    public void remove(Double d) {
        if (samples.remove(d))
            sum -= d;
    }

    /**
     * Out-of-range indexes give NaN rather than throwing.
     */
    public Double get(int i) {
        return (i >= 0 && i < samples.size()) ? samples.get(i) : Double.NaN;
    }

    public int size() {
        return samples.size();
    }

    /**
     * An exception from sorting is swallowed, so callers get no signal of it.
     */
    public synchronized void sort() {
        try {
            Collections.sort(samples);
        } catch (Exception e) {
            return;
        }
    }

    // Assumes samples are in sorted order
    public Double percentile(int k) {
        // Linear interpolation between neighbours on a 1-based rank; for 5 samples and k=25,
        // rank=2, lowerIndex=1, result is samples[1]. With k=100 or a single sample, lowerIndex is
        // the last sample, which is then the result.
        Double result = null;
        if (size() > 0) {
            double p = k / 100f;
            double rank = p * (size() - 1) + 1;
            int lowerIndex = (int) (Math.floor(rank) - 1);
            double lo = samples.get(lowerIndex);
            double hi = lowerIndex + 1 < size() ? samples.get(lowerIndex + 1) : lo;
            // For 4 samples 10, 20, 30, 40 and k=75: rank=3.25, lowerIndex=2, result = 30 + 0.25 *
            // (40 - 30) = 32.5.
            result = lo + (rank % 1) * (hi - lo);
        }
        return result;
    }

    /**
     * Even counts average the two middle values, so 10, 20, 30, 40 gives 25. Odd counts take the
     * middle one, and an empty list gives null.
     */
    public Double median() {
        Double result;
        if (size() == 0) {
            result = null;
        } else if (size() % 2 == 0) {
            int lowerIndex = (size() / 2) - 1;
            int upperIndex = size() / 2;
            result = (get(lowerIndex) + get(upperIndex)) / 2;
        } else {
            int middleIndex = size() / 2;
            result = samples.get(middleIndex);
        }
        return result;
    }

    /**
     * Position-based, so these are the smallest and largest values only after sort; both give null
     * when empty.
     */
    public Double min() {
        return size() > 0 ? samples.get(0) : null;
    }

    public Double max() {
        return size() > 0 ? samples.get(size() - 1) : null;
    }

    /**
     * Uses the running sum, so the result does not depend on order; null when empty.
     */
    public Double mean() {
        return size() > 0 ? sum / size() : null;
    }

    /**
     * SAMPLE_COUNT is the only statistic defined on an empty set, as 0; every other case returns
     * null there.
     */
    public Double getStat(Statistic s) {
        try {
            switch (s) {
                case MIN:
                    return min();
                case MAX:
                    return max();
                case MEAN:
                    return mean();
                case PERCENTILE_25:
                    return percentile(25);
                case PERCENTILE_50:
                    return percentile(50);
                case PERCENTILE_75:
                    return percentile(75);
                case MEDIAN:
                    return median();
                case SAMPLE_COUNT:
                    return (double) samples.size();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
