/*
 * Stand-in for the operator's set-top box (not the app), JDK only: the box's JSON command
 * protocol on <ip>:2135 (bindSTB, iSconnected, onlineNotice, RemoteControl, as the app's socket
 * clients send them, one JSON object a command, answered with one JSON reply). It keeps
 * which phones (by serial) are bound, can remove them as the box's own menu would, and records
 * the key codes it is sent. Its UPnP side (SSDP, description, AVTransport) is BoxUpnp, which
 * writes the AVTransport fields below.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Http.Obj;

public class Box {
    public static final int PORT = 2135;
    /** A "key": "string" or "key": number field of the app's flat JSON commands. */
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|([^,}\\s]+))");

    public final String ip;
    public final String icCard;
    public final String friendlyName;

    /** Key codes of RemoteControl messages, in order. */
    public final List<Integer> keys = Collections.synchronizedList(new ArrayList<Integer>());
    /** Serials of the phones bound to this box (bindSTB adds; tests may add to pre-bind). */
    public final Set<String> boundPhones = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** Serials of the phones removed by the box; they get errorCode 2 / status "2" until they bind again. */
    public final Set<String> removedPhones = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** Every command received, as its JSON text, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    // AVTransport state, written by BoxUpnp.
    public volatile String avTransportUri;
    public volatile String avTransportMetadata;
    public volatile boolean playing;
    public volatile String seekTarget;
    public volatile byte[] fetchedStart;

    private ServerSocket server;
    private Thread acceptor;
    private final Set<Socket> open = Collections.synchronizedSet(new LinkedHashSet<Socket>());

    public Box(String ip, String icCard) {
        this.ip = ip;
        this.icCard = icCard;
        this.friendlyName = "HSY STB " + icCard;
    }

    /** Listens on ip:2135; each accepted connection is served on its own thread. */
    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(ip, PORT));
        acceptor = new Thread("Box " + ip + " accept") {
            @Override
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = server.accept();
                    } catch (IOException e) {
                        return; // stopped
                    }
                    open.add(socket);
                    Thread worker = new Thread("Box " + ip + " conn " + socket.getPort()) {
                        @Override
                        public void run() {
                            serve(socket);
                        }
                    };
                    worker.setDaemon(true);
                    worker.start();
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
                // the port is free only once the blocked accept has returned
                acceptor.join(2000);
            }
        } catch (IOException e) {
            // closing anyway
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<Socket> sockets;
        synchronized (open) {
            sockets = new ArrayList<Socket>(open);
            open.clear();
        }
        for (Socket s : sockets) {
            closeQuietly(s);
        }
    }

    /** Removes one phone, as the box's own menu does: its next commands get errorCode 2. */
    public void removePhone(String serial) {
        synchronized (boundPhones) {
            boundPhones.remove(serial);
            removedPhones.add(serial);
        }
    }

    /** Pre-binds a phone (as if it had bound earlier). */
    public void bindPhone(String serial) {
        synchronized (boundPhones) {
            removedPhones.remove(serial);
            boundPhones.add(serial);
        }
    }

    /** Reads the stream as a run of flat JSON objects (the app sends them unframed) and answers each. */
    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == '{' || json.size() > 0) {
                    json.write(b);
                }
                if (b == '}' && json.size() > 0) {
                    String reply = answer(new String(json.toByteArray(), StandardCharsets.UTF_8));
                    json.reset();
                    // one write per reply, so it reaches the app as one read burst
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // connection dropped or box stopped
        } finally {
            open.remove(socket);
            closeQuietly(socket);
        }
    }

    /**
     * The reply to one command: bindSTB, iSconnected, onlineNotice or RemoteControl, the only ones
     * the app sends (SOLLETORHttpRequest.sendSocketMessage).
     */
    private String answer(String json) {
        received.add(json);
        Map<String, String> msg = new HashMap<String, String>();
        Matcher field = FIELD.matcher(json);
        while (field.find()) {
            msg.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
        }
        String cmd = msg.get("cmd");
        String serial = msg.get("serial");
        boolean removed = removedPhones.contains(serial);
        if ("bindSTB".equals(cmd)) {
            bindPhone(serial);
            return new Obj().put("errorCode", 0).put("ic", icCard).toString();
        }
        // a removed phone gets errorCode 2 on everything but bindSTB
        Obj reply = new Obj().put("errorCode", removed ? 2 : 0);
        if ("iSconnected".equals(cmd)) {
            String status = removed ? "2" : boundPhones.contains(serial) ? "1" : "0";
            return reply.put("status", status).put("ic", icCard).toString();
        } else if ("onlineNotice".equals(cmd)) {
            return reply.toString();
        }
        // RemoteControl
        if (!removed) {
            keys.add(Integer.valueOf(msg.get("keycode")));
        }
        return reply.put("editable", 0).toString();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
