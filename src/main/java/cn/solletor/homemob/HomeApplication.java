/*
 * Keeps process-wide state in static fields so screens, the UPnP listener and the media server can
 * reach it without passing references. onCreate runs before any activity, so the context, the
 * image loader and the saved binding are ready when the first screen starts. deviceMap,
 * currentDeviceItem, mediaServerItem and upnpService are written by other classes and read by the
 * screens. The host address must be set before a MediaServer is built, because that server binds
 * to it.
 */
package cn.solletor.homemob;

import android.app.Application;
import android.content.Context;

import cn.solletor.homemob.homecontrol.control.SplashActivity;
import cn.solletor.homemob.homecontrol.dlna.dmp.DeviceItem;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: holds the state shared by every screen (discovered boxes, the chosen renderer,
 * the bound UPnP service, the phone's Wi-Fi address); at start it initialises the image loader and
 * reads the saved binding, so screens opened first (the guide's own entry) have it too.
 */
public class HomeApplication extends Application {

    /**
     * Null until onCreate runs; getContext returns this value.
     */
    public static Context appContext;

    /**
     * Discovered set-top boxes keyed by IP. One synchronized map: the UPnP
     * registry listener writes it off the main thread while the screens read and clear it.
     */
    public static final Map<String, Device> deviceMap = Collections.synchronizedMap(new HashMap<String, Device>());

    /** The bound box as a DLNA renderer (set by MainActivity when the box answers). */
    public static volatile DeviceItem currentDeviceItem;
    /** The phone's own media server. */
    public static volatile DeviceItem mediaServerItem;
    /** The bound cling service, set and cleared by UpnpServiceBiz. */
    public static volatile AndroidUpnpService upnpService;

    private static volatile InetAddress hostInetAddress;
    private static volatile String hostName;
    /**
     * Read by MediaServer when it opens its HTTP socket; while it is null the server is not
     * started.
     */
    private static volatile String hostAddress;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The image loader must be initialised once before any screen asks it for images.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        SplashActivity.loadBinding(this);
    }

    public static Context getContext() {
        return appContext;
    }

    public static void setHostInetAddress(InetAddress address) {
        hostInetAddress = address;
    }

    public static void setHostName(String name) {
        hostName = name;
    }

    public static void setHostAddress(String address) {
        hostAddress = address;
    }

    public static String getHostAddress() {
        return hostAddress;
    }
}
