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
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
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
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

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

    private final List<Box> boxes;
    private final Map<Box, HttpServer> servers = new LinkedHashMap<Box, HttpServer>();
    private final Map<Box, DatagramSocket> replySockets = new LinkedHashMap<Box, DatagramSocket>();
    private MulticastSocket ssdp;
    private volatile boolean stopped;

    private BoxUpnp(Box[] boxes) {
        this.boxes = Arrays.asList(boxes);
    }

    /** Starts the description/control server of each box and the SSDP responder for all of them. */
    public static BoxUpnp start(Box... boxes) throws IOException {
        BoxUpnp upnp = new BoxUpnp(boxes);
        try {
            for (Box box : boxes) {
                upnp.serve(box);
            }
            upnp.listen();
        } catch (IOException e) {
            upnp.stop();
            throw e;
        }
        return upnp;
    }

    public void stop() {
        stopped = true;
        if (ssdp != null) {
            ssdp.close();
        }
        for (DatagramSocket socket : replySockets.values()) {
            socket.close();
        }
        for (HttpServer server : servers.values()) {
            server.stop(0);
        }
    }

    /** The box's UDN: fixed per IC card, hex digits and dashes only (no dotted quad before the URL). */
    private static String udn(Box box) {
        return "uuid:" + UUID.nameUUIDFromBytes(("set-top box " + box.icCard).getBytes(StandardCharsets.UTF_8));
    }

    /** The URL of the box's device description. */
    public String location(Box box) {
        return "http://" + box.ip + ":" + servers.get(box).getAddress().getPort() + "/description.xml";
    }

    private void serve(final Box box) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(box.ip, 0), 0);
        servers.put(box, server);
        replySockets.put(box, new DatagramSocket(new InetSocketAddress(box.ip, 0)));
        server.createContext("/description.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Http.reply(ex, 200, "text/xml; charset=\"utf-8\"", description(box).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/upnp/control/AVTransport", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                control(ex, box, AV_TRANSPORT);
            }
        });
        server.createContext("/upnp/control/ConnectionManager", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                control(ex, box, CONNECTION_MANAGER);
            }
        });
        server.start();
    }

    private static String description(Box box) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>" + DEVICE_TYPE + "</deviceType>\n"
                + "    <friendlyName>" + escape(box.friendlyName) + "</friendlyName>\n"
                + "    <manufacturer>HSY</manufacturer>\n"
                + "    <modelName>STB</modelName>\n"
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
                while (!stopped) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        ssdp.receive(packet);
                    } catch (IOException e) {
                        return; // stopped
                    }
                    if (!packet.getAddress().isLoopbackAddress()) {
                        continue;
                    }
                    String st = searchTarget(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                    if (st != null) {
                        answer(st, packet.getAddress(), packet.getPort());
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** The ST of an M-SEARCH ssdp:discover request, or null for anything else. */
    private static String searchTarget(String message) {
        String[] lines = message.split("\r?\n");
        if (lines.length == 0 || !lines[0].toUpperCase(Locale.US).startsWith("M-SEARCH")) {
            return null;
        }
        String st = null;
        boolean discover = false;
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toUpperCase(Locale.US);
            String value = line.substring(colon + 1).trim();
            if (name.equals("ST")) {
                st = value;
            } else if (name.equals("MAN")) {
                discover = value.replace("\"", "").equals("ssdp:discover");
            }
        }
        return discover ? st : null;
    }

    private void answer(String st, InetAddress to, int port) {
        for (Box box : boxes) {
            String udn = udn(box);
            List<String> targets = new ArrayList<String>();
            targets.add("upnp:rootdevice");
            targets.add(udn);
            targets.add(DEVICE_TYPE);
            targets.add(AV_TRANSPORT);
            targets.add(CONNECTION_MANAGER);
            for (String target : targets) {
                if (!st.equals("ssdp:all") && !st.equals(target)) {
                    continue;
                }
                String response = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + location(box) + "\r\n"
                        + "SERVER: Linux/3.0 UPnP/1.0 BoxUpnp/1.0\r\n"
                        + "ST: " + target + "\r\n"
                        + "USN: " + (target.equals(udn) ? udn : udn + "::" + target) + "\r\n"
                        + "\r\n";
                byte[] data = response.getBytes(StandardCharsets.UTF_8);
                try {
                    replySockets.get(box).send(new DatagramPacket(data, data.length, to, port));
                } catch (IOException e) {
                    System.err.println("BoxUpnp: SSDP answer not sent: " + e);
                }
            }
        }
    }

    // ---- SOAP control ----

    private void control(HttpExchange ex, Box box, String serviceType) throws IOException {
        String action;
        Map<String, String> args = new LinkedHashMap<String, String>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(Http.readAll(ex.getRequestBody()))).getDocumentElement();
            Element body = firstChild(envelope, "Body");
            Element call = firstChild(body, null);
            action = call.getLocalName();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    args.put(n.getLocalName() != null ? n.getLocalName() : n.getNodeName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            fault(ex, 401, "Invalid Action");
            return;
        }
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (serviceType.equals(AV_TRANSPORT) && action.equals("SetAVTransportURI")) {
            String uri = args.get("CurrentURI");
            box.playing = false;
            box.fetchedStart = null;
            box.avTransportMetadata = args.get("CurrentURIMetaData");
            box.avTransportUri = uri;
            fetchStart(box, uri);
        } else if (serviceType.equals(AV_TRANSPORT) && action.equals("Play")) {
            if (box.avTransportUri == null) {
                fault(ex, 701, "Transition not available");
                return;
            }
            box.playing = true;
        } else if (serviceType.equals(AV_TRANSPORT) && action.equals("Seek")) {
            if (!"REL_TIME".equals(args.get("Unit")) && !"ABS_TIME".equals(args.get("Unit"))) {
                fault(ex, 710, "Seek mode not supported");
                return;
            }
            box.seekTarget = args.get("Target");
        } else if (serviceType.equals(CONNECTION_MANAGER) && action.equals("GetProtocolInfo")) {
            out.put("Source", "");
            out.put("Sink", SINK);
        } else {
            fault(ex, 401, "Invalid Action");
            return;
        }
        StringBuilder sb = new StringBuilder(envelopeStart());
        sb.append("<u:").append(action).append("Response xmlns:u=\"").append(serviceType).append("\">");
        for (Map.Entry<String, String> e : out.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        sb.append("</u:").append(action).append("Response>").append(envelopeEnd());
        Http.reply(ex, 200, "text/xml; charset=\"utf-8\"", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the first bytes of a pushed 127.* URI in the background, as a renderer starting playback. */
    private static void fetchStart(final Box box, final String uri) {
        final URL url;
        try {
            url = new URL(uri);
        } catch (Exception e) {
            return;
        }
        if (!url.getHost().startsWith("127.")) {
            return;
        }
        Thread thread = new Thread("BoxUpnp fetch " + box.ip) {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream in = connection.getInputStream();
                    byte[] buf = new byte[FETCH_BYTES];
                    int total = 0;
                    int n;
                    while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) {
                        total += n;
                    }
                    in.close();
                    connection.disconnect();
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

    private static void fault(HttpExchange ex, int code, String description) throws IOException {
        String body = envelopeStart()
                + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + escape(description) + "</errorDescription></UPnPError>"
                + "</detail></s:Fault>" + envelopeEnd();
        Http.reply(ex, 500, "text/xml; charset=\"utf-8\"", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String envelopeStart() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    }

    private static String envelopeEnd() {
        return "</s:Body></s:Envelope>";
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no " + localName + " in " + parent.getLocalName());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
