/*
 * Holds the device-usage totals for one analysis window as public long fields and turns them into
 * one delimited row. DeviceUsageMonitor.stop fills the fields, and callers pair the header from
 * keyNames with the values from toDelimitedString, using the same delimiter for both.
 */
package mobi.valterex.sdk;

import java.io.Serializable;

public class AnalysisStats implements Serializable {
    public long analysisTimeSec;

    /**
     * Seconds, derived in DeviceUsageMonitor.stop by integer division of the accumulated screen-on
     * milliseconds.
     */
    public long userPresenceTime;

    public long wifiConnectedTime;

    public long screenOnCount;

    public long screenOffCount;
    public long userPresenceCount;
    public long appsInstalledOrUpdated;
    public long appsUninstalled;
    public long appsUpdated;
    public long powerConnectCount;
    public long powerDisconnectCount;
    public long dockChangesCount;
    public long internetUsageMb;
    public long mobileInternetUsage;
    public long configChangesCount;


    /**
     * Builds the header row. The fifteen names follow the same order as the values in
     * toDelimitedString, so a field added or moved must change both methods together.
     */
    public static String keyNames(String delim)
    {
        return "analysis_time_sec"+delim+
                "user_presence_time"+delim+
                "wifi_connected_time"+delim+
                "screen_on_count"+delim+
                "screen_off_count"+delim+
                "user_presence_count"+delim+
                "apps_installed_or_updated"+delim+
                "apps_un_installed"+delim+
                "apps_updated"+delim+
                "power_connect_count"+delim+
                "power_disconnec_tcount"+delim+
                "dock_changes_count"+delim+
                "internet_usage_mb"+delim+
                "mobile_internet_usage"+delim+
                "config_changes_count_orientation";
    }

    /**
     * Joins the values with delim and adds no trailing delimiter; for example, delim "," gives a
     * row such as "120,45,...," that ends with configChangesCount.
     */
    public String toDelimitedString(String delim) {
        return analysisTimeSec + delim
                + (userPresenceTime) + delim
                + (wifiConnectedTime) + delim
                + screenOnCount + delim
                + screenOffCount+ delim
                + userPresenceCount + delim
                + appsInstalledOrUpdated + delim
                + appsUninstalled + delim
                + appsUpdated+ delim
                + powerConnectCount + delim
                + powerDisconnectCount + delim
                + dockChangesCount + delim
                + internetUsageMb + delim
                + mobileInternetUsage + delim
                + configChangesCount;
    }
}
