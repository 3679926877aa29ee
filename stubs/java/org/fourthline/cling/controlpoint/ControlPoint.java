/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the control point. Searches with SSDP
 * (M-SEARCH to 239.255.255.250:1900, sent only through the interface of the phone's Wi-Fi address),
 * fetches and parses each answering device's description over HTTP, adds the device to the registry,
 * and runs action callbacks. Work runs on the UPnP service's background threads.
 */
package org.fourthline.cling.controlpoint;

import android.util.Log;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceType;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.meta.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Element;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/** Discovery and action execution for one UPnP service. */
public class ControlPoint {
    private static final String TAG = "ControlPoint";
    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final int MX_SECONDS = 3;
    private static final int TIMEOUT_MS = 5000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Registry registry;
    private final InetAddress localAddress;
    private final ExecutorService executor;
    /** UDNs whose description is being fetched. */
    private final Set<UDN> pending = new HashSet<UDN>();

    /**
     * @param localAddress the phone's Wi-Fi address; searches go out through its interface only, and
     *                     when it is null nothing is sent
     */
    public ControlPoint(Registry registry, InetAddress localAddress, ExecutorService executor) {
        this.registry = registry;
        this.localAddress = localAddress;
        this.executor = executor;
    }

    public Registry getRegistry() {
        return registry;
    }

    /** Searches for all devices (ST ssdp:all); devices not known yet end up in the registry. */
    public void search() {
        if (localAddress == null) {
            Log.w(TAG, "no Wi-Fi address: no search sent");
            return;
        }
        submit(new Runnable() {
            @Override
            public void run() {
                searchAndListen();
            }
        });
    }

    /** Runs the callback's action on a background thread. */
    public void execute(ActionCallback callback) {
        callback.setControlPoint(this);
        submit(callback);
    }

    private void submit(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "UPnP service stopped: " + task + " not run");
        }
    }

    private void searchAndListen() {
        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket(new InetSocketAddress(localAddress, 0));
            socket.setInterface(localAddress);
            socket.setTimeToLive(4);
            String search = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + SSDP_GROUP + ":" + SSDP_PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: " + MX_SECONDS + "\r\n"
                    + "ST: ssdp:all\r\n"
                    + "\r\n";
            byte[] data = search.getBytes(UTF8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_GROUP), SSDP_PORT));
            long end = System.currentTimeMillis() + (MX_SECONDS + 1) * 1000L;
            byte[] buf = new byte[4096];
            while (true) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                onSearchResponse(new String(packet.getData(), 0, packet.getLength(), UTF8));
            }
        } catch (IOException e) {
            Log.e(TAG, "SSDP search failed: " + e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private void onSearchResponse(String message) {
        String[] lines = message.split("\r?\n");
        if (lines.length == 0 || !lines[0].startsWith("HTTP/1.") || !lines[0].contains(" 200")) {
            return;
        }
        String location = null;
        String usn = null;
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toUpperCase(Locale.US);
            String value = line.substring(colon + 1).trim();
            if (name.equals("LOCATION")) {
                location = value;
            } else if (name.equals("USN")) {
                usn = value;
            }
        }
        if (location == null || usn == null) {
            return;
        }
        int split = usn.indexOf("::");
        final UDN udn = UDN.valueOf(split < 0 ? usn : usn.substring(0, split));
        if (registry.getRemoteDevice(udn) != null) {
            return;
        }
        synchronized (pending) {
            if (!pending.add(udn)) {
                return;
            }
        }
        final String descriptorLocation = location;
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    registry.addDevice(describe(new URL(descriptorLocation)));
                } catch (Exception e) {
                    Log.w(TAG, "device description " + descriptorLocation + " not read: " + e);
                } finally {
                    synchronized (pending) {
                        pending.remove(udn);
                    }
                }
            }
        });
    }

    /** Fetches a device description and builds the root device from it. */
    private RemoteDevice describe(URL descriptorURL) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) descriptorURL.openConnection();
        byte[] xml;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            xml = UpnpXml.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        Element root = UpnpXml.parse(xml).getDocumentElement();
        Element device = UpnpXml.child(root, "device");
        if (device == null) {
            throw new IOException("no device element");
        }
        String urlBase = UpnpXml.childText(root, "URLBase");
        URL base = urlBase != null && urlBase.length() > 0 ? new URL(urlBase) : descriptorURL;
        String udn = UpnpXml.childText(device, "UDN");
        if (udn == null || udn.length() == 0) {
            throw new IOException("no UDN");
        }
        List<Service> services = new ArrayList<Service>();
        Element serviceList = UpnpXml.child(device, "serviceList");
        if (serviceList != null) {
            for (Element service : UpnpXml.children(serviceList, "service")) {
                String controlURL = UpnpXml.childText(service, "controlURL");
                services.add(new Service(
                        ServiceType.valueOf(UpnpXml.childText(service, "serviceType")),
                        UpnpXml.childText(service, "serviceId"),
                        controlURL == null ? null : new URL(base, controlURL)));
            }
        }
        return new RemoteDevice(
                new RemoteDeviceIdentity(UDN.valueOf(udn), descriptorURL),
                DeviceType.valueOf(UpnpXml.childText(device, "deviceType")),
                new DeviceDetails(UpnpXml.childText(device, "friendlyName"),
                        UpnpXml.childText(device, "manufacturer"),
                        UpnpXml.childText(device, "modelName")),
                services.toArray(new Service[services.size()]));
    }
}
