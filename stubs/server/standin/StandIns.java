/*
 * The server stand-ins (not the app): one program, JDK only, serving on this machine only.
 * - the operator's HTTP services on one server at 127.0.0.1, which the app reaches through the
 *   JVM's HTTP proxy setting, routed by path (UserCentre: /IBank/base/ and the live check;
 *   EpgServices: the program server and the EPG services);
 * - the set-top boxes (Box: the JSON protocol on <ip>:2135; BoxUpnp: SSDP answers on loopback,
 *   device description and AVTransport/ConnectionManager control).
 * Run in-process by the tests and by the start command (AppStart).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StandIns {
    /** IC card of the default box, known to the user centre and EPG data. */
    public static final String CARD = "8757000000000001";
    /** IC card of a second box, for tests with two boxes. */
    public static final String CARD2 = "8757000000000002";

    public HttpServer http;
    public UserCentre userCentre;
    public EpgServices epg;

    /** Starts the operator HTTP services on 127.0.0.1 (any free port) and points the JVM's proxy at them. */
    public static StandIns startHttp() throws IOException {
        StandIns s = new StandIns();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.userCentre = UserCentre.register(s.http);
        s.epg = EpgServices.register(s.http);
        s.http.start();
        useProxy(s.http.getAddress().getPort());
        return s;
    }

    /** Plain-HTTP requests to the operator's addresses go to the stand-in; 127.* and localhost go direct. */
    public static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
    }

    public void stop() {
        http.stop(0);
    }
}
