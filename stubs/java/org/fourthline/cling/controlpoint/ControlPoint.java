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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Discovery and action execution for one UPnP service. */
public class ControlPoint {
    private static final String TAG = "ControlPoint";
    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final int MX_SECONDS = 3;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Registry registry;
    private final InetAddress localAddress;
    private final ExecutorService executor;

    /**
     * @param localAddress the phone's Wi-Fi address; searches go out through its interface only, and
     *                     when it is null nothing is sent
     */
    public ControlPoint(Registry registry, InetAddress localAddress, ExecutorService executor) {
        this.registry = registry;
        this.localAddress = localAddress;
        this.executor = executor;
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
        submit(callback);
    }

    /** Work handed in after the UPnP service has stopped is dropped. */
    private void submit(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "UPnP service stopped: " + task + " not run");
        }
    }

    /** Sends the search, then takes answers for MX seconds and one more. */
    private void searchAndListen() {
        try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(localAddress, 0))) {
            socket.setInterface(localAddress);
            byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + SSDP_GROUP + ":" + SSDP_PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: " + MX_SECONDS + "\r\n"
                    + "ST: ssdp:all\r\n"
                    + "\r\n").getBytes(UTF8);
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(SSDP_GROUP), SSDP_PORT));
            long end = System.currentTimeMillis() + (MX_SECONDS + 1) * 1000L;
            byte[] buf = new byte[4096];
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                onSearchResponse(new String(packet.getData(), 0, packet.getLength(), UTF8));
            }
        } catch (SocketTimeoutException e) {
            // no more answers
        } catch (IOException e) {
            Log.e(TAG, "SSDP search failed: " + e);
        }
    }

    /** Reads the description of an answering device the registry does not know yet. */
    private void onSearchResponse(String message) {
        final UDN udn = UDN.valueOf(header(message, "USN").split("::")[0]);
        final String location = header(message, "LOCATION");
        if (registry.getRemoteDevice(udn) != null) {
            return;
        }
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    registry.addDevice(describe(new URL(location)));
                } catch (Exception e) {
                    Log.w(TAG, "device description " + location + " not read: " + e);
                }
            }
        });
    }

    private static String header(String message, String name) {
        Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\s*$").matcher(message);
        return m.find() ? m.group(1) : null;
    }

    /** Fetches a device description and builds the root device from it. */
    private RemoteDevice describe(URL descriptorURL) throws Exception {
        Element device = UpnpXml.child(UpnpXml.parse(UpnpXml.readAll(descriptorURL.openStream()))
                .getDocumentElement(), "device");
        List<Service> services = new ArrayList<Service>();
        for (Element service : UpnpXml.children(UpnpXml.child(device, "serviceList"), "service")) {
            String[] type = UpnpXml.childText(service, "serviceType").split(":");
            services.add(new Service(new ServiceType(type[1], type[3], Integer.parseInt(type[4])),
                    new URL(descriptorURL, UpnpXml.childText(service, "controlURL"))));
        }
        String[] type = UpnpXml.childText(device, "deviceType").split(":");
        return new RemoteDevice(
                new RemoteDeviceIdentity(UDN.valueOf(UpnpXml.childText(device, "UDN")), descriptorURL),
                new DeviceType(type[1], type[3], Integer.parseInt(type[4])),
                new DeviceDetails(UpnpXml.childText(device, "friendlyName")),
                services.toArray(new Service[0]));
    }
}
