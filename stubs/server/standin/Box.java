/*
 * Stand-in for the operator's set-top box (not the app), JDK only: the box's JSON command
 * protocol on <ip>:2135 (bindSTB, iSconnected, onlineNotice, RemoteControl; gaps.md §4). It keeps
 * which phones (by serial) are bound, can remove them as the box's own menu would, and records
 * the key codes it is sent. Its UPnP side (SSDP, description, AVTransport) is BoxUpnp, which
 * writes the AVTransport fields below.
 */
package standin;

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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Box {
    public static final int PORT = 2135;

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
    /** Connections accepted so far. */
    public final AtomicInteger connections = new AtomicInteger();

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
                    connections.incrementAndGet();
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

    /** Removes every bound phone. */
    public void removeAllPhones() {
        synchronized (boundPhones) {
            removedPhones.addAll(boundPhones);
            boundPhones.clear();
        }
    }

    /** Pre-binds a phone (as if it had bound earlier). */
    public void bindPhone(String serial) {
        synchronized (boundPhones) {
            removedPhones.remove(serial);
            boundPhones.add(serial);
        }
    }

    /** Reads the stream as a run of JSON objects (the app sends them unframed) and answers each. */
    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                pending.write(chunk, 0, n);
                byte[] data = pending.toByteArray();
                int consumed = 0;
                int depth = 0;
                int start = -1;
                boolean inString = false;
                boolean escaped = false;
                for (int i = 0; i < data.length; i++) {
                    byte b = data[i];
                    if (inString) {
                        if (escaped) {
                            escaped = false;
                        } else if (b == '\\') {
                            escaped = true;
                        } else if (b == '"') {
                            inString = false;
                        }
                    } else if (b == '"') {
                        inString = true;
                    } else if (b == '{') {
                        if (depth == 0) {
                            start = i;
                        }
                        depth++;
                    } else if (b == '}' && depth > 0) {
                        depth--;
                        if (depth == 0) {
                            String json = new String(data, start, i + 1 - start, StandardCharsets.UTF_8);
                            consumed = i + 1;
                            String reply = answer(json);
                            if (reply != null) {
                                // one write per reply, so it reaches the app as one read burst
                                out.write(reply.getBytes(StandardCharsets.UTF_8));
                                out.flush();
                            }
                        }
                    } else if (depth == 0) {
                        consumed = i + 1; // text between objects
                    }
                }
                pending.reset();
                pending.write(data, consumed, data.length - consumed);
            }
        } catch (IOException e) {
            // connection dropped or box stopped
        } finally {
            open.remove(socket);
            closeQuietly(socket);
        }
    }

    /** The reply to one command, or null for a command the box does not know. */
    private String answer(String json) {
        received.add(json);
        Map<String, String> msg;
        try {
            msg = parseFlat(json);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String cmd = msg.get("cmd");
        String serial = msg.get("serial");
        if (cmd == null) {
            return null;
        }
        boolean removed = serial != null && removedPhones.contains(serial);
        if (cmd.equals("bindSTB")) {
            if (serial != null) {
                bindPhone(serial);
            }
            return "{\"errorCode\":0,\"ic\":" + Http.q(icCard) + "}";
        } else if (cmd.equals("iSconnected")) {
            if (removed) {
                return "{\"errorCode\":2,\"status\":\"2\",\"ic\":" + Http.q(icCard) + "}";
            }
            String status = serial != null && boundPhones.contains(serial) ? "1" : "0";
            return "{\"errorCode\":0,\"status\":\"" + status + "\",\"ic\":" + Http.q(icCard) + "}";
        } else if (cmd.equals("onlineNotice")) {
            return removed ? "{\"errorCode\":2}" : "{\"errorCode\":0}";
        } else if (cmd.equals("RemoteControl")) {
            if (removed) {
                return "{\"errorCode\":2,\"editable\":0}";
            }
            try {
                keys.add(Integer.valueOf(msg.get("keycode")));
            } catch (NumberFormatException e) {
                return "{\"errorCode\":1,\"editable\":0}";
            }
            return "{\"errorCode\":0,\"editable\":0}";
        }
        return null;
    }

    /** A flat JSON object (string, number, true/false/null values) to its values as text. */
    static Map<String, String> parseFlat(String json) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        int[] pos = {skipSpace(json, 0)};
        expect(json, pos, '{');
        if (peek(json, pos) == '}') {
            return map;
        }
        while (true) {
            pos[0] = skipSpace(json, pos[0]);
            String key = readString(json, pos);
            expect(json, pos, ':');
            pos[0] = skipSpace(json, pos[0]);
            String value;
            if (pos[0] < json.length() && json.charAt(pos[0]) == '"') {
                value = readString(json, pos);
            } else {
                int end = pos[0];
                while (end < json.length() && ",}".indexOf(json.charAt(end)) < 0) {
                    end++;
                }
                value = json.substring(pos[0], end).trim();
                pos[0] = end;
                if (value.equals("null")) {
                    value = null;
                }
            }
            map.put(key, value);
            char c = peek(json, pos);
            pos[0]++;
            if (c == '}') {
                return map;
            } else if (c != ',') {
                throw new IllegalArgumentException("bad JSON: " + json);
            }
        }
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static char peek(String s, int[] pos) {
        pos[0] = skipSpace(s, pos[0]);
        if (pos[0] >= s.length()) {
            throw new IllegalArgumentException("bad JSON: " + s);
        }
        return s.charAt(pos[0]);
    }

    private static void expect(String s, int[] pos, char c) {
        if (peek(s, pos) != c) {
            throw new IllegalArgumentException("bad JSON: " + s);
        }
        pos[0]++;
    }

    private static String readString(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder sb = new StringBuilder();
        int i = pos[0];
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') {
                pos[0] = i;
                return sb.toString();
            }
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) {
                            throw new IllegalArgumentException("bad JSON: " + s);
                        }
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        throw new IllegalArgumentException("bad JSON: " + s);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
