/*
 * Measures device usage over one monitoring window. start snapshots the traffic counters and the
 * current screen and Wi-Fi state, and zeroes the event counters. handleIntent then updates the
 * counters and the accumulated screen-on and Wi-Fi durations from broadcast intents. stop closes
 * any open interval, subtracts the traffic snapshot and writes the totals into an AnalysisStats.
 * All of this state lives in instance fields, so start must run before handleIntent and stop, and
 * handleIntent ignores intents while monitoring is off.
 */
package mobi.valterex.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;

import mobi.valterex.sdk.detection.recievers.UsagePatternReceiver;

import unnamed.DateFormatter;


public class DeviceUsageMonitor {
    private static final String separator = " | ";
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Set by start and cleared by stop. While it is false, handleIntent ignores every intent and
     * stop returns early.
     */
    private boolean monitoring = false;
    private long startTime;
    /**
     * Start of the current screen-on interval in milliseconds. It is set at start and on
     * USER_PRESENT, not on SCREEN_ON.
     */
    private long lastScreenOnTime;
    /**
     * Accumulated screen-on milliseconds. It grows when SCREEN_OFF closes an open interval, and
     * once more at stop if the screen is still on.
     */
    private long screenOnDuration;
    /**
     * Start of the current Wi-Fi interval. connectedDuration sums the closed intervals in
     * milliseconds.
     */
    private long lastConnectedTime;
    private long connectedDuration;
    private boolean wifiConnected;

    //usage counters
    private long screenOnCount;
    private long screenOffCount;
    private long userPresenceCount;
    private long packageAddedCount;
    private long packageRemovedCount;
    private long packageReplacedCount;
    private long powerConnectCount;
    private long powerDisconnectCount;
    private long configChangeCount;
    private long dockChangeCount;

    /**
     * Byte counters captured at start. stop subtracts them to get the traffic moved during the
     * window.
     */
    private long startTotalRx = 0;
    private long startTotalTx = 0;
    private long startMobileRx = 0;
    private long startMobileTx = 0;
    /**
     * Whether a screen-on interval is open. After start it becomes true only on USER_PRESENT, so
     * the time between SCREEN_ON and unlock is not counted.
     */
    private boolean screenOn = false;

    public boolean isMonitoring() {
        return monitoring;
    }

    /**
     * Used by registerReceivers. handleIntent counts only some of these actions; shutdown,
     * headset, phone-state and Bluetooth actions fall through its chain and change nothing.
     * NETWORK_STATE_CHANGED opens a Wi-Fi interval and CONNECTIVITY_ACTION closes it.
     */
    public static IntentFilter createUsageFilter() {
        IntentFilter usageFilter = new IntentFilter();
        usageFilter.addAction(Intent.ACTION_SCREEN_ON);
        usageFilter.addAction(Intent.ACTION_SCREEN_OFF);
        usageFilter.addAction(Intent.ACTION_USER_PRESENT);
        usageFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        usageFilter.addAction(Intent.ACTION_DOCK_EVENT);
        usageFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        usageFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        usageFilter.addAction(Intent.ACTION_SHUTDOWN);
        usageFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        usageFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        usageFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        usageFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        usageFilter.addAction(BluetoothDevice.ACTION_FOUND);
        usageFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        return usageFilter;
    }

    /**
     * Package broadcasts carry a package: URI, so the filter needs the package data scheme to
     * match them. It is kept apart from the usage filter because a data scheme there would stop
     * the intents without data, such as SCREEN_ON, from matching.
     */
    public static IntentFilter createPackageFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_FULLY_REMOVED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        intentFilter.addDataScheme("package");
        return intentFilter;
    }

    /**
     * Begins a window at startTime, in milliseconds on the same clock as the times passed to
     * handleIntent and stop. Calling it again restarts the window and drops the earlier counts.
     * The screen interval opens at startTime but counts only if the screen is on now.
     */
    public void start(Context context, long startTime) {
        monitoring = true;
        startTotalRx = TrafficStats.getTotalRxBytes();
        startTotalTx = TrafficStats.getTotalTxBytes();
        startMobileRx = TrafficStats.getMobileRxBytes();
        startMobileTx = TrafficStats.getMobileTxBytes();

        this.startTime = startTime;
        lastScreenOnTime = startTime;
        screenOnDuration = 0;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) screenOn = true;
        else screenOn = false;
        connectedDuration = 0;
        // When Wi-Fi is off, lastConnectedTime is left unchanged; handleIntent sets it later when
        // NETWORK_STATE_CHANGED reports a connection.
        if (DateFormatter.isWifiConnected(context)) {
            lastConnectedTime = startTime;
            wifiConnected = true;
        } else {
            wifiConnected = false;
        }

        //reset counters
        screenOnCount = 0;
        screenOffCount = 0;
        userPresenceCount = 0;
        packageAddedCount = 0;
        packageRemovedCount = 0;
        packageReplacedCount = 0;
        powerConnectCount = 0;
        powerDisconnectCount = 0;
        configChangeCount = 0;
        dockChangeCount = 0;
    }

    /**
     * Ends the window, fills analysis and returns a status message. If monitoring was off it
     * writes nothing. If analysis is null it returns an empty string, but monitoring has already
     * been switched off.
     */
    public String stop(Context context, long stopTime, AnalysisStats analysis) {
        if (!monitoring) return "Finished Called But Device Usage Monitoring was Off";
        monitoring = false;
        if (analysis == null) return "";
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Closes the screen interval only if one is open and the screen is still on. For example,
        // an unlock at 10 000 ms and a stop at 70 000 ms add 60 000 ms.
        if (screenOn && pm.isScreenOn()) {
            screenOnDuration += stopTime - lastScreenOnTime;
            lastScreenOnTime = stopTime;
        }

        // Decides from the live Wi-Fi state, not from the wifiConnected flag, whether to add the
        // span from lastConnectedTime to stopTime.
        if (DateFormatter.isWifiConnected(context)) {
            connectedDuration += stopTime - lastConnectedTime;
            lastConnectedTime = stopTime;
        }

        long totalRx = TrafficStats.getTotalRxBytes();
        long totalTx = TrafficStats.getTotalTxBytes();
        long mobileRx = TrafficStats.getMobileRxBytes();
        long mobileTx = TrafficStats.getMobileTxBytes();

        // The differences from the start snapshot give the bytes moved during the window.
        totalRx -= startTotalRx;
        totalTx -= startTotalTx;
        mobileRx -= startMobileRx;
        mobileTx -= startMobileTx;

        // Milliseconds become whole seconds by integer division; for example, 125 900 ms gives
        // 125.
        analysis.analysisTimeSec = (stopTime - startTime) / 1000;
        analysis.userPresenceTime = screenOnDuration / 1000;
        analysis.wifiConnectedTime = connectedDuration / 1000;
        analysis.screenOnCount = screenOnCount;
        analysis.screenOffCount = screenOffCount;
        analysis.userPresenceCount = userPresenceCount;
        analysis.appsInstalledOrUpdated = packageAddedCount;
        analysis.appsUninstalled = packageRemovedCount;
        analysis.appsUpdated = packageReplacedCount;
        analysis.powerConnectCount = powerConnectCount;
        analysis.powerDisconnectCount = powerDisconnectCount;
        analysis.dockChangesCount = dockChangeCount;
        // Converts bytes to megabytes at 1 000 000 bytes each, truncated. For example, 3 400 000
        // bytes received plus 900 000 sent gives 4.
        analysis.internetUsageMb = (totalRx + totalTx) / (1000 * 1000);
        analysis.mobileInternetUsage = (mobileRx + mobileTx) / (1000 * 1000);
        analysis.configChangesCount = configChangeCount;
        return "Analyzed successfully";
    }

    /**
     * Registers one receiver for both filters and returns it. The caller must keep this instance
     * to unregister it later.
     */
    public UsagePatternReceiver registerReceivers(final Context context) {
        UsagePatternReceiver receiver = new UsagePatternReceiver();
        context.registerReceiver(receiver, DeviceUsageMonitor.createUsageFilter());
        context.registerReceiver(receiver, DeviceUsageMonitor.createPackageFilter());
        return receiver;
    }

    /**
     * Updates the counters and durations for one broadcast received at time, in milliseconds.
     * Dispatch is by exact action string, and getAction must be non-null because equals is called
     * on it.
     */
    public void handleIntent(Context context, Intent intent, long time) {
        if (monitoring) {
            String timeStamp = timeFormat.format(time);
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOnCount++;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Time is added only if an interval is open, so repeated SCREEN_OFF broadcasts do
                // not add time twice.
                if (screenOn)
                    screenOnDuration += (time - lastScreenOnTime);
                screenOn = false;
                screenOffCount++;
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // Unlock, not SCREEN_ON, opens the interval, and it is also counted as user
                // presence.
                lastScreenOnTime = time;
                userPresenceCount++;
                screenOn = true;
                onUserPresent(context, time);
            } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                configChangeCount++;
            } else if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
                dockChangeCount++;
            } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                powerConnectCount++;
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                powerDisconnectCount++;
            } else if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                packageAddedCount++;
            } else if (intent.getAction().equals("android.intent.action.PACKAGE_FULLY_REMOVED")) {
                packageRemovedCount++;
            } else if (intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
                packageReplacedCount++;
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // A connect opens an interval only if none is open, so duplicate connect
                // broadcasts keep the earlier start time.
                if (DeviceUsageMonitor.isNetworkConnected(intent) && !wifiConnected) {
                    lastConnectedTime = time;
                    wifiConnected = true;
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A disconnect is read from the general connectivity broadcast. For example, a
                // connect at 5 000 ms and a disconnect at 65 000 ms add 60 000 ms.
                if (DeviceUsageMonitor.isWifiDisconnected(intent)) {
                    if (wifiConnected)
                        connectedDuration += (time - lastConnectedTime);
                    wifiConnected = false;
                }
            }
        }
    }

    public void onUserPresent(Context context, long time){

    }


    /**
     * Reads the NetworkInfo extra of a Wi-Fi network state broadcast. The extra must be present,
     * because isConnected is called on it directly.
     */
    public static boolean isNetworkConnected(Intent intent){
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        return info.isConnected();
    }

    /**
     * True only for a Wi-Fi NetworkInfo that is not connected. Changes on mobile or other networks
     * return false and never close the Wi-Fi interval.
     */
    public static boolean isWifiDisconnected(Intent intent){
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        return info.getType() == ConnectivityManager.TYPE_WIFI && ! info.isConnected();
    }
}
