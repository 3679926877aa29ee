package cn.solletor.homemob;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.device.DeviceInfo;
import cn.solletor.homemob.homecontrol.dlna.dmp.DeviceItem;
import cn.solletor.homemob.homecontrol.model.StbInfo;
import cn.solletor.homemob.homecontrol.registry.HandlerRegistryListener;
import cn.solletor.homemob.homecontrol.upnp.UpnpServiceBiz;
import cn.solletor.homemob.homecontrol.utils.StringTools;
import standin.Box;
import standin.BoxUpnp;
import standin.EpgServices;
import standin.StandIns;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the phone's Wi-Fi address is 127.0.0.1, the operator's HTTP services
 * are the stand-ins (through the JVM's proxy setting), and the Android host binds cling's UPnP
 * service as a device would. Boxes are started by the tests that need them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;
    protected StandIns standIns;
    protected final List<Box> boxes = new ArrayList<Box>();
    protected BoxUpnp boxUpnp;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetAppState();
        standIns = StandIns.startHttp();
        wifi("127.0.0.1");
        AndroidUpnpServiceImpl service = Robolectric.setupService(AndroidUpnpServiceImpl.class);
        Intent intent = new Intent(app, AndroidUpnpServiceImpl.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AndroidUpnpServiceImpl.class), service.onBind(intent));
    }

    @After
    public void tearDownHost() {
        if (boxUpnp != null) {
            boxUpnp.stop();
        }
        for (Box box : boxes) {
            box.stop();
        }
        standIns.stop();
    }

    /** Robolectric keeps one class loader for all tests: the app's static state starts afresh. */
    private static void resetAppState() {
        GlobalDef.curStbInfo = null;
        GlobalDef.curProgram = null;
        GlobalDef.phoneIMEI = null;
        GlobalDef.isLogined = false;
        GlobalDef.isMainCur = false;
        GlobalDef.isCanSearchDevice = false;
        HomeApplication.deviceMap.clear();
        HomeApplication.currentDeviceItem = null;
        HomeApplication.mediaServerItem = null;
        HomeApplication.upnpService = null;
    }

    /** Wi-Fi on, with the given address as the phone's. */
    protected void wifi(String ip) throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Starts a box stand-in (JSON protocol on ip:2135) that answers SSDP searches. */
    protected Box startBox(String ip, String card) throws Exception {
        Box box = new Box(ip, card);
        box.start();
        boxes.add(box);
        if (boxUpnp != null) {
            boxUpnp.stop();
        }
        boxUpnp = BoxUpnp.start(boxes.toArray(new Box[0]));
        return box;
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Advances the main looper's clock (delayed messages, timers of the app). */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Finds the box over SSDP as MainActivity does and binds to it (IC card from its name, online). */
    protected Box boundBox() throws Exception {
        Box box = startBox("127.0.0.1", StandIns.CARD);
        final DeviceInfo[] found = new DeviceInfo[1];
        UpnpServiceBiz.newInstance().addListener(new HandlerRegistryListener(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                found[0] = (DeviceInfo) msg.obj;
            }
        }));
        waitFor("the box to be found", new Callable<Boolean>() {
            public Boolean call() {
                return found[0] != null;
            }
        });
        Device device = found[0].getDevice();
        HomeApplication.currentDeviceItem = new DeviceItem(device, device.getDetails().getFriendlyName(),
                device.getDisplayString(), "(REMOTE) " + device.getType().getDisplayString());
        StbInfo stb = new StbInfo();
        stb.setSTBIp(StringTools.findIpByUdn(device.getIdentity().toString()));
        stb.setStbICCard(StringTools.buildICCard(device.getDetails().getFriendlyName()));
        stb.setStbOnline(true);
        stb.setStbBinded(true);
        stb.setBindFlag(true);
        GlobalDef.curStbInfo = stb;
        return box;
    }

    /** The stand-in's show on now; remote and time-shift name none before the day's first show has ended. */
    protected static String showNow(EpgServices.Channel channel) {
        String now = new SimpleDateFormat("HHmm").format(new Date());
        String name = "";
        for (int i = 1; i < channel.shows.size(); i++) {
            if (channel.shows.get(i)[0].compareTo(now) <= 0) {
                name = channel.shows.get(i)[1];
            }
        }
        return name;
    }

}
