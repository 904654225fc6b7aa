package server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;

/** The stand-in server at the address the build gives the tests as valterex.server, started once. */
public final class StandIn {
    private static StandInServer server;

    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start("2.3", URI.create(System.getProperty("valterex.server")).getPort());
        }
        return server;
    }

    /** Lets the main looper run, where replies are delivered, until the condition holds; fails after 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
