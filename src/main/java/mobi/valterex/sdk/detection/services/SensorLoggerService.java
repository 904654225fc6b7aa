/*
 * Records motion and orientation sensor readings as rows appended to a CSV file while the service
 * is started. onStartCommand opens the writer and registers one shared listener for six sensors.
 * Each event is copied and handed to a background task, which calls processEvent to format the
 * values; appendRecord pads them into that sensor's columns, and writeLine appends the row. The
 * static isRunning flag is set on start and cleared in onDestroy, so late tasks drop their event
 * and unregister, and onDestroy closes the writer. Pitch values from the orientation sensor also
 * feed a 100-sample moving average read through getAveragePitch.
 */
package mobi.valterex.sdk.detection.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import unnamed.CsvLogger;
import unnamed.DateFormatter;

public class SensorLoggerService extends Service
{
    /**
     * Static so queued tasks and other classes can see whether logging is active; processEvent
     * drops events once it is false.
     */
    public static boolean isRunning = false;
    public static final String FILE_NAME = "sensor_data.csv";

    /**
     * Built from CsvLogger's data directory path when the class loads; openWriter creates the
     * directories on demand.
     */
    private static File dataDir = new File(CsvLogger.DATA_DIR);
    private SensorManager sensorManager;
    private SensorEventListener listener;
    private Sensor rotationVectorSensor;
    private Sensor accelerometer;
    private Sensor gyroscope;
    private Sensor gameRotationVectorSensor;
    private Sensor geomagneticRotationVectorSensor;
    private Sensor orientationSensor;
    /**
     * Opened lazily by openWriter in append mode and shared by every writeLine call; it stays null
     * if opening fails.
     */
    private BufferedWriter writer;
    /**
     * Static so getAveragePitch can read it without an instance; it is replaced with an empty list
     * each time the service is created.
     */
    private static MovingAverageList pitchAverage;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Holds at most the last 100 pitch samples.
        pitchAverage = new MovingAverageList(100);
    }

    /**
     * Exceptions from startService are printed and not rethrown, so callers get no failure signal.
     */
    public static void startLogging(Context context)
    {
        try
        {
            context.startService(new Intent(context, SensorLoggerService.class));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from stopService is swallowed silently; stopping leads to onDestroy, which
     * unregisters the sensors and closes the file.
     */
    public static void stopLogging(Context context)
    {
        try
        {
            context.stopService(new Intent(context, SensorLoggerService.class));

        }
        catch (Exception ignore)
        {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Set before registration so events arriving right after it are processed rather than
        // dropped.
        isRunning = true;

        try
        {
            // The writer is opened before sensors are registered so the first rows have a file to
            // go to. A repeat start keeps the existing writer and registers the same cached
            // listener again.
            openWriter();
            registerSensors();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Not sticky: if the system kills the process, the service is not recreated until
        // startLogging is called again.
        return START_NOT_STICKY;
    }

    private void openWriter()
    {
        // Returns at once when a writer is already open, which lets writeLine call this before
        // every row.
        if (writer == null)
        {
            dataDir.mkdirs();
            File outputFile = new File(dataDir, FILE_NAME);
            // Checked before opening, because FileWriter in append mode creates the file, after
            // which a new file could no longer be told apart from an old one.
            boolean exists = outputFile.exists();
            try
            {
                String columns = "";
                if (!exists)
                {
                    outputFile.createNewFile();
                    columns = "time,acceleration_x,acceleration_y,acceleration_z,rotation_x,rotation_y,rotation_z,rotation_vector_x,rotation_vector_y,rotation_vector_z,rotation_vector_cos,rotation_vector_radian,geomagnetic_rotation_vector_x,geomagnetic_rotation_vector_y,geomagnetic_rotation_vector_z,geomagnetic_rotation_vector_cos,geomagnetic_rotation_vector_radian,game_rotation_vector_x,game_rotation_vector_y,game_rotation_vector_z,game_rotation_vector,azimuth,pitch,roll";
                }
                // Append mode keeps rows from earlier sessions; the header is written only for a
                // new file, so the 24 columns appear once at the top.
                writer = new BufferedWriter(new FileWriter(outputFile, true));
                if (!exists)
                {
                    writer.append(columns + "\n");
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Unregistering comes first so no new events are queued; tasks already queued see
            // isRunning false and return without writing.
            unregisterSensors();
            isRunning = false;
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service runs only as a started service.
        return null;
    }

    public void unregisterSensors()
    {
        if (sensorManager != null)
        {
            // getListener returns the cached listener, so this removes it from every sensor it was
            // registered for.
            sensorManager.unregisterListener(getListener());
        }
    }

    private void registerSensors()
    {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gameRotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        geomagneticRotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // 10000 is the sampling period in microseconds, a requested rate of 100 readings a second;
        // the system may deliver faster or slower.
        sensorManager.registerListener(getListener(), accelerometer, 10000);
        sensorManager.registerListener(getListener(), rotationVectorSensor, 10000);
        sensorManager.registerListener(getListener(), gyroscope, 10000);
        sensorManager.registerListener(getListener(), gameRotationVectorSensor, 10000);
        sensorManager.registerListener(getListener(), geomagneticRotationVectorSensor, 10000);
        sensorManager.registerListener(getListener(), orientationSensor, 10000);
    }

    /**
     * Builds one listener on first call and reuses it, so registration and unregistration refer to
     * the same object.
     */
    public SensorEventListener getListener()
    {
        if (listener == null)
        {
            listener = new SensorEventListener()
            {
                @Override
                public void onSensorChanged(final SensorEvent event)
                {

                    try
                    {
                        // Each event is handed to an AsyncTask so that parsing and disk writes
                        // happen off the thread delivering sensor events. Its values are copied
                        // here, because the framework reuses the event for later readings.
                        new SensorEventTask().execute(new Object[]{event, event.values.clone()});
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                public void onAccuracyChanged(Sensor sensor, int param)
                {

                }
            };
        }
        return listener;
    }

    /**
     * Runs on an AsyncTask thread. Each sensor type needs a minimum value count: 3 for
     * acceleration, gyroscope and orientation, 4 for game rotation, and 5 for rotation and
     * geomagnetic vectors. Shorter arrays return early and do not count toward the flush.
     */
    public void processEvent(SensorEvent event, float[] values)
    {
        if (!isRunning)
        {
            unregisterSensors();
            return;
        }

        try
        {
            StringBuilder sb = new StringBuilder(10);
            switch (event.sensor.getType())
            {
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    if (values == null || values.length < 3)
                    {
                        return;
                    }

                    sb.append(values[0]).append(",").append(values[1]).append(",").append(values[2]);
                    appendRecord(sb.toString(), LogCategory.ACCELEROMETER);

                    break;

                case Sensor.TYPE_ROTATION_VECTOR:
                    if (values == null || values.length < 5)
                    {
                        return;
                    }

                    sb.append(values[0]).append(",").append(values[1]).append(",").append(values[2]).append(",").append(values[3]).append(",").append(values[4]);
                    appendRecord(sb.toString(), LogCategory.ROTATION_VECTOR);

                    break;

                case Sensor.TYPE_GYROSCOPE:
                    if (values == null || values.length < 3)
                    {
                        return;
                    }

                    sb.append(values[0]).append(",").append(values[1]).append(",").append(values[2]);
                    appendRecord(sb.toString(), LogCategory.GYROSCOPE);
                    break;

                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    if (values == null || values.length < 4)
                    {
                        return;
                    }

                    sb.append(values[0]).append(",").append(values[1]).append(",").append(values[2]).append(",").append(values[3]);
                    appendRecord(sb.toString(), LogCategory.GAME_ROTATION_VECTOR);
                    break;

                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    if (values == null || values.length < 5)
                    {
                        return;
                    }

                    sb.append(values[0]).append(",").append(values[1]).append(",").append(values[2]).append(",").append(values[3]).append(",").append(values[4]);
                    appendRecord(sb.toString(), LogCategory.GEOMAGNETIC_ROTATION_VECTOR);
                    break;

                case Sensor.TYPE_ORIENTATION:
                    if (values == null || values.length < 3)
                    {
                        return;
                    }

                    sb.append(values[0]).append(",").append(values[1]).append(",").append(values[2]);
                    appendRecord(sb.toString(), LogCategory.ORIENTATION);
                    // values[1] of the orientation sensor fills the pitch column, and only these
                    // values feed the moving average.
                    pitchAverage.addSample(values[1]);
                    break;
            }

            // Counts every event that passed its length check, including unmatched sensor types.
            // The 109th such event flushes the buffer and resets the count, so up to 108 rows may
            // be held in memory unwritten.
            sampleCount++;
            if (sampleCount > 108)
            {
                sampleCount = 0;
                writer.flush();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Mean pitch over up to the last 100 orientation events; with no samples yet, 0 divided by 0
     * gives NaN.
     */
    public static float getAveragePitch()
    {
        return pitchAverage.average();
    }

    // Keeps a running sum over the most recent samples, dropping the oldest once full
    public class MovingAverageList extends ArrayList
    {
        /**
         * Kept in step with the list contents, so average needs no loop.
         */
        float sum;
        int capacity = 0;

        @Override
        public boolean add(Object object)
        {
            // Routes plain add through addSample so the sum and the capacity limit hold; a
            // non-Float object fails with ClassCastException.
            return addSample((Float) object);
        }

        public MovingAverageList(int size) {
            capacity = size;
        }

        public boolean addSample(Float value)
        {
            // Once the list is full, the oldest sample is removed and subtracted before the new
            // one is added. With capacity 3 and samples 1, 2, 3 the sum is 6; adding 4 removes 1,
            // giving a sum of 9 and an average of 3.
            if (this.size() == capacity)
            {
                Float rem = (Float) get(0);
                sum = sum - rem;
                remove(0);
            }
            // super.add is needed here because this class's add calls addSample and would recurse.
            super.add(value);
            sum = sum + value;
            return true;
        }

        public float average()
        {
            return sum / this.size();
        }

    }

    public enum LogCategory
    {
        LOCATION,
        ACTIVITY,
        EVENT,
        ACCELEROMETER,
        GYROSCOPE,
        GAME_ROTATION_VECTOR,
        GEOMAGNETIC_ROTATION_VECTOR,
        ROTATION_VECTOR,
        ORIENTATION,
        EXCEPTION;

        public static LogCategory fromName(String enumName)
        {
            // Throws IllegalArgumentException for a name with no matching constant.
            return Enum.valueOf(LogCategory.class, enumName);
        }

        public static LogCategory[] copyValues()
        {
            // Gives callers an array of their own to change.
            return values().clone();
        }
    }

    /**
     * Prefixes the current time as formatted by DateFormatter, then pads every row to the header's
     * 24 columns. For example, a gyroscope record gets four commas before it (three empty
     * acceleration columns) and seventeen after, so it fills columns 5 to 7. A category without a
     * case, such as LOCATION, yields a row holding only the time.
     */
    public void appendRecord(String record, LogCategory category)
    {
        StringBuilder sb = new StringBuilder(50);
        sb.append(DateFormatter.format(new Date()));
        // Pad with empty columns so the values land in this sensor's CSV columns
        switch (category)
        {
            case ACCELEROMETER:
                sb.append(",").append(record).append(",,,,,,,,,,,,,,,,,,,,");
                break;

            case ROTATION_VECTOR:
                sb.append(",,,,,,,").append(record).append(",,,,,,,,,,,,");
                break;

            case GYROSCOPE:
                sb.append(",,,,").append(record).append(",,,,,,,,,,,,,,,,,");
                break;

            case GAME_ROTATION_VECTOR:
                sb.append(",,,,,,,,,,,,,,,,,").append(record).append(",,,");
                break;

            case GEOMAGNETIC_ROTATION_VECTOR:
                sb.append(",,,,,,,,,,,,").append(record).append(",,,,,,,");
                break;

            case ORIENTATION:
                sb.append(",,,,,,,,,,,,,,,,,,,,,").append(record);
                break;
        }

        writeLine(sb.toString());
    }


    /**
     * Raw AsyncTask whose parameters are an event and a copy of its values, in that order, as
     * packed by the listener.
     */
    private class SensorEventTask extends AsyncTask
    {
        protected Void handleEvent(SensorEvent event, float[] values)
        {
            try
            {
                SensorLoggerService.this.processEvent(event, values);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return handleEvent((SensorEvent) objects[0], (float[]) objects[1]);
        }
    }


    /**
     * Rows counted since the last flush; processEvent increments and resets it.
     */
    private int sampleCount = 0;
    /**
     * Synchronized so rows from tasks on different threads are not interleaved in the writer; it
     * reopens the writer first if none is open.
     */
    private synchronized void writeLine(String line)
    {
        try
        {
            openWriter();
            writer.append(line+"\n");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
