/*
 * The constructor builds the LocalDevice and starts the HTTP server on HomeApplication's host
 * address, so that address must already be set. An acceptor thread hands each connection to its
 * own worker thread. The worker reads the request head, resolves the path to an item's file or to
 * a thumbnail owned by an item, and sends either the whole file or a 404, then closes. lastStarted
 * is the shared link to ContentActivity, which builds push URLs from its address.
 */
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
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;

/**
 * The phone's DLNA media server: a LocalDevice describing it, and an HTTP server on the phone's Wi-Fi
 * address that serves the files of the ContentTree to the box: {@code /video-item-<id>},
 * {@code /image-item-<id>}, and the thumbnail URLs MainActivity gives the items (a video's saved
 * thumbnail, an image's thumbnail from the media store, by absolute path). Anything else is 404.
 */
public class MediaServer {

    private static final String TAG = "MediaServer";

    /**
     * Replaced by each successful start; ContentActivity reads it from the main thread while the
     * server's threads run.
     */
    private static volatile MediaServer lastStarted;

    private final LocalDevice device;
    /**
     * Written once while starting and read later from other threads; stays null if no socket could
     * be opened.
     */
    private volatile String address;

    public MediaServer(Context context) throws ValidationException {
        device = new LocalDevice(
                new DeviceIdentity(UDN.uniqueSystemIdentifier("GNaP MediaServer")),
                new UDADeviceType("MediaServer", 1),
                new DeviceDetails(Build.MODEL + " MediaServer"));
        // The server starts from the constructor, so a ValidationException from the device
        // description is thrown before any socket opens.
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
            // Port 0 lets the system choose a free port, with a backlog of 50 pending connections,
            // bound to the Wi-Fi address only.
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName(host));
        } catch (IOException e) {
            Log.e(TAG, "HTTP server not started", e);
            return;
        }
        // Built from the chosen port, in the form host:port.
        address = host + ":" + serverSocket.getLocalPort();
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only when accept throws, after which this server accepts nothing
                // more.
                while (true) {
                    final Socket socket;
                    try {
                        socket = serverSocket.accept();
                    } catch (IOException e) {
                        Log.e(TAG, "HTTP server stopped", e);
                        return;
                    }
                    // One thread per connection, so a long file transfer does not hold up
                    // accepting the next request.
                    Thread worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handle(socket);
                        }
                    }, "MediaServer-request");
                    // Daemon threads do not keep the process from exiting.
                    worker.setDaemon(true);
                    worker.start();
                }
            }
        }, "MediaServer-http " + address);
        acceptor.setDaemon(true);
        acceptor.start();
        // Set only after the acceptor is running; a failed start leaves the previous server in
        // place.
        lastStarted = this;
    }

    /** One GET per connection: the file the path names, whole, or 404. */
    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            // The request line needs at least a method and a target, as in GET /x HTTP/1.1;
            // otherwise the connection is just closed.
            if (requestLine == null || requestLine.split(" ").length < 2) {
                return;
            }
            String line;
            // Reads up to the blank line that ends the head.
            while ((line = readLine(in)) != null && line.length() > 0) {
                // the headers are not needed
            }
            String target = requestLine.split(" ")[1];
            // A query string is dropped, so /x?y=1 looks up x.
            int query = target.indexOf('?');
            if (query >= 0) {
                target = target.substring(0, query);
            }
            // A plus is escaped before decoding so it stays a plus instead of becoming a space:
            // /a+b%20c.jpg gives a+b c.jpg. Leading slashes are then removed to form the node id.
            String name = URLDecoder.decode(target.replace("+", "%2B"), "UTF-8").replaceFirst("^/+", "");
            File file = null;
            String mimeType = null;
            ContentNode node = ContentTree.getNode(name);
            // Container nodes, such as the root, fall through to the thumbnail search.
            if (node != null && node.getItem() != null) {
                file = node.getFile();
                mimeType = mimeOf(node.getItem());
            } else {
                // The slash is put back because thumbnail paths are absolute.
                node = findThumbnailOwner("/" + name);
                if (node != null) {
                    file = new File("/" + name);
                    // a video's thumbnail is a saved JPEG, and so is an image's in the media store
                    mimeType = "image/jpeg";
                }
            }
            // A name that matched nothing, or whose file is missing or is a directory, gets the
            // 404.
            if (file == null || !file.isFile()) {
                // The body is 14 bytes, which is the Content-Length sent.
                byte[] body = "404 Not Found\n".getBytes("ISO-8859-1");
                out.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(body);
            } else {
                sendFile(out, file, mimeType);
            }
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "request failed: " + e);
        } finally {
            try {
                // Always closed, since each connection carries one request.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The node whose thumbnail URL points at this path: a video whose saved thumbnail is there, or an
     * image whose album art (its only property) is there; null if none.
     */
    private static ContentNode findThumbnailOwner(String path) {
        // A linear scan of the root's items on every request that is not an item id.
        for (Item item : ContentTree.getRootNode().getContainer().getItems()) {
            ContentNode node = ContentTree.getNode(item.getId());
            if (node == null) {
                continue;
            }
            if (node.getItem() instanceof VideoItem) {
                if (path.equals(ImageUtil.getSaveVideoFilePath(node.getFullPath(), node.getId()))) {
                    return node;
                }
            } else if (!node.getItem().getProperties().isEmpty()
                    && path.equals(((URI) node.getItem().getProperties().get(0).getValue()).getPath())) {
                return node;
            }
        }
        return null;
    }

    private static String mimeOf(Item item) {
        return item.getFirstResource().getMimeType().toString();
    }

    private static void sendFile(OutputStream out, File file, String mimeType) throws IOException {
        // Content-Length is file.length() taken before streaming starts.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + mimeType + "\r\nContent-Length: " + file.length()
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        InputStream data = new FileInputStream(file);
        try {
            // Copied in 64 KiB chunks until read reports no more data.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = data.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            data.close();
        }
    }

    /** A line of the request head without its line break; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Read one byte at a time, so nothing past the head is consumed.
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            // Every carriage return is dropped, not only the one before the line feed.
            if (b != '\r') {
                line.write(b);
            }
        }
        // Null only when the stream ended before any byte of this line; a last line without a line
        // feed is still returned.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one character.
        return line.toString("ISO-8859-1");
    }
}
