package cn.solletor.homemob.homecontrol.dlna.dms;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.dlna.util.ImageUtil;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;

/**
 * The phone's DLNA media server: a LocalDevice describing it, and an HTTP server on the phone's Wi-Fi
 * address that serves the files of the ContentTree to the box: {@code /video-item-<id>},
 * {@code /image-item-<id>}, and the thumbnail URLs MainActivity gives the items (a video's saved
 * thumbnail, an image's own file, by absolute path). Anything else is 404.
 */
public class MediaServer {

    private static final String TAG = "MediaServer";

    private static volatile MediaServer lastStarted;

    private final LocalDevice device;
    private volatile String address;

    public MediaServer(Context context) throws ValidationException {
        device = new LocalDevice(
                new DeviceIdentity(UDN.uniqueSystemIdentifier("GNaP MediaServer")),
                new UDADeviceType("MediaServer", 1),
                new DeviceDetails(Build.MODEL + " MediaServer"));
        startHttpServer();
    }

    /** The media server last started with a running HTTP server, or null. */
    public static MediaServer getLastStarted() {
        return lastStarted;
    }

    public LocalDevice getDevice() {
        return device;
    }

    /** "ip:port" of the HTTP server, or null if it could not be started. */
    public String getAddress() {
        return address;
    }

    private void startHttpServer() {
        String host = HomeApplication.getHostAddress();
        if (host == null) {
            Log.e(TAG, "no Wi-Fi address, HTTP server not started");
            return;
        }
        final ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName(host));
        } catch (IOException e) {
            Log.e(TAG, "HTTP server not started", e);
            return;
        }
        address = host + ":" + serverSocket.getLocalPort();
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = serverSocket.accept();
                    } catch (IOException e) {
                        Log.e(TAG, "HTTP server stopped", e);
                        return;
                    }
                    Thread worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handle(socket);
                        }
                    }, "MediaServer-request");
                    worker.setDaemon(true);
                    worker.start();
                }
            }
        }, "MediaServer-http " + address);
        acceptor.setDaemon(true);
        acceptor.start();
        lastStarted = this;
    }

    /** One request per connection: GET or HEAD of a file, with an optional single byte range. */
    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String range = null;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                sendStatus(out, 400, "Bad Request", null);
                return;
            }
            boolean head = parts[0].equals("HEAD");
            if (!head && !parts[0].equals("GET")) {
                sendStatus(out, 405, "Method Not Allowed", "Allow: GET, HEAD\r\n");
                return;
            }
            String target = parts[1];
            int query = target.indexOf('?');
            if (query >= 0) {
                target = target.substring(0, query);
            }
            String name = decodePath(target).replaceFirst("^/+", "");
            File file = null;
            String mimeType = null;
            ContentNode node = ContentTree.getNode(name);
            if (node != null && node.getItem() != null) {
                file = node.getFile();
                mimeType = mimeOf(node.getItem());
            } else {
                node = findThumbnailOwner("/" + name);
                if (node != null) {
                    file = new File("/" + name);
                    // an image's thumbnail is the image itself; a video's is a saved picture
                    if (!(node.getItem() instanceof VideoItem)) {
                        mimeType = mimeOf(node.getItem());
                    }
                }
            }
            if (file == null || !file.isFile()) {
                sendStatus(out, 404, "Not Found", null);
                return;
            }
            if (mimeType == null) {
                mimeType = URLConnection.guessContentTypeFromName(file.getName());
            }
            sendFile(out, file, mimeType == null ? "application/octet-stream" : mimeType, range, head);
        } catch (IOException e) {
            Log.w(TAG, "request failed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The node whose thumbnail URL points at this path: a video whose saved thumbnail is there, or an
     * image whose own file is there; null if none.
     */
    private static ContentNode findThumbnailOwner(String path) {
        for (Item item : ContentTree.getRootNode().getContainer().getItems()) {
            ContentNode node = ContentTree.getNode(item.getId());
            if (node == null || node.getItem() == null) {
                continue;
            }
            if (node.getItem() instanceof VideoItem) {
                if (path.equals(ImageUtil.getSaveVideoFilePath(node.getFullPath(), node.getId()))) {
                    return node;
                }
            } else if (path.equals(node.getFile().getPath())) {
                return node;
            }
        }
        return null;
    }

    private static String mimeOf(Item item) {
        Res res = item.getFirstResource();
        return res == null || res.getMimeType() == null ? null : res.getMimeType().toString();
    }

    private static void sendFile(OutputStream out, File file, String mimeType, String range, boolean head)
            throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, length - Long.parseLong(spec.substring(1).trim()));
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash).trim());
                    String last = spec.substring(dash + 1).trim();
                    if (last.length() > 0) {
                        end = Math.min(end, Long.parseLong(last));
                    }
                }
                partial = dash >= 0;
            } catch (NumberFormatException e) {
                partial = false;
                start = 0;
                end = length - 1;
            }
            if (partial && (start >= length || start > end)) {
                sendStatus(out, 416, "Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\n");
                return;
            }
        }
        long count = end - start + 1;
        StringBuilder headers = new StringBuilder();
        headers.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        headers.append("Content-Type: ").append(mimeType).append("\r\n");
        headers.append("Content-Length: ").append(Math.max(count, 0)).append("\r\n");
        if (partial) {
            headers.append("Content-Range: bytes ").append(start).append('-').append(end).append('/')
                    .append(length).append("\r\n");
        }
        headers.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
        out.write(headers.toString().getBytes("ISO-8859-1"));
        if (!head && count > 0) {
            RandomAccessFile data = new RandomAccessFile(file, "r");
            try {
                data.seek(start);
                byte[] buffer = new byte[64 * 1024];
                while (count > 0) {
                    int read = data.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    count -= read;
                }
            } finally {
                data.close();
            }
        }
        out.flush();
    }

    private static void sendStatus(OutputStream out, int code, String reason, String extraHeaders)
            throws IOException {
        byte[] body = (code + " " + reason + "\n").getBytes("ISO-8859-1");
        String headers = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: text/plain\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + (extraHeaders == null ? "" : extraHeaders)
                + "Connection: close\r\n\r\n";
        out.write(headers.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /** A line of the request head without its line break; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    /** Decodes %XX escapes of a URL path (as UTF-8). */
    private static String decodePath(String path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '%' && i + 2 < path.length()) {
                try {
                    bytes.write(Integer.parseInt(path.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                    // not an escape: kept as it is
                }
            }
            bytes.write(c);
        }
        return bytes.toString("UTF-8");
    }
}
