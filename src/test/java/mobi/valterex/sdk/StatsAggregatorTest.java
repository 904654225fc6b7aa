/*
 * Tests that StatsAggregator summarises each named signal into a JSON object keyed by Statistic
 * labels, including a null sample and a single sample.
 */
package mobi.valterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsAggregatorTest {
    @Test
    public void summarisesEachSignal() throws Exception {
        StatsAggregator aggregator = new StatsAggregator();
        // The samples 5, 1, 3, 2, 4 sort to 1 through 5. That gives max 5, min 1, mean 15 / 5 = 3,
        // count 5, and a 25th percentile of 2, the second of the five values.
        for (double v : new double[]{5, 1, 3, 2, 4}) aggregator.add("acc_x", v);
        // A null sample still creates the signal's entry, with MAX stored as JSON null.
        aggregator.add("gyro_x", null);
        JSONObject json = aggregator.toJson();
        JSONObject acc = json.getJSONObject("acc_x");
        assertEquals(5.0, acc.getDouble(Statistic.MAX.getLabel()), 0);
        assertEquals(1.0, acc.getDouble(Statistic.MIN.getLabel()), 0);
        assertEquals(3.0, acc.getDouble(Statistic.MEAN.getLabel()), 0);
        assertEquals(2.0, acc.getDouble(Statistic.PERCENTILE_25.getLabel()), 1e-9);
        assertEquals(5, acc.getInt(Statistic.SAMPLE_COUNT.getLabel()));
        assertTrue(json.getJSONObject("gyro_x").isNull(Statistic.MAX.getLabel()));
    }

    @Test
    public void aSingleSampleIsEachOfItsPercentiles() throws Exception {
        StatsAggregator aggregator = new StatsAggregator();
        // With one sample, the 25th and 75th percentiles both equal that sample.
        aggregator.add("pressure", 1013.0);
        JSONObject pressure = aggregator.toJson().getJSONObject("pressure");
        assertEquals(1013.0, pressure.getDouble(Statistic.PERCENTILE_25.getLabel()), 0);
        assertEquals(1013.0, pressure.getDouble(Statistic.PERCENTILE_75.getLabel()), 0);
    }
}
