/*
 * Stores the SDK's configuration in one private SharedPreferences file, with a typed getter and
 * setter for each setting that returns a fixed default when the key was never written. Three
 * setters (auto detection, full precision, search) also send an in-process local broadcast whose
 * action string is the preference key itself, so receivers can react and read the new value back.
 * A single lazily created instance registers itself as a change listener on that file. Generic
 * get/put methods let other classes, such as SensorLogger, read and write keys declared here as
 * public constants, including the transport-mode prediction sensor settings.
 */
package mobi.valterex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import unnamed.TransportMode;
import unnamed.TripTracker;

public class SdkSettings implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Keys written as bare strings, without the PREFS_NAME prefix, still live in the same
	 * preferences file but under these literal names.
	 */
	public static final String AZIMUTH_PITCH_ROLL_FREQUENCY_KEY = "server_transport_mode_prediction_azimuth_pitch_roll_frequency";
	public static final String PRESSURE_ENABLED_KEY = "server_transport_mode_prediction_pressure_enabled";
	public static final String PRESSURE_FREQUENCY_KEY = "server_transport_mode_prediction_pressure_frequency";
	public static final String SECONDS_SINCE_LAST_ACTIVE_ENABLED_KEY = "server_seconds_since_last_active_enabled";
	public static final String CALLBACK_MODE_KEY = "server_transport_mode_prediction_callback_mode";
	/**
	 * The two second-based defaults are converted to milliseconds by SensorLogger: 120 s gives a
	 * 120,000 ms recording window, and 300 s gives a 300,000 ms pause before the next window.
	 */
	public static final long ZERO_DELAY = 0L;
	public static final int RECORDING_LENGTH_DEFAULT_SECONDS = 120;
	public static final int INTERVAL_DELAY_DEFAULT_SECONDS = 300;

	public static final long DEFAULT_SAMPLE_DELAY = 10L;
	/**
	 * SensorLogger passes this to SensorManager.registerListener as the sampling period in
	 * microseconds, so 10000 means one sample about every 10 ms (about 100 Hz).
	 */
	public static final int DEFAULT_SENSOR_FREQUENCY = 10000;

	/**
	 * Default returned by getActivityRecognitionDelay when the key is unset.
	 */
	public static final long DEFAULT_RECOGNITION_DELAY = 3L;
	/**
	 * Holds the process-wide instance, which is set once by getInstance and never cleared.
	 */
	private static SdkSettings INSTANCE;
	private static final String PREFS_NAME = "mobi.valterex.sdk.SETTINGS";

	private static final String AUTO_DETECTION_KEY = PREFS_NAME + ".AUTO_DETECTION";
	private static final String FULL_PRECISION_KEY = PREFS_NAME + ".FULL_PRECISION";
	private static final String SEARCH_KEY = PREFS_NAME + ".SEARCH";
	private static final String PARKING_KEY = PREFS_NAME + ".PARKING";
	private static final String ADVERT_ID_KEY = PREFS_NAME + ".ADVERT_ID";
	private static final String VACATED_DETECTION_STATUS_KEY = PREFS_NAME + ".PREF_SERVER_VACATED_DETECTION_STATUS";
	private static final String SEARCH_DETECTION_STATUS_KEY = PREFS_NAME + ".PREF_SERVER_SEARCH_DETECTION_STATUS";
	private static final String PARKED_DETECTION_STATUS_KEY = PREFS_NAME + ".PREF_SERVER_PARKED_DETECTION_STATUS";
	private static final String VALID_API_KEY_FLAG = PREFS_NAME + ".IS_VALID_API_KEY";
	private static final String SONY_STAMINA_STATUS_KEY = PREFS_NAME + ".PREF_SERVER_SONY_STAMINA_STATUS";
	public static final String BATTERY_START_TIME_KEY = PREFS_NAME + ".PREF_BATTERY_START_TIME_STAMP";
	private static final String DEVICE_USAGE_KEY = PREFS_NAME + ".PREF_SERVER_DEVICE_USAGE";
	private static final String TRIP_RECORDING_STATUS_KEY = PREFS_NAME + "PREF_TRIP_RECORDING_STATUS";
	private static final String TRIP_RECORDING_MAX_MILLIS_KEY = PREFS_NAME + "PREF_TRIP_RECORDING_MAX_MILLIS";
	private static final String PAUSE_TRIP_ON_MIN_BATTERY_KEY = PREFS_NAME + "PREF_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY";
	private static final String ACTIVITY_RECOGNITION_DELAY_KEY = "PREF_SERVER_ACTIVITY_RECOGNITION_DELAY";
	private static final String CELL_CHANGE_HIGH_PRECISION_KEY = "PREF_SERVER_CELL_CHANGE_AND_GEOFENCING_IN_HIGH_PRECISION_MODE_ENABLED";
	public static final String BATTERY_START_LEVEL_KEY = PREFS_NAME + ".PREF_BATTERY_START_LEVEL";
	public static final String LAST_CHARGING_TIME_KEY = PREFS_NAME + ".PREF_LAST_CHARGING_TIME_STAMP";
	public static final String BATTERY_REPORTING_INTERVAL_KEY = PREFS_NAME + ".PREF_BATTERY_REPORTING_INTERVAL";
	public static final long DEFAULT_LONG_ONE_A = 1L;
	public static final long DEFAULT_LONG_ONE_B = 1L;
	public static final long DEFAULT_LONG_ONE_C = DEFAULT_LONG_ONE_A;
	public static final String ADVERTISING_TRACKING_KEY = "advertising_tracking_enabled";
	public static final long DEFAULT_LONG_ONE_D = DEFAULT_LONG_ONE_B;
	public static final String SERVER_TRIP_RECORDING_STATUS_KEY = PREFS_NAME + ".PREF_SERVER_TRIP_RECORDING_STATUS";
	/**
	 * getTripRecordingMaxMillis multiplies this by 1000, so an unset limit is 3,600,000 ms (one
	 * hour).
	 */
	public static final long DEFAULT_ONE_HOUR_SECONDS = 3600;
	/**
	 * Default for the pause-on-minimum-battery threshold, so an unset value reads as 0.
	 */
	public static final float DEFAULT_ZERO_FLOAT = 0.0f;
	public static final String PREDICTION_ENABLED_KEY = "server_transport_mode_prediction_enabled";
	public static final String RECORDING_LENGTH_KEY = "server_transport_mode_prediction_recording_length_seconds";
	public static final String INTERVAL_DELAY_KEY = "server_transport_mode_prediction_interval_delay_seconds";
	public static final String ACCELERATION_ENABLED_KEY = "server_transport_mode_prediction_acceleration_enabled";
	public static final String ACCELERATION_FREQUENCY_KEY = "server_transport_mode_prediction_acceleration_frequency";
	public static final String ROTATION_ENABLED_KEY = "server_transport_mode_prediction_rotation_enabled";
	public static final String ROTATION_FREQUENCY_KEY = "server_transport_mode_prediction_rotation_frequency";
	public static final String ROTATION_VECTOR_ENABLED_KEY = "server_transport_mode_prediction_rotation_vector_enabled";
	public static final String ROTATION_VECTOR_FREQUENCY_KEY = "server_transport_mode_prediction_rotation_vector_frequency";
	public static final String GEOMAGNETIC_ROTATION_VECTOR_ENABLED_KEY = "server_transport_mode_prediction_geomagnetic_rotation_vector_enabled";
	public static final String GEOMAGNETIC_ROTATION_VECTOR_FREQUENCY_KEY = "server_transport_mode_prediction_geomagnetic_rotation_vector_frequency";
	public static final String GAME_ROTATION_VECTOR_ENABLED_KEY = "server_transport_mode_prediction_game_rotation_vector_enabled";
	public static final String GAME_ROTATION_VECTOR_FREQUENCY_KEY = "server_transport_mode_prediction_game_rotation_vector_frequency";
	public static final String AZIMUTH_PITCH_ROLL_ENABLED_KEY = "server_transport_mode_prediction_azimuth_pitch_roll_enabled";
	/**
	 * Evaluated once, when the class is initialised.
	 */
	public static final String DEFAULT_VEHICLE_TYPE = TransportMode.CAR.getLabel();

	/**
	 * Holds the application context rather than the context passed in, so the long-lived singleton
	 * keeps no reference to the caller's context; it is used only for LocalBroadcastManager.
	 */
	private Context appContext;

	private SharedPreferences prefs;

	private SdkSettings(Context context)
	{
		appContext = context.getApplicationContext();
		// MODE_PRIVATE keeps the file readable only by this app's user id.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The static INSTANCE keeps this listener strongly reachable, which matters because
		// SharedPreferences holds registered listeners only weakly.
		prefs.registerOnSharedPreferenceChangeListener(this);
		refresh();
	}

	/**
	 * Lazy singleton with no synchronization. The first caller's application context is kept for
	 * the life of the process, and a Context passed on later calls is ignored.
	 */
	public static SdkSettings getInstance(Context context)
	{
		if(INSTANCE == null)
		{
			INSTANCE = new SdkSettings(context);
		}
		return INSTANCE;
	}

	/**
	 * Each of the three setters broadcasts, so this sends three separate local broadcasts, one per
	 * key. The vacated, search and parked detection status flags are left as they are.
	 */
	public void disableAll()
	{
		setFullPrecision(false);
		setAutoDetectionEnabled(false);
		setSearchEnabled(false);
	}

	public void refresh()
	{
	}

	/**
	 * Returns whether automatic detection is enabled. Disabled by default.
	 */
	public boolean isAutoDetectionEnabled()
	{
		return prefs.getBoolean(AUTO_DETECTION_KEY, false);
	}

	public void setAutoDetectionEnabled(boolean enabled)
	{
		// apply updates the in-memory map before returning and writes to disk later, so a receiver
		// of the broadcast below already reads the new value through the getter.
		prefs.edit().putBoolean(AUTO_DETECTION_KEY, enabled).apply();
		Intent intent = new Intent(AUTO_DETECTION_KEY);
		// The intent carries no extras; receivers learn only which key changed and must call the
		// getter.
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	/**
	 * Returns whether full precision mode is active. Disabled by default.
	 * @return true if full precision mode is active
	 */
	public boolean isFullPrecision()
	{
		return prefs.getBoolean(FULL_PRECISION_KEY, false);
	}

	/**
	 * Returns whether low precision mode is active. Enabled by default.
	 * @return true if low precision mode is active
	 */
	public boolean isLowPrecision()
	{
		// Reads the same key as isFullPrecision and negates it, so exactly one of the two is true,
		// and an unset key reads as low precision.
		return !prefs.getBoolean(FULL_PRECISION_KEY, false);
	}

	/**
	 * Sets full precision mode to <code>enabled</code>. Disabled by default.
	 * @param enabled set to false to enable low precision mode
	 */
	public void setFullPrecision(boolean enabled)
	{
		prefs.edit().putBoolean(FULL_PRECISION_KEY, enabled).apply();
		Intent intent = new Intent(FULL_PRECISION_KEY);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	/**
	 * Returns whether searching detection is enabled. Disabled by default.
	 */
	public boolean isSearchEnabled()
	{
		return prefs.getBoolean(SEARCH_KEY, false);
	}

	public void setSearchEnabled(boolean enabled)
	{
		// Same write-then-broadcast order as setAutoDetectionEnabled, with SEARCH_KEY as the
		// action.
		prefs.edit().putBoolean(SEARCH_KEY, enabled).apply();
		Intent intent = new Intent(SEARCH_KEY);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	public boolean isVacatedDetectionEnabled()
	{
		// Unlike most flags here, this and the search and parked detection statuses default to
		// true until false is written.
		return prefs.getBoolean(VACATED_DETECTION_STATUS_KEY, true);
	}

	public void setVacatedDetectionEnabled(boolean enabled)
	{
		prefs.edit().putBoolean(VACATED_DETECTION_STATUS_KEY, enabled).apply();
	}

	public boolean isSearchDetectionEnabled()
	{
		return prefs.getBoolean(SEARCH_DETECTION_STATUS_KEY, true);
	}

	public void setSearchDetectionEnabled(boolean enabled)
	{
		prefs.edit().putBoolean(SEARCH_DETECTION_STATUS_KEY, enabled).apply();
	}

	public boolean isParkedDetectionEnabled()
	{
		return prefs.getBoolean(PARKED_DETECTION_STATUS_KEY, true);
	}

	public void setParkedDetectionEnabled(boolean enabled)
	{
		prefs.edit().putBoolean(PARKED_DETECTION_STATUS_KEY, enabled).apply();
	}

	public void setAdvertisingTrackingEnabled(boolean enabled)
	{
		prefs.edit().putBoolean(ADVERTISING_TRACKING_KEY, enabled).apply();
	}

	public boolean isAdvertisingTrackingEnabled()
	{
		return prefs.getBoolean(ADVERTISING_TRACKING_KEY, false);
	}

	public void setParking(String parkingName)
	{
		prefs.edit().putString(PARKING_KEY, parkingName).apply();
	}

	public String getParking()
	{
		// An unset parking name reads as an empty string rather than null.
		return prefs.getString(PARKING_KEY, "");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		refresh();
	}

	/**
	 * Returns whether the API key was flagged as valid.
	 */
	public boolean isValidApiKey()
	{
		return prefs.getBoolean(VALID_API_KEY_FLAG, false);
	}

	/**
	 * Set flag whether API key is valid
	 */
	public void setValidApiKey(boolean valid)
	{
		prefs.edit().putBoolean(VALID_API_KEY_FLAG, valid).apply();
	}

	public void setBatteryStartTime(long time)
	{
		prefs.edit().putLong(BATTERY_START_TIME_KEY, time).apply();
	}

	public void setBatteryStartLevel(float level)
	{
		prefs.edit().putFloat(BATTERY_START_LEVEL_KEY, level).apply();
	}

	public void setLastChargingTime(long time)
	{
		prefs.edit().putLong(LAST_CHARGING_TIME_KEY, time).apply();
	}

	public long getBatteryStartTime()
	{
		// -1 means not recorded yet; the battery start level, last charging time and reporting
		// interval getters use the same -1 sentinel.
		return prefs.getLong(BATTERY_START_TIME_KEY, -1);
	}

	public float getBatteryStartLevel()
	{
		return prefs.getFloat(BATTERY_START_LEVEL_KEY, -1);
	}

	public long getLastChargingTime()
	{
		return prefs.getLong(LAST_CHARGING_TIME_KEY, -1);
	}

	public void setBatteryReportingInterval(long interval)
	{
		prefs.edit().putLong(BATTERY_REPORTING_INTERVAL_KEY, interval).apply();
	}

	public long getBatteryReportingInterval()
	{
		return prefs.getLong(BATTERY_REPORTING_INTERVAL_KEY, -1);
	}

	/**
	 * Checks if server has trip recording enabled
	 */
	public boolean isServerTripRecordingEnabled()
	{
		return prefs.getBoolean(SERVER_TRIP_RECORDING_STATUS_KEY, false);
	}

	/**
	 * Sets server trip recording status
	 */
	public void setServerTripRecordingEnabled(boolean enabled)
	{
		prefs.edit().putBoolean(SERVER_TRIP_RECORDING_STATUS_KEY, enabled).apply();
	}

	/**
	 * Checks device trip recording status
	 */
	public boolean isTripRecordingEnabled()
	{
		return prefs.getBoolean(TRIP_RECORDING_STATUS_KEY, false);
	}

	/**
	 * Sets device trip recording status
	 */
	public void setTripRecordingEnabled(boolean enabled)
	{
		prefs.edit().putBoolean(TRIP_RECORDING_STATUS_KEY, enabled).apply();
	}

	/**
	 * Checks if all parking detection status are false
	 */
	public boolean isAllDetectionDisabled()
	{
		// True only when all three stored statuses are false; because each defaults to true, this
		// is false on a fresh install.
		return !isVacatedDetectionEnabled() && !isSearchDetectionEnabled() && !isParkedDetectionEnabled();
	}

	/**
	 * Get activity recognition delay
	 */
	public long getActivityRecognitionDelay()
	{
		return prefs.getLong(ACTIVITY_RECOGNITION_DELAY_KEY, DEFAULT_RECOGNITION_DELAY);
	}

	/**
	 * Sets activity recognition delay
	 */
	public void setActivityRecognitionDelay(long delay)
	{
		prefs.edit().putLong(ACTIVITY_RECOGNITION_DELAY_KEY, delay).apply();
	}

	public boolean isCellChangeHighPrecisionEnabled()
	{
		return prefs.getBoolean(CELL_CHANGE_HIGH_PRECISION_KEY, false);
	}

	public void setCellChangeHighPrecisionEnabled(boolean enabled)
	{
		prefs.edit().putBoolean(CELL_CHANGE_HIGH_PRECISION_KEY, enabled).apply();
	}

	public boolean isSonyStaminaEnabled()
	{
		return prefs.getBoolean(SONY_STAMINA_STATUS_KEY, false);
	}

	public void setSonyStaminaEnabled(boolean enabled)
	{
		prefs.edit().putBoolean(SONY_STAMINA_STATUS_KEY, enabled).apply();
	}

	public String getAdvertId()
	{
		return prefs.getString(ADVERT_ID_KEY, "");
	}

	public void setAdvertId(String advertId)
	{
		prefs.edit().putString(ADVERT_ID_KEY, advertId).apply();
	}

	public boolean isDeviceUsageEnabled()
	{
		return prefs.getBoolean(DEVICE_USAGE_KEY, false);
	}

	public void setDeviceUsageEnabled(boolean enabled)
	{
		prefs.edit().putBoolean(DEVICE_USAGE_KEY, enabled).apply();
	}

	public void setTripRecordingMaxMillis(long maxUsageMillis)
	{
		prefs.edit().putLong(TRIP_RECORDING_MAX_MILLIS_KEY, maxUsageMillis).apply();
	}

	public long getTripRecordingMaxMillis()
	{
		// Default limit is 3600 * 1000 = 3,600,000 ms.
		return prefs.getLong(TRIP_RECORDING_MAX_MILLIS_KEY, DEFAULT_ONE_HOUR_SECONDS * 1000);
	}

	public void setPauseTripOnMinBattery(float minBattery)
	{
		prefs.edit().putFloat(PAUSE_TRIP_ON_MIN_BATTERY_KEY, minBattery).apply();
	}

	public float getPauseTripOnMinBattery()
	{
		return prefs.getFloat(PAUSE_TRIP_ON_MIN_BATTERY_KEY, DEFAULT_ZERO_FLOAT);
	}

	/**
	 * Checks if the trip recording is timed out
	 */
	public boolean isTripTimedOut()
	{
		// Compares start + limit with the current time. With start 1,000,000, limit 3,600,000 and
		// now 4,600,001, the sum is -1 < 0, so the trip counts as timed out; at now 4,600,000 it
		// is 0 and not timed out.
		return TripTracker.getInstance().getStartTime() + getTripRecordingMaxMillis() - System.currentTimeMillis() < 0L;
	}

	/**
	 * The generic accessors read and write any key in this file. The getter type must match the
	 * type stored, or SharedPreferences throws ClassCastException.
	 */
	public long getLongValue(String key, long defaultValue)
	{
		return prefs.getLong(key, defaultValue);
	}

	public void putLongValue(String key, long newValue)
	{
		prefs.edit().putLong(key, newValue).apply();
	}

	/**
	 * SensorLogger reads the recording length, interval delay and sensor frequency keys through
	 * this int accessor, so those keys must be written with putIntValue and not as longs.
	 */
	public int getIntValue(String key, int defaultValue)
	{
		return prefs.getInt(key, defaultValue);
	}

	public void putIntValue(String key, int newValue)
	{
		prefs.edit().putInt(key, newValue).apply();
	}

	public boolean getBooleanValue(String key, boolean defaultValue)
	{
		return prefs.getBoolean(key, defaultValue);
	}

	public void putBooleanValue(String key, boolean newValue)
	{
		prefs.edit().putBoolean(key, newValue).apply();
	}

	public void putStringValue(String key, String newValue)
	{
		prefs.edit().putString(key, newValue).apply();
	}

	public String getStringValue(String key, String defaultValue)
	{
		return prefs.getString(key, defaultValue);
	}
}
