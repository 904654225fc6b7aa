/*
 * Writes timestamped comma-separated rows into per-category CSV files under one data directory on
 * external storage. Each write goes through getFileForType, which maps a TYPE_ code to a file name
 * and makes sure the directory exists. appendRow adds a header from getHeader only when it had to
 * create the file, and it prefixes every row with the current formatted time. logBroadcast turns
 * system broadcast intents into summary rows in the common file plus one raw row in the
 * device-events file. logActivityRecord records activity values while driving, and
 * deleteNonZipFiles clears everything in the directory except .zip archives.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

import mobi.valterex.sdk.DeviceUsageMonitor;
import mobi.valterex.sdk.ValterexController;

/**
 * CsvLogger
 * This class allows data to be written to CSV file
 */
public class CsvLogger {
    /**
     * Ends every row and header line written by appendRow and overwriteFile.
     */
    public static final String NEWLINE = "\n";
    public static final String COLON = ":";

    /**
     * Resolved once, when the class loads, from the external storage root; every file this class
     * writes lives here.
     */
    public static final String DATA_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PT_TripRecorder";

    /**
     * Bare file names; getFileForType places each one inside DATA_DIR.
     */
    public static final String CELL_TOWER_FILE = "cell_tower_data.csv";
    public static final String GPS_FILE = "gps_data.csv";
    public static final String ACTIVITY_FILE = "activity_recognition_data.csv";
    public static final String SENSOR_FILE = "sensor_data.csv";
    public static final String COMMON_FILE = "common_data.csv";
    public static final String BAROMETER_FILE = "barometer_data.csv";
    public static final String TRIP_FILE = "trip_data.csv";
    public static final String DEVICE_EVENTS_FILE = "device_events_data.csv";

    /**
     * Each code picks both the file in getFileForType and the column line in getHeader.
     */
    public static final int TYPE_CELL_TOWER = 0;
    public static final int TYPE_GPS = 1;
    public static final int TYPE_ACTIVITY = 2;
    public static final int TYPE_COMMON = 4;
    public static final int TYPE_BAROMETER = 5;
    public static final int TYPE_TRIP = 6;
    public static final int TYPE_DEVICE_EVENTS = 7;

    private static final String TRIP_EVENT_FIRED_KEY = "TRIP_EVENT_FIRED";
    private static final String OLD_TRIP_EVENT_FIRED_KEY = "OLD_TRIP_EVENT_FIRED";

    /**
     * Returns the column line written once at the top of a newly created file; each header starts
     * with time because appendRow puts the timestamp first in every row. A type with no case here,
     * such as TYPE_TRIP, gets the empty string, and no header line is written for it.
     */
    public static String getHeader(final int type) {
        String header = "";
        switch (type) {
            case TYPE_CELL_TOWER:
                header = "time,signature,type,location_area_code,cell_id,primary_scrambling_code,base_station_id,base_station_latitude,base_station_longitude,system_id,network_id";
                break;
            case TYPE_GPS:
                header = "time,latitude,longitude,speed,accuracy,course";
                break;
            case TYPE_ACTIVITY:
                header = "time,in_vehicle,on_bicycle,on_foot,still,unknown,tilting,walking,running";
                break;
            case TYPE_COMMON:
                header = "time,category,type,description";
                break;
            case TYPE_BAROMETER:
                header = "time,pressure";
                break;
            case TYPE_DEVICE_EVENTS:
                header = "time,intent_action,other_info";
                break;
        }
        return header;
    }

    /**
     * Any code not listed here, including TYPE_DEVICE_EVENTS itself, falls through to the default
     * and resolves to device_events_data.csv.
     */
    private static File getFileForType(final int type) {
        final String filename;
        switch (type) {
            case TYPE_CELL_TOWER:
                filename = CELL_TOWER_FILE;
                break;
            case TYPE_GPS:
                filename = GPS_FILE;
                break;
            case TYPE_ACTIVITY:
                filename = ACTIVITY_FILE;
                break;
            case TYPE_BAROMETER:
                filename = BAROMETER_FILE;
                break;
            case TYPE_COMMON:
                filename = COMMON_FILE;
                break;
            case TYPE_TRIP:
                filename = TRIP_FILE;
                break;
            default:
                filename = DEVICE_EVENTS_FILE;
                break;
        }

        final File dataDir = new File(DATA_DIR);
        // Runs on every call so the returned File can be opened for writing; the boolean result is
        // ignored, since mkdirs also returns false when the directory already exists.
        dataDir.mkdirs();

        return new File(dataDir, filename);
    }

    /**
     * overwriteFile() replaces the content of the CSV file with a single row.
     *
     * @param row - pass the string that is to be written in the file.
     * @throws IOException
     */
    public static void overwriteFile(final String row, final int type) throws IOException {
        final File file = getFileForType(type);

        // A failure to create the file is swallowed here; the FileOutputStream below then creates
        // the file or fails on its own, and that IOException reaches the caller.
        if (!file.exists()) {
                /* File did not exist so create new one */
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }

        // Opening with append set to false truncates the file, so afterwards it holds only row
        // plus a newline; unlike appendRow, no header and no timestamp are added.
        FileOutputStream fOut = new FileOutputStream(file, false);
        OutputStreamWriter myOutWriter =
                new OutputStreamWriter(fOut);
        try {
            myOutWriter.write(row + CsvLogger.NEWLINE);
            myOutWriter.flush();
        } finally {
            // Closing the writer also closes the underlying stream, so the second close has no
            // further effect.
            myOutWriter.close();
            fOut.close();
        }
    }

    /**
     * logs broadcast
     */
    public static void logBroadcast(final Context context, final Intent intent) throws IOException {
        // An intent with no action is ignored entirely, and neither file receives a row.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // Detail cells for the device-events row. It starts with a comma so that action + other
        // always yields at least two cells after the time: an unmatched action or a screen action
        // gives "<action>," with an empty other_info.
        String other = ",";
        final String deviceInfo;
        final BluetoothDevice btDevice;
        final String ntName;

        final String action = intent.getAction();
        // Each recognised action writes a category,type,description row to the common file; every
        // action, recognised or not, still reaches the device-events append at the end.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            appendRow(TYPE_COMMON, "Screen,Status,On");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            appendRow(TYPE_COMMON, "Screen,Status,Off");
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,UserPresent");
        } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,ConfigChanged");
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,AppInstalledOrUpdated");
        } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,AppUnInstalled");
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,AppUpdated");
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            appendRow(TYPE_COMMON, "Power,Status,Connected");
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            appendRow(TYPE_COMMON, "Power,Status,DisConnected");
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            appendRow(TYPE_COMMON, "Device,Event,Shutdown");
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // The intent's extras are not read here; the plug state comes from the AudioManager at
            // the moment the broadcast is handled.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isWiredHeadsetOn()) {
                appendRow(TYPE_COMMON, "HeadPhone,Status,PluggedIn");
                other = "," + "PluggedIn";
            } else {
                appendRow(TYPE_COMMON, "HeadPhone,Status,PluggedOut");
                other = "," + "PluggedOut";
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // Only a connect is logged in this branch; a disconnect is picked up from the
            // connectivity broadcast below, so any other Wi-Fi state change leaves other at its
            // default comma.
            if (DeviceUsageMonitor.isNetworkConnected(intent)) {
                final WifiManager wifiManager =
                        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // The SSID from the current connection info goes into a common row and into the
                // device-events detail.
                ntName = wifiManager.getConnectionInfo().getSSID();
                appendRow(TYPE_COMMON, "WiFi,Status,Connected");
                appendRow(TYPE_COMMON, "WiFi,SSID," + ntName);
                other = ",WiFiConnected,SSID=" + ntName;
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (DeviceUsageMonitor.isWifiDisconnected(intent)) {
                appendRow(TYPE_COMMON, "WiFi,Status,DisConnected");
                other = "," + "WiFiDisconnected";
            }
        } else if (Intent.ACTION_DOCK_EVENT.equals(action)) {
            // Are we docked?
            final Intent dockStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
            // Passing a null receiver returns the current sticky dock intent without registering
            // anything. The default -1 is used when the extra is absent, and because -1 differs
            // from EXTRA_DOCK_STATE_UNDOCKED it is treated as docked.
            int dockState = dockStatus.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
            // Are we docked in a car?
            final boolean isDocked = dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED;
            final boolean isCar = dockState == Intent.EXTRA_DOCK_STATE_CAR;
            // Three desk variants all map to a single Desk row; a docked state that is neither car
            // nor desk gets only the Docked and CodeConstant rows.
            final boolean isDesk = dockState == Intent.EXTRA_DOCK_STATE_DESK
                    || dockState == Intent.EXTRA_DOCK_STATE_HE_DESK
                    || dockState == Intent.EXTRA_DOCK_STATE_LE_DESK;
            appendRow(TYPE_COMMON, "Dock,Status," + (isDocked ? "Docked" : "UnDocked"));
            // The raw dock-state integer is logged as well, so dock types without a named row
            // still show up.
            appendRow(TYPE_COMMON, "Dock,CodeConstant," + dockState);
            if (isDocked) {
                if (isCar) {
                    appendRow(TYPE_COMMON, "Dock,Type,Car");
                }
                if (isDesk) {
                    appendRow(TYPE_COMMON, "Dock,Type,Desk");
                }
            }

            other = ",EXTRA_DOCK_STATE=" + dockState;
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // deviceInfo holds its own comma, so the bond rows carry name and address as two extra
            // cells after the status, for example ",Paired,Name:…,Address:…".
            deviceInfo = "Name:" + btDevice.getName() + ",Address:" + btDevice.getAddress();
            // A missing bond-state extra defaults to BOND_NONE and is logged as Unpaired; any
            // other value leaves other at its default.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (bondState == BluetoothDevice.BOND_BONDED) {
                appendRow(TYPE_COMMON, "Bluetooth,Status,Paired");
                other = "," + "Paired" + "," + deviceInfo;
            } else if (bondState == BluetoothDevice.BOND_BONDING) {
                appendRow(TYPE_COMMON, "Bluetooth,Status,Pairing");
                other = "," + "Pairing" + "," + deviceInfo;
            } else if (bondState == BluetoothDevice.BOND_NONE) {
                appendRow(TYPE_COMMON, "Bluetooth,Status,Unpaired");
                other = "," + "Unpaired" + "," + deviceInfo;
            }
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            appendRow(TYPE_COMMON, "Bluetooth,Status,DeviceFound");
            other = "," + "DeviceFound" + "," + btDevice.getName() + "," + btDevice.getAddress();
        }
        // Runs for every non-null action, after any common rows: the raw action string plus the
        // detail collected above goes to the device-events file.
        appendRow(TYPE_DEVICE_EVENTS, action + other);
    }

    /**
     * Appends one row with the current formatted time in front. For example,
     * "Power,Status,Connected" becomes "<time>,Power,Status,Connected" under the common header's
     * time,category,type,description columns. Every exception, including I/O failures, is caught
     * and printed, so callers never see the declared IOException.
     */
    public static void appendRow(final int type, final String row) throws IOException {

        try {
            final File file = getFileForType(type);

            String header = null;

            // A header is chosen only when this call creates the file, so an existing file never
            // gets a second header; if creation fails, header stays null and the append is still
            // attempted.
            if (!file.exists()) {
                /* File did not exist so create new one and header */
                try {
                    file.createNewFile();
                    header = getHeader(type);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            final FileOutputStream fOut = new FileOutputStream(file, true);
            final OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

            try {
                if (header != null) {
                    // An empty header, as returned for types without a getHeader case, writes no
                    // line at all.
                    if (!header.equals("")) {
                        myOutWriter.write(header + NEWLINE);
                    }
                }

                myOutWriter.write(DateFormatter.format(new Date()) + "," + row + NEWLINE);

                myOutWriter.flush();
            } finally {
                myOutWriter.close();
                fOut.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a row from data[2] through data[9]. These eight values fill the eight columns after
     * time in the activity header, so data needs at least ten elements; indices 0 and 1 are not
     * written. Nothing is logged unless isDriving reports true for this context.
     */
    public static void logActivityRecord(final Context context, final String[] data) {
        try {
            if (ValterexController.isDriving(context)) {
                String row = data[2] + "," + data[3] + "," + data[4] + "," + data[5] + ","
                        + data[6] + "," + data[7] + "," + data[8] + "," + data[9];
                CsvLogger.appendRow(CsvLogger.TYPE_ACTIVITY, row);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every entry in DATA_DIR whose name does not end in .zip, including all CSV files, so
     * later appends start new files with fresh headers. A failure on one entry is ignored and the
     * loop moves on.
     */
    public static void deleteNonZipFiles() {
        final File dataDir = new File(DATA_DIR);
        if (dataDir.isDirectory()) {
            final String[] children = dataDir.list();
            for (int i = 0; i < children.length; i++) {
                try {
                    final File child = new File(dataDir, children[i]);
                    if (!child.getName().endsWith(".zip")) {
                        child.delete();
                    }
                } catch (Exception e) {
                }

            }
        }
    }
}
