/*
 * Records sensor readings in repeated timed windows on a handler thread of its own and hands each
 * window's data, as JSON, to a LoggingCallback. startLogging resets the run state and posts
 * MSG_START after the requested delay. MSG_START creates a fresh StatsAggregator, schedules
 * MSG_STOP after the configured recording length and registers the sensors enabled in SdkSettings.
 * MSG_STOP unregisters them, schedules the next MSG_START after the interval delay unless the run
 * limit is reached, and passes the aggregated data to the callback. Sensor events are mapped to
 * named values by recordSensorEvent.
 */
package mobi.valterex.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import mobi.valterex.sdk.ParkingEvents.ParkingEvent;
import mobi.valterex.sdk.app.test.TestAppLog;

import org.json.JSONObject;

import unnamed.ParkingLogger;

public class SensorLogger extends Handler implements SensorEventListener
{
	/**
	 * what codes for the two messages this handler posts to itself.
	 */
	private static final int MSG_STOP = 0;
	private static final int MSG_START = 1;
	/**
	 * Passing this as runs repeats windows until stopLogging is called.
	 */
	public static final int UNLIMITED_RUNS = -1;
	private SensorManager sensorManager;
	private StatsAggregator dataBuffer;
	private LoggingCallback listener;
	private ParkingEvent detectionState;
	private Context context;
	private int runLimit = UNLIMITED_RUNS;
	/**
	 * Number of completed windows in the current session, compared against runLimit in MSG_STOP.
	 */
	private int runCount = 0;

	public SensorLogger(Context context)
	{
		// Binds this handler to the looper of a newly started LooperThread, so each SensorLogger
		// processes its messages on a thread of its own.
		super(new LooperThread("TMSensorController_Thread").startAndGetLooper());
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.context = context;
	}

	public void startLogging(ParkingEvent state, LoggingCallback callback, long delay, int runs)
	{
		try
		{
			// A session is already running if a callback is set, so it is stopped before the new
			// one begins.
			if(isLogging())
			{
				try
				{
					stopLogging();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			detectionState = state;
			runLimit = runs;
			runCount = 0;
			listener = callback;
			dataBuffer = new StatsAggregator();
			ParkingLogger.log("TM_SENSOR_CONTROLLER_STARTED, " + detectionState.name());
			// delay is in milliseconds, and the first window starts only when MSG_START is
			// handled.
			sendEmptyMessageDelayed(MSG_START, delay);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean isLogging()
	{
		return listener != null;
	}

	public void stopLogging()
	{
		try
		{
			// Sensors are unregistered first so that no further events are recorded while the
			// buffer is being dropped below.
			unregisterSensors();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			try
			{
				// A null token removes every pending MSG_START and MSG_STOP for this handler.
				removeCallbacksAndMessages(null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if(listener != null)
				{
					// After the looper quits, its thread ends and messages later sent to this
					// handler are not delivered.
					getLooper().quit();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			dataBuffer = null;
			System.gc();
			// Logs the state given to the most recent startLogging call.
			ParkingLogger.log("TM_SENSORCONTROLLER_STOPPED, " + detectionState.name());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void registerSensors()
	{
		// Settings are read again at each window start, so changes made between windows apply from
		// the next window.
		SdkSettings settings = SdkSettings.getInstance(context);
		// Recording this empty array for each enabled sensor calls add with a null value for every
		// one of its keys before any reading arrives, because valueAt returns null for
		// out-of-range indexes.
		float[] dummy = new float[0];
		if(settings.getBooleanValue(SdkSettings.ACCELERATION_ENABLED_KEY, false))
		{
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
			recordSensorEvent(Sensor.TYPE_LINEAR_ACCELERATION, dummy);
			// The stored frequency is passed as the sampling period in microseconds; an unset key
			// gives 10000.
			int frequency = settings.getIntValue(SdkSettings.ACCELERATION_FREQUENCY_KEY, SdkSettings.DEFAULT_SENSOR_FREQUENCY);
			sensorManager.registerListener(this, sensor, frequency);
		}
		if(settings.getBooleanValue(SdkSettings.ROTATION_ENABLED_KEY, false))
		{
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			recordSensorEvent(Sensor.TYPE_GYROSCOPE, dummy);
			int frequency = settings.getIntValue(SdkSettings.ROTATION_FREQUENCY_KEY, SdkSettings.DEFAULT_SENSOR_FREQUENCY);
			sensorManager.registerListener(this, sensor, frequency);
		}
		if(settings.getBooleanValue(SdkSettings.ROTATION_VECTOR_ENABLED_KEY, false))
		{
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			recordSensorEvent(Sensor.TYPE_ROTATION_VECTOR, dummy);
			int frequency = settings.getIntValue(SdkSettings.ROTATION_VECTOR_FREQUENCY_KEY, SdkSettings.DEFAULT_SENSOR_FREQUENCY);
			sensorManager.registerListener(this, sensor, frequency);
		}
		if(settings.getBooleanValue(SdkSettings.GEOMAGNETIC_ROTATION_VECTOR_ENABLED_KEY, false))
		{
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
			recordSensorEvent(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, dummy);
			int frequency = settings.getIntValue(SdkSettings.GEOMAGNETIC_ROTATION_VECTOR_FREQUENCY_KEY, SdkSettings.DEFAULT_SENSOR_FREQUENCY);
			sensorManager.registerListener(this, sensor, frequency);
		}
		if(settings.getBooleanValue(SdkSettings.GAME_ROTATION_VECTOR_ENABLED_KEY, false))
		{
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
			recordSensorEvent(Sensor.TYPE_GAME_ROTATION_VECTOR, dummy);
			int frequency = settings.getIntValue(SdkSettings.GAME_ROTATION_VECTOR_FREQUENCY_KEY, SdkSettings.DEFAULT_SENSOR_FREQUENCY);
			sensorManager.registerListener(this, sensor, frequency);
		}
		if(settings.getBooleanValue(SdkSettings.AZIMUTH_PITCH_ROLL_ENABLED_KEY, false))
		{
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			recordSensorEvent(Sensor.TYPE_ORIENTATION, dummy);
			int frequency = settings.getIntValue(SdkSettings.AZIMUTH_PITCH_ROLL_FREQUENCY_KEY, SdkSettings.DEFAULT_SENSOR_FREQUENCY);
			sensorManager.registerListener(this, sensor, frequency);
		}
	}

	private void unregisterSensors()
	{
		if(sensorManager != null)
		{
			// Removes this listener from every sensor it was registered for.
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		recordSensorEvent(event.sensor.getType(), event.values);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	};

	public void recordSensorEvent(int type, float[] values)
	{
		try
		{
			// Each sensor type maps value positions to fixed key names; types without a case, such
			// as those never registered, record nothing.
			switch(type)
			{
				case Sensor.TYPE_LINEAR_ACCELERATION:
					dataBuffer.add("acceleration_x", valueAt(values, 0));
					dataBuffer.add("acceleration_y", valueAt(values, 1));
					dataBuffer.add("acceleration_z", valueAt(values, 2));
					break;
				case Sensor.TYPE_GYROSCOPE:
					dataBuffer.add("rotation_x", valueAt(values, 0));
					dataBuffer.add("rotation_y", valueAt(values, 1));
					dataBuffer.add("rotation_z", valueAt(values, 2));
					break;
				case Sensor.TYPE_ROTATION_VECTOR:
					dataBuffer.add("rotation_vector_x", valueAt(values, 0));
					dataBuffer.add("rotation_vector_y", valueAt(values, 1));
					dataBuffer.add("rotation_vector_z", valueAt(values, 2));
					dataBuffer.add("rotation_vector_cos", valueAt(values, 3));
					dataBuffer.add("rotation_vector_radian", valueAt(values, 4));
					break;
				case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
					dataBuffer.add("geomagnetic_rotation_vector_x", valueAt(values, 0));
					dataBuffer.add("geomagnetic_rotation_vector_y", valueAt(values, 1));
					dataBuffer.add("geomagnetic_rotation_vector_z", valueAt(values, 2));
					dataBuffer.add("geomagnetic_rotation_vector_cos", valueAt(values, 3));
					dataBuffer.add("geomagnetic_rotation_vector_radian", valueAt(values, 4));
					break;
				case Sensor.TYPE_GAME_ROTATION_VECTOR:
					dataBuffer.add("game_rotation_vector_x", valueAt(values, 0));
					dataBuffer.add("game_rotation_vector_y", valueAt(values, 1));
					dataBuffer.add("game_rotation_vector_z", valueAt(values, 2));
					dataBuffer.add("game_rotation_vector", valueAt(values, 3));
					break;
				case Sensor.TYPE_ORIENTATION: // azimuth pitch roll for android
					dataBuffer.add("azimuth", valueAt(values, 0));
					dataBuffer.add("pitch", valueAt(values, 1));
					dataBuffer.add("roll", valueAt(values, 2));
					break;
				case Sensor.TYPE_PRESSURE:
					dataBuffer.add("pressure", valueAt(values, 0));
					break;
				default:
			}
		}
		catch(Exception e)
		{
			// samples that cannot be recorded are dropped silently
		};
	}

	private Double valueAt(float[] values, int index)
	{
		// Returns null instead of throwing when the event has fewer values: with three values,
		// index 4 gives null.
		Double result = null;
		if(values.length > index)
		{
			result = (double) values[index];
		}
		return result;
	}

	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		boolean stop = false;

		SdkSettings settings = SdkSettings.getInstance(context);
		switch(msg.what)
		{
			case MSG_START:
				// Replaces any buffer from an earlier window, so each callback receives only the
				// current window's samples.
				dataBuffer = new StatsAggregator();
				TestAppLog.sendLog("Sensor logging started.", TestAppLog.LOGGING_DETAIL);
				// MSG_STOP is scheduled before the sensors are registered; with the 120 s default
				// it fires 120,000 ms later.
				sendEmptyMessageDelayed(MSG_STOP, settings.getIntValue(SdkSettings.RECORDING_LENGTH_KEY,
						SdkSettings.RECORDING_LENGTH_DEFAULT_SECONDS) * 1000L);
				registerSensors();
				break;
			case MSG_STOP: // triggered after capture logging interval
			{
				TestAppLog.sendLog("Sensor logging finished.", TestAppLog.LOGGING_DETAIL);
				unregisterSensors();
				// With the defaults, the next window starts 300,000 ms after this stop, so windows
				// begin every 420 s.
				long intervalDelay = settings.getIntValue(SdkSettings.INTERVAL_DELAY_KEY,
						SdkSettings.INTERVAL_DELAY_DEFAULT_SECONDS);
				if(runLimit == UNLIMITED_RUNS)
				{
					sendEmptyMessageDelayed(MSG_START, intervalDelay * 1000L);
				}
				else
				{
					runCount++;
					// With runs = 2, the first stop makes runCount 1 and schedules another window,
					// and the second makes it 2 and stops. runs = 0 or 1 gives a single window.
					if(runCount < runLimit)
					{
						sendEmptyMessageDelayed(MSG_START, intervalDelay * 1000L);
					}
					else
					{
						stop = true;
					}
				}
				// The callback runs on this handler's thread with the window's data before
				// stopLogging, so the last window is also delivered.
				listener.onLoggingFinished(detectionState, dataBuffer.toJson());
				if(stop)
				{
					stopLogging();
				}
				dataBuffer = null;
				System.gc();
				break;
			}
		}
	}

	/**
	 * Only VACATED and PARKED have labels; every other event yields an empty string.
	 */
	public static String getStateLabel(ParkingEvent detectionState)
	{
		String state = "";
		switch(detectionState)
		{
			case VACATED:
				state = "Pre-Vacated";
				break;
			case PARKED:
				state = "Post-Vacated";
				break;
			default:
				break;
		}
		return state;
	}

	public interface LoggingCallback
	{
		/**
		 * Called once per finished window on the logger's own thread, with the state given to
		 * startLogging and that window's aggregated data.
		 */
		public void onLoggingFinished(ParkingEvent detectionState, JSONObject data);
	}
}
