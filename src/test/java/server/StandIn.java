package server;

import java.io.IOException;
import java.net.URI;

/** The stand-in server at the address the build gives the tests as valterex.server, started once. */
public final class StandIn {
    private static StandInServer server;

    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start("2.3", URI.create(System.getProperty("valterex.server")).getPort());
        }
        return server;
    }
}
