/*
 * Records barometer readings and cell changes as CSV rows while the service runs. startLogging
 * starts it; onStartCommand registers a pressure listener and a cell location listener, and each
 * callback passes a row to CsvLogger.appendRow under its own type. stopLogging ends it, and
 * onDestroy removes both listeners. The static lastCellLocation is the state shared with callers,
 * who can clear it to force the next cell to be written.
 */
package mobi.valterex.sdk.detection.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import unnamed.CsvLogger;

/**
 * Service that appends barometer readings and cell changes to their CSV files while a trip is
 * recorded; the twin of SensorLoggerService.
 */
public class PressureLoggerService extends Service
{
    /**
     * The last cell written; cleared when a trip starts so that its first cell is written too.
     */
    public static String lastCellLocation = "";

    /**
     * Set in onStartCommand and null before it, so onDestroy checks both managers for null and a
     * stop before any start does nothing.
     */
    private SensorManager sensorManager;
    private TelephonyManager telephonyManager;

    /**
     * Any failure to start the service is printed and swallowed, so the caller goes on without
     * logging.
     */
    public static void startLogging(Context context)
    {
        try
        {
            context.startService(new Intent(context, PressureLoggerService.class));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Failures here are dropped without even a trace.
     */
    public static void stopLogging(Context context)
    {
        try
        {
            context.stopService(new Intent(context, PressureLoggerService.class));
        }
        catch (Exception ignore)
        {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Both registrations share one try block, so a failure here also skips the cell
            // listener below.
            sensorManager.registerListener(pressureListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The system does not recreate the service after killing it; logging resumes only on the
        // next startLogging.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Guards against a destroy that follows a start whose registration never ran.
            if (sensorManager != null)
                sensorManager.unregisterListener(pressureListener);
            if (telephonyManager != null)
                telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    private final SensorEventListener pressureListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            try
            {
                // values[0] is the air pressure in hPa, written as one column, e.g. 1013.25f
                // becomes "1013.25".
                CsvLogger.appendRow(CsvLogger.TYPE_BAROMETER, String.valueOf(event.values[0]));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    /**
     * Writes a row only when the cell differs from the last one written.
     */
    private final PhoneStateListener cellListener = new PhoneStateListener()
    {
        @Override
        public void onCellLocationChanged(CellLocation location)
        {
            // The cell is compared by its toString text, and lastCellLocation is static, so a cell
            // seen by an earlier instance in the same process is skipped too.
            if (location == null || location.toString().equals(lastCellLocation))
                return;
            // Updated before the write, so a failed append is not retried for this cell.
            lastCellLocation = location.toString();
            try
            {
                // A GSM cell with lac 1234, cid 5678 and psc -1 gives
                // "\"<text>\",GSM,1234,5678,-1,,,,,", which has the type plus eight columns, as
                // every CDMA row does.
                CsvLogger.appendRow(CsvLogger.TYPE_CELL_TOWER, "\"" + lastCellLocation + "\"," + describe(location));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fills the type and the GSM or the CDMA columns of the cell tower file, leaving the others
     * empty.
     */
    private static String describe(CellLocation location)
    {
        if (location instanceof GsmCellLocation)
        {
            GsmCellLocation gsm = (GsmCellLocation) location;
            return "GSM," + gsm.getLac() + "," + gsm.getCid() + "," + gsm.getPsc() + ",,,,,";
        }
        CdmaCellLocation cdma = (CdmaCellLocation) location;
        return "CDMA,,,," + cdma.getBaseStationId() + "," + cdma.getBaseStationLatitude() + ","
                + cdma.getBaseStationLongitude() + "," + cdma.getSystemId() + "," + cdma.getNetworkId();
    }
}
