/*
 * Stand-in for the set-top boxes' UPnP side (not the app), JDK only: answers SSDP searches that
 * arrive on the loopback interface, serves each box's device description (a MediaRenderer with
 * AVTransport:1 and ConnectionManager:1) from an HTTP server on the box's own address, and takes the
 * SOAP actions SetAVTransportURI, Play, Seek and GetProtocolInfo, writing the box's AVTransport
 * fields. When the pushed URI is on 127.*, the box fetches its first bytes, as a renderer would.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves each box's device description and SOAP control from an HTTP server bound to that box's
 * address, while one daemon thread answers SSDP searches for all boxes; stop closes the socket
 * that start opened through listen.
 */
public class BoxUpnp {
    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    /** What the boxes take (GetProtocolInfo Sink). */
    private static final String SINK = "http-get:*:video/mp4:*,http-get:*:video/mpeg:*,http-get:*:audio/mpeg:*,"
            + "http-get:*:image/jpeg:*,http-get:*:image/png:*";
    /** How many bytes of a pushed 127.* URI a box fetches into fetchedStart. */
    private static final int FETCH_BYTES = 4096;
    private static final Pattern SEARCH_TARGET = Pattern.compile("(?im)^ST:\\s*(\\S+)");

    /** Each box's description/control server, in the order the boxes were given. */
    private final Map<Box, HttpServer> servers = new LinkedHashMap<Box, HttpServer>();
    private MulticastSocket ssdp;

    private BoxUpnp() {
    }

    /** Starts the description/control server of each box and the SSDP responder for all of them. */
    public static BoxUpnp start(Box... boxes) throws IOException {
        BoxUpnp upnp = new BoxUpnp();
        for (Box box : boxes) {
            upnp.serve(box);
        }
        upnp.listen();
        return upnp;
    }

    public void stop() {
        ssdp.close();
        for (HttpServer server : servers.values()) {
            server.stop(0);
        }
    }

    /** The box's UDN: fixed per IC card, hex digits and dashes only (no dotted quad before the URL). */
    private static String udn(Box box) {
        return "uuid:" + UUID.nameUUIDFromBytes(("set-top box " + box.icCard).getBytes(StandardCharsets.UTF_8));
    }

    /** The URL of the box's device description. */
    private String location(Box box) {
        return "http://" + box.ip + ":" + servers.get(box).getAddress().getPort() + "/description.xml";
    }

    private void serve(final Box box) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(box.ip, 0), 0);
        servers.put(box, server);
        server.createContext("/description.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Http.reply(ex, 200, "text/xml; charset=\"utf-8\"", description(box).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/upnp/control/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                control(ex, box);
            }
        });
        server.start();
    }

    private static String description(Box box) {
        // Each service lists only serviceType, serviceId and controlURL, and none is served; the
        // UPnP device architecture also requires an SCPDURL and eventSubURL for every service.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>" + DEVICE_TYPE + "</deviceType>\n"
                + "    <friendlyName>" + Http.xml(box.friendlyName) + "</friendlyName>\n"
                + "    <UDN>" + udn(box) + "</UDN>\n"
                + "    <serviceList>\n"
                + "      <service>\n"
                + "        <serviceType>" + AV_TRANSPORT + "</serviceType>\n"
                + "        <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>\n"
                + "        <controlURL>/upnp/control/AVTransport</controlURL>\n"
                + "      </service>\n"
                + "      <service>\n"
                + "        <serviceType>" + CONNECTION_MANAGER + "</serviceType>\n"
                + "        <serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId>\n"
                + "        <controlURL>/upnp/control/ConnectionManager</controlURL>\n"
                + "      </service>\n"
                + "    </serviceList>\n"
                + "  </device>\n"
                + "</root>\n";
    }

    // ---- SSDP ----

    /** Joins the SSDP group on the loopback interface only and answers searches from loopback senders. */
    private void listen() throws IOException {
        ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(SSDP_PORT));
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
        ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName(SSDP_GROUP), SSDP_PORT), loopback);
        Thread thread = new Thread("BoxUpnp SSDP") {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        ssdp.receive(packet);
                        String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                        Matcher st = SEARCH_TARGET.matcher(message);
                        // Only an ST of ssdp:all from a loopback sender is answered, at once; a
                        // UPnP device also answers upnp:rootdevice, its device type, service types
                        // or UDN, after a random delay up to MX.
                        if (packet.getAddress().isLoopbackAddress() && message.startsWith("M-SEARCH")
                                && st.find() && st.group(1).equals("ssdp:all")) {
                            answer(packet.getAddress(), packet.getPort());
                        }
                    } catch (IOException e) {
                        if (ssdp.isClosed()) {
                            return; // stopped
                        }
                        System.err.println("BoxUpnp: SSDP answer not sent: " + e);
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** Each box answers a search for all devices as its root device. */
    private void answer(InetAddress to, int port) throws IOException {
        for (Box box : servers.keySet()) {
            // For ssdp:all a UPnP device sends one response per root device, device and service,
            // each with its own ST; this stub sends only the upnp:rootdevice one for each box.
            String response = "HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "EXT:\r\n"
                    + "LOCATION: " + location(box) + "\r\n"
                    + "SERVER: Linux/3.0 UPnP/1.0 BoxUpnp/1.0\r\n"
                    + "ST: upnp:rootdevice\r\n"
                    + "USN: " + udn(box) + "::upnp:rootdevice\r\n"
                    + "\r\n";
            byte[] data = response.getBytes(StandardCharsets.UTF_8);
            ssdp.send(new DatagramPacket(data, data.length, to, port));
        }
    }

    // ---- SOAP control ----

    /** One SOAP action on the box's AVTransport or ConnectionManager (control URL .../<service>). */
    private void control(HttpExchange ex, Box box) throws IOException {
        boolean avTransport = ex.getRequestURI().getPath().endsWith("/AVTransport");
        Element call;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(Http.readAll(ex.getRequestBody()))).getDocumentElement();
            call = firstElement(firstElement(envelope));
        } catch (Exception e) {
            throw new IOException(e);
        }
        String action = call.getLocalName();
        Map<String, String> args = new LinkedHashMap<String, String>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                args.put(n.getLocalName(), n.getTextContent());
            }
        }
        List<String> out = new ArrayList<String>();
        if (action.equals("SetAVTransportURI")) {
            String uri = args.get("CurrentURI");
            box.playing = false;
            box.fetchedStart = null;
            box.avTransportMetadata = args.get("CurrentURIMetaData");
            box.avTransportUri = uri;
            fetchStart(box, uri);
        } else if (action.equals("Play")) {
            box.playing = true;
        } else if (action.equals("Seek")) {
            box.seekTarget = args.get("Target");
        } else if (action.equals("GetProtocolInfo")) {
            out.add("<Source></Source>");
            out.add("<Sink>" + Http.xml(SINK) + "</Sink>");
        } else {
            // Any other action makes the handler throw, where a UPnP device replies with a SOAP
            // fault carrying error 401, Invalid Action; the accepted actions also ignore the
            // control URL, so GetProtocolInfo is answered on AVTransport too.
            throw new IOException("action not taken: " + action);
        }
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + "Response xmlns:u=\"" + (avTransport ? AV_TRANSPORT : CONNECTION_MANAGER) + "\">"
                + Http.join(out, "") + "</u:" + action + "Response></s:Body></s:Envelope>";
        Http.reply(ex, 200, "text/xml; charset=\"utf-8\"", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the first bytes of a pushed 127.* URI in the background, as a renderer starting playback. */
    private static void fetchStart(final Box box, final String uri) {
        Thread thread = new Thread("BoxUpnp fetch " + box.ip) {
            @Override
            public void run() {
                try {
                    URL url = new URL(uri);
                    if (!url.getHost().startsWith("127.")) {
                        return;
                    }
                    InputStream in = url.openConnection(Proxy.NO_PROXY).getInputStream();
                    byte[] buf = new byte[FETCH_BYTES];
                    int total = 0;
                    int n;
                    while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) {
                        total += n;
                    }
                    in.close();
                    if (uri.equals(box.avTransportUri)) {
                        box.fetchedStart = Arrays.copyOf(buf, total);
                    }
                } catch (IOException e) {
                    System.err.println("BoxUpnp: " + uri + " not fetched: " + e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private static Element firstElement(Element parent) {
        Node n = parent.getFirstChild();
        while (!(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }
}
