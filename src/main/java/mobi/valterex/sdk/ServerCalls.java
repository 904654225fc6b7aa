/*
 * Process-wide client that turns detections (parking transitions, battery stats, exceptions, app
 * restarts, sensor series) into JSON bodies and queues them with an Authorization header.
 * getInstance must run first: on its first call it stores the application context, builds the
 * queue, reads the API key from manifest meta-data and fetches an advertising ID if none is
 * stored, and that shared state serves every later request. The log methods go through postEvent,
 * which adds location, time and device fields and returns without waiting. validateApiKey and
 * sendTransportModePrediction block on a future and answer through ServerCallback.
 */
package mobi.valterex.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobi.valterex.sdk.detection.services.ValterexLocationManager;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DateFormatter;
import unnamed.ParkingLogger;
import unnamed.TripTracker;

public class ServerCalls {
    /**
     * Created lazily by getInstance, and the fields below are filled only on that first call.
     */
    private static ServerCalls instance;
    /**
     * Passed as maxRetries to DefaultRetryPolicy, so that policy's retry() accepts three calls and
     * throws on the fourth.
     */
    private final int retryCount = 3;
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_AUTHORIZATION = "Authorization";
    /**
     * Stays empty if the meta-data lookup fails, and then requests carry an empty Authorization
     * value.
     */
    private String authToken = "";
    private RequestQueue requestQueue;
    private Context appContext;

    private ServerCalls() {
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context is used
     * only on the first call; later calls return the existing instance and ignore it.
     */
    public static synchronized ServerCalls getInstance(final Context context) {
        if (instance == null) {
            instance = new ServerCalls();
            // The singleton keeps the application context rather than the caller's, so it does not
            // hold on to an Activity or Service context.
            instance.appContext = context.getApplicationContext();
            instance.requestQueue = RequestQueueFactory.newRequestQueue(
                    context.getApplicationContext());
            Bundle bundle = null;
            try {
                bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                // The key comes from the manifest meta-data entry "mobi.valterex.sdk.api.key". If
                // the bundle is null, the NullPointerException lands in the generic catch, and
                // authToken stays empty.
                instance.authToken = "Token token=" + bundle.getString("mobi.valterex.sdk.api.key");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            SdkSettings sdkSettings = SdkSettings.getInstance(context);
            // The advertising ID is fetched only when none is stored, and null and empty both
            // count as none. The fetch runs synchronously inside this synchronized first call.
            if (sdkSettings.getAdvertId() == null || sdkSettings.getAdvertId().equals("")) {
                fetchAdvertisingId(context);
            } else {
                DateFormatter.log("AdvertId = " + sdkSettings.getAdvertId());
            }
        }
        return instance;
    }


    /**
     * Asks the advertising-ID client for the ID and stores the result in SdkSettings. Each failure
     * of the lookup is caught and leaves idInfo null. The NullPointerException that getId then
     * throws is caught as well, so in that case advertId is stored as null.
     */
    private static void fetchAdvertisingId(Context context) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
        String advertId = null;
        try {
            advertId = idInfo.getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        DateFormatter.log("AdvertId = " + advertId);
        SdkSettings.getInstance(context).setAdvertId(advertId);
    }

    /**
     * Builds a new map on each call, holding only the Authorization header. Each request subclass
     * in this class overrides getHeaders with it.
     */
    private Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(KEY_AUTHORIZATION, authToken);
        return headers;
    }

    /**
     * Adds device, app and SDK fields to the given object in place. A JSONException from most puts
     * goes up to the caller; only the activity_recognition_delay put is guarded here. app_version
     * and app_build are skipped when the package lookup fails, and advertising_id is added only
     * while advertising tracking is enabled.
     */
    private void addDeviceInfo(JSONObject jsonParams) throws JSONException {
        jsonParams.put("device_id", DateFormatter.getDeviceId(appContext));
        jsonParams.put("platform", "android");
        jsonParams.put("platform_version", Build.VERSION.RELEASE);
        jsonParams.put("app_id", appContext.getPackageName());
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            jsonParams.put("app_version", pInfo.versionName + "");
            jsonParams.put("app_build", pInfo.versionCode + "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        jsonParams.put("device_model", Build.MODEL);
        jsonParams.put("device_vendor", Build.BRAND);
        jsonParams.put("sdk_version", "2.1.0");
        if (SdkSettings.getInstance(appContext).isAdvertisingTrackingEnabled()) {
            jsonParams.put("advertising_id", SdkSettings.getInstance(appContext).getAdvertId());
        }
        try {
            jsonParams.put("activity_recognition_delay", SdkSettings.getInstance(appContext).getActivityRecognitionDelay());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call returns a new policy because DefaultRetryPolicy keeps per-request counters.
     * Traced: the timeouts go 2500, 5000, 10000, 20000 over three accepted retries, and the fourth
     * retry() rethrows.
     */
    private DefaultRetryPolicy createRetryPolicy() {
        return new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,//starts with 2500
                retryCount,//3
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULTIPLIER);
    }

    /**
     * Sends device info to the authentication URL, blocks the calling thread until the future
     * completes, then reports on that same thread. A success flag of true calls onSuccess, false
     * calls onError(401, null), and any failure reports the HTTP status when it is known,
     * otherwise -1.
     */
    public void validateApiKey(final ServerCallback callback) {
        JSONObject paramJSON = new JSONObject();
        // A JSONException while adding device info is only printed, and the request still goes out
        // with whatever fields were added.
        try {
            addDeviceInfo(paramJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = ApiUrls.getAuthenticateUrl();
        DateFormatter.log("Url:" + url);
        final ResponseFuture future = ResponseFuture.create();
        ApiRequest request = new ApiRequest(1, url, paramJSON, future, future) {
            @Override
            public Map<String, String> getHeaders() throws ReauthenticationException {
                return getAuthHeaders();
            }
        };
        request.setRetryPolicy(createRetryPolicy());
        requestQueue.add(request);

        JSONObject response = null;
        try {
            // getBoolean throws JSONException if 'success' is missing. That exception, and any
            // exception thrown by the callback, also lands in the catch below.
            response = (JSONObject) future.get();
            if (response.getBoolean(KEY_SUCCESS)) {
                callback.onSuccess(response);
                ParkingLogger.log("ServerCalls.validateAPIKey.Success");
            } else {
                callback.onError(401, null);
                ParkingLogger.log("ServerCalls.validateAPIKey.Failure(401)");
            }
            DateFormatter.log("<<<>>> response " + response);
        } catch (Exception e) {
            try {
                DateFormatter.log("<<<>>> response " + response);
                // A failure from the future is expected to wrap a VolleyError as its cause. If the
                // cause is null, is another type or has no networkResponse, the cast or the field
                // access throws and the inner catch reports -1. For example, a missing 'success'
                // key gives a null cause, so null.networkResponse throws and onError(-1) follows.
                VolleyError volleyError = (VolleyError) e.getCause();
                callback.onError(volleyError.networkResponse.statusCode, null);
                ParkingLogger.log("ServerCalls.validateAPIKey.Failure Code=" + volleyError.networkResponse.statusCode);
            } catch (Exception e1) {
                callback.onError(-1, null);
                ParkingLogger.log("ServerCalls.validateAPIKey.Failure(-1)");
            }
        }
    }

    /**
     * Fire-and-forget battery event. Any exception, including one from a null batteryStats, is
     * logged and swallowed, and nothing reports back to the caller.
     */
    public void logBatteryLevel(BatteryStats batteryStats) {
        try {
            String url = ApiUrls.getBatteryEventUrl();
            JSONObject paramJSON = new JSONObject();
            paramJSON.put("battery_level_at_start", batteryStats.startLevel);
            paramJSON.put("battery_level_at_end", batteryStats.endLevel);
            paramJSON.put("battery_level_check_interval", batteryStats.checkIntervalMs);
            paramJSON.put("battery_level_recharged_in_interval", batteryStats.rechargedInInterval);
            paramJSON.put("battery_capacity", batteryStats.batteryCapacity);
            paramJSON.put("battery_health", batteryStats.batteryHealth);
            paramJSON.put("battery_technology", batteryStats.batteryTechnology);
            paramJSON.put("tragga_running", batteryStats.trackerRunning);
            paramJSON.put("event", "battery_level");
            postEvent(url, paramJSON, "event");
        } catch (Exception ex) {
            ParkingLogger.logException(ex);
        }
    }

    /**
     * Both the vacated and the parking coordinates come from the same location and are sent as
     * strings, and the body is wrapped under 'parking'.
     */
    public void logVacated(Location location, long vacatedTimestamp, String modeOfTransport) {
        try {
            String url = ApiUrls.getVacatedUrl();
            JSONObject paramJSON = new JSONObject();
            paramJSON.put("vacated_latitude", String.valueOf(location.getLatitude()));
            paramJSON.put("vacated_longitude", String.valueOf(location.getLongitude()));
            paramJSON.put("parking_latitude", String.valueOf(location.getLatitude()));
            paramJSON.put("parking_longitude", String.valueOf(location.getLongitude()));
            paramJSON.put("parking_gps_accuracy", String.valueOf(location.getAccuracy()));
            paramJSON.put("event", "vacated");
            paramJSON.put("mode_of_transport", modeOfTransport);
            postEvent(url, paramJSON, "parking");
        } catch (Exception exception) {
            ParkingLogger.logException(exception);
        }
    }

    /**
     * Reports a canceled vacated/parking pair, with the TripValidity constant's name as 'info' and
     * both timestamps formatted by DateFormatter. It is posted to the shared events URL under
     * 'event'.
     */
    public void logVacatedParkingCanceled(TripClassifier.TripValidity tripValidity, Location vacatedLocation, Location parkingLocation, long vacatedTimestamp, long parkedTimestamp) {
        try {
            String url = ApiUrls.getParkingCanceledUrl();
            JSONObject paramJSON = new JSONObject();
            paramJSON.put("info", tripValidity.name());
            paramJSON.put("event", "vacated_parking_canceled");
            paramJSON.put("vacated_latitude", String.valueOf(vacatedLocation.getLatitude()));
            paramJSON.put("vacated_longitude", String.valueOf(vacatedLocation.getLongitude()));
            paramJSON.put("parking_latitude", String.valueOf(parkingLocation.getLatitude()));
            paramJSON.put("parking_longitude", String.valueOf(parkingLocation.getLongitude()));
            paramJSON.put("parking_gps_accuracy", String.valueOf(parkingLocation.getAccuracy()));
            paramJSON.put("vacated_at", DateFormatter.formatTimestamp(vacatedTimestamp));
            paramJSON.put("parked_at", DateFormatter.formatTimestamp(parkedTimestamp));
            postEvent(url, paramJSON, "event");
        } catch (Exception exception) {
            ParkingLogger.logException(exception);
        }
    }

    /**
     * Runs logException on an AsyncTask worker thread and returns at once.
     * sendTransportModePrediction uses it in both of its catch blocks.
     */
    public void logExceptionAsync(final String exceptionName, final String exMessage) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                logException(exceptionName, exMessage);
                return null;
            }
        }.execute();
    }

    /**
     * Exceptions from building or posting the report are logged locally and not rethrown, so
     * reporting one failure does not raise a new one in the caller.
     */
    public void logException(String exceptionName, String exMessage) {
        try {
            String url = ApiUrls.getExceptionEventUrl();
            JSONObject paramJSON = new JSONObject();
            paramJSON.put("exception_name", exceptionName);
            paramJSON.put("info", exMessage);
            paramJSON.put("event", "exception");
            postEvent(url, paramJSON, "event");
        } catch (Exception exception) {
            ParkingLogger.logException(exception);
        }
    }

    /**
     * Unlike logVacated, the vacated and parking coordinates come from two separate locations, and
     * both timestamps are formatted.
     */
    public void logParked(Location vacatedLocation, Location parkingLocation, long vacatedTimestamp, long parkedTimestamp, String modeOfTransport) {
        try {
            String url = ApiUrls.getParkedUrl();
            JSONObject paramJSON = new JSONObject();
            paramJSON.put("event", "parked");
            paramJSON.put("vacated_latitude", String.valueOf(vacatedLocation.getLatitude()));
            paramJSON.put("vacated_longitude", String.valueOf(vacatedLocation.getLongitude()));
            paramJSON.put("parking_latitude", String.valueOf(parkingLocation.getLatitude()));
            paramJSON.put("parking_longitude", String.valueOf(parkingLocation.getLongitude()));
            paramJSON.put("parking_gps_accuracy", String.valueOf(parkingLocation.getAccuracy()));
            paramJSON.put("vacated_at", DateFormatter.formatTimestamp(vacatedTimestamp));
            paramJSON.put("parked_at", DateFormatter.formatTimestamp(parkedTimestamp));
            paramJSON.put("mode_of_transport", modeOfTransport);
            postEvent(url, paramJSON, "parking");
        } catch (Exception e) {
            ParkingLogger.logException(e);
        }
    }


    /**
     * Sends the vacated coordinates as strings under 'parking'. Concatenation with "" gives the
     * same text as String.valueOf for a double.
     */
    public void logSearching(Location vacatedLocation, Location parkingLocation) {
        try {
            String url = ApiUrls.getSearchingUrl();
            JSONObject paramJSON = new JSONObject();
            paramJSON.put("event", "searching");
            paramJSON.put("vacated_latitude", vacatedLocation.getLatitude() + "");
            paramJSON.put("vacated_longitude", vacatedLocation.getLongitude() + "");

            postEvent(url, paramJSON, "parking");
        } catch (Exception e) {
            ParkingLogger.logException(e);
        }
    }

    /**
     * Sends a bare marker event, and postEvent supplies the location, timestamp and device fields.
     */
    public void logSonyStaminaModeDetected() {
        try {
            String url = ApiUrls.getStaminaEventUrl();
            JSONObject paramJSON = new JSONObject();
            paramJSON.put("event", "Sony-stamina-mode-detected-on");
            postEvent(url, paramJSON, "event");
        } catch (Exception exception) {
            ParkingLogger.logException(exception);
        }
    }

    /**
     * Shared path for every fire-and-forget event. It changes paramJSON in place, adding the last
     * known user location when there is one, the auto-detected flag, a creation time and device
     * info, then nests it under type, so type 'event' sends an object whose only key is 'event'.
     * The request is only queued: the method returns before any response and reports nothing to
     * its caller. A JSONException from the puts or from addDeviceInfo goes up to the log method,
     * which logs it.
     */
    private void postEvent(String url, JSONObject paramJSON, String type) throws JSONException {
        DateFormatter.log("Url:" + url);
        Location currentLocation = null;
        try {
            // Any failure while reading the last location is swallowed, so the event is still
            // sent, just without the user_* fields.
            currentLocation = ValterexLocationManager.getLastLocation();
            if (currentLocation != null) {
                paramJSON.put("user_latitude", String.valueOf(currentLocation.getLatitude()));
                paramJSON.put("user_longitude", String.valueOf(currentLocation.getLongitude()));
                paramJSON.put("user_gps_accuracy", String.valueOf(currentLocation.getAccuracy()));
            }
        } catch (Exception e) {
        }

        paramJSON.put("auto_detected", "true");
        paramJSON.put("client_event_created_at", DateFormatter.formatTimestamp(System.currentTimeMillis()));
        addDeviceInfo(paramJSON);
        JSONObject params = new JSONObject();
        params.put(type, paramJSON);
        ParkingLogger.log("Params = " + params.toString());
        Response.Listener<JSONObject> listener = null;
        Response.ErrorListener errListener = null;
        // Both listeners refresh the trip tracker's active timestamp, so a failed post counts as
        // activity just as a successful one does. They read 'event' from paramJSON, which each
        // caller in this class sets before the call.
        listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    TripTracker.setActiveTimeStamp(appContext, System.currentTimeMillis());
                    ParkingLogger.log("ServerCalls-" + paramJSON.get("event") + "-log_call_success, " + System.currentTimeMillis());
                    DateFormatter.log("response:" + response);
                } catch (Exception e) {
                    ParkingLogger.logException(e);
                }
            }
        };
        errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    TripTracker.setActiveTimeStamp(appContext, System.currentTimeMillis());
                    ParkingLogger.log("ServerCalls-" + paramJSON.get("event") + "-log_call_error, " + System.currentTimeMillis());
                    DateFormatter.log("error:" + error.networkResponse);
                } catch (Exception e) {
                    ParkingLogger.logException(e);
                }
            }
        };
        ApiRequest request = new ApiRequest(1, url, params, listener, errListener) {
            @Override
            public Map<String, String> getHeaders() throws ReauthenticationException {
                return getAuthHeaders();
            }
        };
        // New policy per request: up to three retries with doubling timeouts.
        request.setRetryPolicy(createRetryPolicy());
        requestQueue.add(request);
    }

    /**
     * Builds a transport_mode_prediction_request from the sensor features, device data and current
     * sensor settings, sends it and blocks until the future completes. Any response goes to
     * onSuccess without a check of a success flag. Failures report -2 for OutOfMemoryError,
     * otherwise the HTTP status from a VolleyError cause or -1, together with a 'SimpleName -
     * message' text.
     */
    public void sendTransportModePrediction(JSONObject sensorTimeSeries, final ServerCallback serverCallback) {
        JSONObject transportModeObject = new JSONObject();

        try {
            DateFormatter.log("STMP,SENDING SERVER CALL.");
            String deviceId = DateFormatter.getDeviceId(appContext);
            // Both IDs join a time value and the device ID with '_'. The series ID uses the
            // current time and the trip ID uses the trip start time, so all series from one trip
            // share trip_uuid; a start time of 1000 on device 'abc' gives '1000_abc'.
            transportModeObject.put("time_series_uuid", System.currentTimeMillis() + "_" + deviceId);
            transportModeObject.put("trip_uuid", TripTracker.getInstance().getStartTime() + "_" + deviceId);
            ParkingLogger.logStmp("trip_uuid = " + TripTracker.getInstance().getStartTime() + "_" + deviceId);
            //json body device data
            JSONObject deviceData = new JSONObject();
            addDeviceInfo(deviceData);
            transportModeObject.put("device_data", deviceData);
            //json body configuration
            SdkSettings sdkSettings = SdkSettings.getInstance(appContext);
            JSONObject configurationObj = new JSONObject();
            // Integer settings fall back to the SdkSettings defaults, flags are sent as 1 or 0 and
            // default to off, and frequencies pass through DateFormatter.formatFrequency.
            configurationObj.put("server_transport_mode_prediction_recording_length_seconds", sdkSettings.getIntValue("server_transport_mode_prediction_recording_length_seconds", SdkSettings.RECORDING_LENGTH_DEFAULT_SECONDS));
            configurationObj.put("server_transport_mode_prediction_interval_delay_seconds", sdkSettings.getIntValue("server_transport_mode_prediction_interval_delay_seconds", SdkSettings.INTERVAL_DELAY_DEFAULT_SECONDS));
            configurationObj.put("server_transport_mode_prediction_rotation_enabled", sdkSettings.getBooleanValue("server_transport_mode_prediction_rotation_enabled", false) ? 1 : 0);
            configurationObj.put("server_transport_mode_prediction_acceleration_enabled", sdkSettings.getBooleanValue("server_transport_mode_prediction_acceleration_enabled", false) ? 1 : 0);
            configurationObj.put("server_transport_mode_prediction_rotation_vector_enabled", sdkSettings.getBooleanValue("server_transport_mode_prediction_rotation_vector_enabled", false) ? 1 : 0);
            configurationObj.put("server_transport_mode_prediction_game_rotation_vector_enabled", sdkSettings.getBooleanValue("server_transport_mode_prediction_game_rotation_vector_enabled", false) ? 1 : 0);
            configurationObj.put("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", sdkSettings.getBooleanValue("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", false) ? 1 : 0);
            configurationObj.put("server_transport_mode_prediction_pressure_enabled", sdkSettings.getBooleanValue("server_transport_mode_prediction_pressure_enabled", false) ? 1 : 0);
            configurationObj.put("server_transport_mode_prediction_azimuth_pitch_roll_enabled", sdkSettings.getBooleanValue("server_transport_mode_prediction_azimuth_pitch_roll_enabled", false) ? 1 : 0);
            configurationObj.put("server_transport_mode_prediction_acceleration_frequency", DateFormatter.formatFrequency(sdkSettings.getIntValue("server_transport_mode_prediction_acceleration_frequency", SdkSettings.DEFAULT_SENSOR_FREQUENCY)));
            configurationObj.put("server_transport_mode_prediction_rotation_frequency", DateFormatter.formatFrequency(sdkSettings.getIntValue("server_transport_mode_prediction_rotation_frequency", SdkSettings.DEFAULT_SENSOR_FREQUENCY)));
            configurationObj.put("server_transport_mode_prediction_rotation_vector_frequency", DateFormatter.formatFrequency(sdkSettings.getIntValue("server_transport_mode_prediction_rotation_vector_frequency", SdkSettings.DEFAULT_SENSOR_FREQUENCY)));
            configurationObj.put("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", DateFormatter.formatFrequency(sdkSettings.getIntValue("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", SdkSettings.DEFAULT_SENSOR_FREQUENCY)));
            configurationObj.put("server_transport_mode_prediction_game_rotation_vector_frequency", DateFormatter.formatFrequency(sdkSettings.getIntValue("server_transport_mode_prediction_game_rotation_vector_frequency", SdkSettings.DEFAULT_SENSOR_FREQUENCY)));
            configurationObj.put("server_transport_mode_prediction_azimuth_pitch_roll_frequency", DateFormatter.formatFrequency(sdkSettings.getIntValue("server_transport_mode_prediction_azimuth_pitch_roll_frequency", SdkSettings.DEFAULT_SENSOR_FREQUENCY)));
            configurationObj.put("server_transport_mode_prediction_pressure_frequency", DateFormatter.formatFrequency(sdkSettings.getIntValue("server_transport_mode_prediction_pressure_frequency", SdkSettings.DEFAULT_SENSOR_FREQUENCY)));
            transportModeObject.put("configuration", configurationObj);
            //json body time series
            transportModeObject.put("sensor_time_series_features", sensorTimeSeries);

            JSONObject bodyRequest = new JSONObject();
            bodyRequest.put("transport_mode_prediction_request", transportModeObject);
            String url = ApiUrls.getTransportModeUrl();
            DateFormatter.log("Url:" + url);
            // The body is serialised to a string once, both to log its length and to send it
            // through ApiRequest's string constructor.
            String body = bodyRequest.toString();
            ParkingLogger.logStmp("Sending Call, Params length = " + body.length());
            final ResponseFuture future = ResponseFuture.create();
            ApiRequest request = new ApiRequest(1, url, body,
                    future, future) {
                @Override
                public Map<String, String> getHeaders() throws ReauthenticationException {
                    return getAuthHeaders();
                }
            };

            // Going by DefaultRetryPolicy.retry, a max of -1 makes the first retry() call rethrow,
            // so a failure is not retried. A starting timeout of 0 stays 0 because it only grows
            // by multiplication.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    0,//ms, timeout
                    -1,//max retries
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULTIPLIER));

            requestQueue.add(request);
            JSONObject response;
            ParkingLogger.logStmp("Before STMP Call");
            // Blocks this thread until the queue delivers a response or an error.
            response = future.get();

            ParkingLogger.logStmp("After STMP Call Success Response");
            serverCallback.onSuccess(response);
            DateFormatter.log("<<<>>> response STMP:" + response);

        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error and not an Exception, so it needs its own catch. It is
            // reported as code -2 with a fixed message.
            logExceptionAsync("OutOfMemoryError", "STMP");
            serverCallback.onError(-2, "OutOfMemoryError");
            ParkingLogger.log("OutOfMemoryError Error!");
            e.printStackTrace();
        } catch (Exception e) {
            // The text starts as the exception's simple class name and becomes 'SimpleName -
            // message' when the message can be read.
            String errorMessage = e.getClass().getSimpleName();
            try {
                errorMessage = errorMessage + " - " + e.getMessage();
            } catch (Exception e1) {
            }
            int networkCode = -1;
            try {
                // Same unwrapping as in validateApiKey: networkCode stays -1 unless the cause is a
                // VolleyError with a network response.
                VolleyError volleyError = (VolleyError) e.getCause();
                networkCode = volleyError.networkResponse.statusCode;
            } catch (Exception e1) {
            }
            logExceptionAsync(e.getClass().getSimpleName(), "STMP");
            serverCallback.onError(networkCode, errorMessage);
            ParkingLogger.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Here the caller's own object already holds 'event' and a nested 'info' object. postEvent
     * adds its fields beside them, then wraps the whole object under 'event'.
     */
    public void logAppRecreated(long seconds, String lastSeenLifecycleCall) {
        try {
            String url = ApiUrls.getAppRecreatedUrl();
            JSONObject paramsInfo = new JSONObject();
            paramsInfo.put("seconds_since_last_active", String.valueOf(seconds));
            paramsInfo.put("last_seen_activity", lastSeenLifecycleCall);

            JSONObject params = new JSONObject();
            params.put("info", paramsInfo);
            params.put("event", "app_recreated");
            postEvent(url, params, "event");
        } catch (Exception e) {
            ParkingLogger.logException(e);
        }

    }


    /**
     * Codes that this class passes to onError are an HTTP status, 401 when authentication answers
     * with success false, -1 when no status is known, and -2 for OutOfMemoryError in
     * sendTransportModePrediction. Both methods run on the thread that made the blocking call.
     */
    public interface ServerCallback {
        public void onSuccess(JSONObject response);

        public void onError(int errorCode, String errorMessage);
    }
}
