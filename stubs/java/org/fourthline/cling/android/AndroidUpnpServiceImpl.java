/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the Android service that runs the UPnP
 * stack (registry and control point) for the app. It takes the phone's address from the Wi-Fi
 * connection info when created; with no Wi-Fi address it sends nothing.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** The UPnP service; bind to it to get an AndroidUpnpService. */
public class AndroidUpnpServiceImpl extends Service {
    private static final String TAG = "AndroidUpnpService";

    private final Binder binder = new Binder();
    private Registry registry;
    private ControlPoint controlPoint;
    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "cling");
                thread.setDaemon(true);
                return thread;
            }
        });
        registry = new Registry();
        controlPoint = new ControlPoint(registry, wifiAddress(), executor);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        registry.shutdown();
        executor.shutdownNow();
        super.onDestroy();
    }

    /** The phone's IPv4 address on Wi-Fi, or null when it has none. */
    private InetAddress wifiAddress() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            Log.w(TAG, "no Wi-Fi address");
            return null;
        }
        // WifiInfo gives the address with its first byte lowest
        byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null; // not thrown for four bytes
        }
    }

    /** The binder handed to clients. */
    private class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}
