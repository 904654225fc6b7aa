package server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

/** The stand-in server at the address the build gives the tests as valterex.server, started once. */
public final class StandIn {
    /**
     * One server for the whole test JVM. Requests from earlier tests stay recorded.
     */
    private static StandInServer server;

    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            // The port comes from the valterex.server property. If the property is absent,
            // URI.create gets null and throws.
            server = StandInServer.start("2.3", URI.create(System.getProperty("valterex.server")).getPort());
        }
        return server;
    }

    /** Lets the main looper run, where replies are delivered, until the condition holds; fails after 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 tries with 20 ms sleeps, about 10 s in all. The final assertTrue checks the
        // condition once more and fails with it.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** Replies that reached the SDK's ServerCalls, which logs each one. */
    public static long replies() {
        return ShadowLog.getLogsForTag("ValteRexSDK").stream().filter(l -> l.msg.startsWith("response:")).count();
    }

    /** The newest JSON body posted to path whose wrapped object has key = value. */
    public static JSONObject posted(String path, String wrapper, String key, String value) throws Exception {
        List<String> bodies = server().received(path);
        // Searches newest first, so the latest matching post wins.
        for (int i = bodies.size() - 1; i >= 0; i--) {
            JSONObject object = new JSONObject(bodies.get(i)).optJSONObject(wrapper);
            // optString gives "" for a missing key, so a missing key matches only an empty value.
            if (object != null && value.equals(object.optString(key))) return object;
        }
        throw new AssertionError("nothing posted to " + path + " with " + key + "=" + value);
    }
}
