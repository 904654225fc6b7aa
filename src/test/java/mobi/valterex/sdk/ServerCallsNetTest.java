/*
 * Network tests of the SDK's ServerCalls against the StandIn server. They cover vacated and parked
 * logging, the looking-for-parking search run by ParkingSDKService, the canceled, exception and
 * app-recreated events posted to /v3/events, and how the request queue retries. Each test waits
 * with StandIn.await on a reply count or condition, then picks a posted body with StandIn.posted
 * by path, wrapper key and one field value. setUp fixes the ANDROID_ID, and the failure helper
 * turns a blocked ResponseFuture into the VolleyError it failed with.
 */
package mobi.valterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.aldedor.valterex.autoDetection.ParkingSDKService;
import com.aldedor.valterex.notifications.NotificationStore;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import mobi.valterex.sdk.detection.services.ValterexService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandIn;
import unnamed.TripTracker;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsNetTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.server();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "sdknet-calls");
    }

    /**
     * GPS fixes stamped with the current time. The vacated and parked calls take their timestamps
     * from these fixes.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void vacatedSpotIsFoundWhenLookingForParkingThenParkedIsLogged() throws Exception {
        Location spot = at(47.3101, 8.5101);
        TripTracker.getInstance().setStartLocation(spot);
        // On the main thread, where location fixes reach the callbacks.
        ServerCalls calls = ServerCalls.getInstance(app);
        // The call returns before its request completes, so the test waits for one reply before
        // reading the vacated post.
        calls.logVacated(spot, spot.getTime(), "CAR");
        StandIn.await(() -> StandIn.replies() >= 1);
        assertEquals("CAR", StandIn.posted("/v3/parkings/vacated", "parking", "parking_latitude", "47.3101").getString("mode_of_transport"));

        ValteRexCallbacks.getInstance().onLookingForParking(app, at(47.3111, 8.5111));
        // Any other started services are skipped until the intent for ParkingSDKService turns up.
        Intent search;
        do {
            search = shadowOf(app).getNextStartedService();
        } while (!search.getComponent().getClassName().equals(ParkingSDKService.class.getName()));
        // The service is started by hand. Its search must lead to a LOOKING_FOR_PARKING
        // notification, which is awaited because the reply arrives asynchronously.
        Robolectric.buildService(ParkingSDKService.class, search).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.await(() -> shadowOf(notifications).getNotification(NotificationStore.LOOKING_FOR_PARKING) != null);

        calls.logParked(spot, at(47.3102, 8.5102), spot.getTime(), spot.getTime() + 600000, "CAR");
        // Three replies cover the vacated, searching and parked posts, so both later posts can be
        // read.
        StandIn.await(() -> StandIn.replies() >= 3);
        assertEquals("searching", StandIn.posted("/v3/parkings/searching", "parking", "vacated_latitude", "47.3101").getString("event"));
        assertTrue(StandIn.posted("/v3/parkings/parked", "parking", "parking_latitude", "47.3102").has("parked_at"));
    }

    @Test
    public void replyWithoutParkingsRaisesNoNotification() throws Exception {
        // A reply carrying only success and no parking data is passed in directly, and no
        // notification must follow.
        new ParkingSDKService().checkIfValuableParkingInResponse(new JSONObject("{\"success\":true}"), at(47.3111, 8.5111));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(NotificationStore.LOOKING_FOR_PARKING));
    }

    @Test
    public void canceledExceptionAndAppRecreatedEventsPostUnderTheEventWrapper() throws Exception {
        ServerCalls calls = ServerCalls.getInstance(app);
        calls.logVacatedParkingCanceled(TripClassifier.TripValidity.LESS_DISTANCE_COVERED, at(47.32, 8.52), at(47.33, 8.53), 1000, 2000);
        calls.logException("SdknetTestException", "disk full");
        Intent recreated = new Intent(app, ValterexService.class)
                .setAction("mobi.valterex.sdk.ACTION_APP_RECREATED_EVENT")
                .putExtra("last_seen_activity", "IN_VEHICLE")
                .putExtra("seconds_since_last_active", 4242L);
        Robolectric.buildService(ValterexService.class, recreated).create().startCommand(0, 1);
        // Three replies are awaited, one for each event, before any body is inspected.
        StandIn.await(() -> StandIn.replies() >= 3);

        assertEquals("LESS_DISTANCE_COVERED", StandIn.posted("/v3/events", "event", "parking_latitude", "47.33").getString("info"));
        assertEquals("exception", StandIn.posted("/v3/events", "event", "exception_name", "SdknetTestException").getString("event"));
        // The recreated intent's extras must arrive as a JSON string in info, with the seconds as
        // a string. Its auto_detected field must read "true".
        JSONObject appRecreated = StandIn.posted("/v3/events", "event", "info", "{\"seconds_since_last_active\":\"4242\",\"last_seen_activity\":\"IN_VEHICLE\"}");
        assertEquals("app_recreated", appRecreated.getString("event"));
        assertEquals("true", appRecreated.getString("auto_detected"));
    }

    private static VolleyError failure(ResponseFuture future) throws Exception {
        AtomicReference<Throwable> cause = new AtomicReference<>();
        // get() blocks, so it runs on its own thread while await polls for that thread to end. The
        // VolleyError is the cause of the exception get() throws.
        Thread waiter = new Thread(() -> {
            try {
                future.get();
            } catch (Exception e) {
                cause.set(e.getCause());
            }
        });
        waiter.start();
        StandIn.await(() -> !waiter.isAlive());
        return (VolleyError) cause.get();
    }

    @Test
    public void httpErrorEndsAtOnceWhileDeadHostIsRetriedThenFails() throws Exception {
        RequestQueue queue = RequestQueueFactory.newRequestQueue(app);
        // A policy allowing three retries is built for each request and kept, so its counters can
        // be read afterwards.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULTIPLIER);
        ResponseFuture missing = ResponseFuture.create();
        ApiRequest request = new ApiRequest(1, ApiUrls.BASE_URL + "v3/no_such_path", new JSONObject(), missing, missing);
        request.setRetryPolicy(policy);
        queue.add(request);
        // A 404 from a reachable server carries its status code and uses no retries.
        assertEquals(404, failure(missing).networkResponse.statusCode);
        assertEquals(0, policy.getCurrentRetryCount());

        int deadPort;
        // A socket on port 0 takes a free local port and is closed at once, so nothing listens
        // there and connections fail without a network response.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        ResponseFuture dead = ResponseFuture.create();
        request = new ApiRequest(1, "http://127.0.0.1:" + deadPort + "/v3/events", new JSONObject(), dead, dead);
        request.setRetryPolicy(policy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULTIPLIER));
        queue.add(request);
        assertNull(failure(dead).networkResponse);
        // Against the closed port every retry is spent. The retry count ends at 4 and the timeout
        // has grown to 40000 ms.
        assertEquals(4, policy.getCurrentRetryCount());
        assertEquals(40000, policy.getTimeoutMs());
    }
}
