/*
 * Plain holder for one battery check interval: start and end charge levels, the interval length,
 * battery details and int flags, with a toString for logging.
 */
package mobi.valterex.sdk;

public class BatteryStats {

    public float startLevel;
    public float endLevel;
    public long checkIntervalMs;
    public int rechargedInInterval;
    public double batteryCapacity;
    public String batteryHealth;
    public String batteryTechnology;
    public int trackerRunning;

    /**
     * Some labels in the output differ from the field names; for example, checkIntervalMs is
     * printed as levelCheckInterval.
     */
    @Override
    public String toString() {
        return "BatteryStats{" +
                "levelAtStart=" + startLevel +
                ", levelAtEnd=" + endLevel +
                ", levelCheckInterval=" + checkIntervalMs +
                ", isRechargedInInterval=" + rechargedInInterval +
                ", batteryCapacity=" + batteryCapacity +
                ", batteryHealth='" + batteryHealth + '\'' +
                ", batteryTechnology='" + batteryTechnology + '\'' +
                ", isTraggaRunning=" + trackerRunning +
                '}';
    }
}
