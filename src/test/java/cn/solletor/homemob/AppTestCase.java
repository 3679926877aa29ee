package cn.solletor.homemob;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.control.MainActivity;
import cn.solletor.homemob.homecontrol.control.SplashActivity;
import cn.solletor.homemob.homecontrol.device.DeviceInfo;
import cn.solletor.homemob.homecontrol.dlna.dmp.DeviceItem;
import cn.solletor.homemob.homecontrol.model.StbInfo;
import cn.solletor.homemob.homecontrol.registry.HandlerRegistryListener;
import cn.solletor.homemob.homecontrol.upnp.UpnpServiceBiz;
import cn.solletor.homemob.homecontrol.utils.StringTools;
import cn.solletor.homemob.youpengepg.control.VideoDetailedInformationActivity;
import standin.Box;
import standin.BoxUpnp;
import standin.EpgServices;
import standin.Http;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the phone's Wi-Fi address is 127.0.0.1, the operator's HTTP services
 * are the stand-ins (through the JVM's proxy setting), and the Android host binds cling's UPnP
 * service as a device would. Boxes are started by the tests that need them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /** The phone's id, as a previous run stored it. */
    protected static final String IMEI = "1700000000000123";

    /**
     * Set in setUpHost, and used by every helper that touches preferences, services or the package
     * manager, so none of them may run before it.
     */
    protected Application app;
    protected StandIns standIns;
    /**
     * Every box started in this test, in start order. All of them are stopped after the test and
     * all are announced together by the one SSDP responder.
     */
    private final List<Box> boxes = new ArrayList<Box>();
    private BoxUpnp boxUpnp;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The reset comes before any service starts, so nothing started in this test sees values
        // left by the previous one.
        resetAppState();
        standIns = StandIns.startHttp();
        wifi("127.0.0.1");
        // Robolectric creates the service object, and its binder is registered for the explicit
        // intent. An app bindService call with that intent therefore receives this service's
        // binder.
        AndroidUpnpServiceImpl service = Robolectric.setupService(AndroidUpnpServiceImpl.class);
        Intent intent = new Intent(app, AndroidUpnpServiceImpl.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AndroidUpnpServiceImpl.class), service.onBind(intent));
    }

    @After
    public void tearDownHost() {
        // boxUpnp is null when no box was started. The responder is stopped before the boxes it
        // announces.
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
    private void wifi(String ip) throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The shadow WifiManager keeps these values, so the app reading the connection info gets
        // the given address.
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Starts a box stand-in (JSON protocol on ip:2135) that answers SSDP searches. */
    protected Box startBox(String ip, String card) throws Exception {
        // If start throws, the box is never added to boxes, and the exception fails the test.
        Box box = new Box(ip, card);
        box.start();
        boxes.add(box);
        // The responder is restarted with the whole list each time, so after a second box starts,
        // one responder answers SSDP for both.
        if (boxUpnp != null) {
            boxUpnp.stop();
        }
        boxUpnp = BoxUpnp.start(boxes.toArray(new Box[0]));
        return box;
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is fixed once. The condition is checked after each idle, so a condition
        // already true after the first idle returns at once without sleeping.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < end) {
            // Idle runs the main-thread messages due now, such as handler posts from network
            // threads. The 20 ms sleep then gives those threads time to post more.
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
        // Unlike waitFor, this moves the looper's clock forward by the given amount and runs the
        // messages that fall due, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Finds the box over SSDP as MainActivity does and binds to it (IC card from its name, online). */
    protected Box boundBox() throws Exception {
        Box box = startBox("127.0.0.1", StandIns.CARD);
        final DeviceInfo[] found = new DeviceInfo[1];
        // The handler runs on the main looper, so found is written only while waitFor idles that
        // looper on the test thread. The one-element array lets the anonymous class write it.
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
        // currentDeviceItem wraps the found device with a remote type label. The box address comes
        // from the device's UDN string through findIpByUdn.
        Device device = found[0].getDevice();
        HomeApplication.currentDeviceItem = new DeviceItem(device, device.getDetails().getFriendlyName(),
                device.getDisplayString(), "(REMOTE) " + device.getType().getDisplayString());
        GlobalDef.curStbInfo = stbInfo(StringTools.findIpByUdn(device.getIdentity().toString()),
                StringTools.buildICCard(device.getDetails().getFriendlyName()), true);
        return box;
    }

    /** The box at 127.0.0.1 with this phone bound, and curStbInfo as MainActivity leaves it. */
    protected Box startBoundBox(String card, boolean online) throws Exception {
        Box box = startBox("127.0.0.1", card);
        // The app's phone id and the id the box has bound are the same IMEI. online is stored as
        // given, so a test can start with a bound box that is marked offline.
        GlobalDef.phoneIMEI = IMEI;
        box.bindPhone(IMEI);
        GlobalDef.curStbInfo = stbInfo("127.0.0.1", card, online);
        return box;
    }

    private static StbInfo stbInfo(String ip, String card, boolean online) {
        StbInfo stb = new StbInfo();
        stb.setSTBIp(ip);
        stb.setStbICCard(card);
        stb.setStbOnline(online);
        // Both bind flags are always set true; only the address, card and online flag vary.
        stb.setStbBinded(true);
        stb.setBindFlag(true);
        return stb;
    }

    /** Box bound as Splash and Main leave it: card and token saved and loaded, phone id set. */
    protected void bound(String card, String token) {
        saveBinding(card, token);
        // A fresh StbInfo with no address or online flag: only card, token and the two bind flags
        // are set.
        GlobalDef.curStbInfo = new StbInfo();
        GlobalDef.curStbInfo.setStbICCard(card);
        GlobalDef.curStbInfo.setSTBToken(token);
        GlobalDef.curStbInfo.setStbBinded(true);
        GlobalDef.curStbInfo.setBindFlag(true);
        GlobalDef.phoneIMEI = IMEI;
    }

    /** A token the user centre has issued for the card. */
    protected String issuedToken(String card) {
        // The write is made under the userCentre lock, so it cannot interleave with code that
        // locks the same object. Example: card C gets token "token-C", and the map leads back from
        // that token to C.
        synchronized (standIns.userCentre) {
            standIns.userCentre.tokens.put("token-" + card, card);
        }
        return "token-" + card;
    }

    /** The binding (card and user-centre token) as a previous run saved it. */
    protected void saveBinding(String card, String token) {
        // commit writes synchronously, so the values are in the preferences file before the next
        // activity or onCreate reads them.
        prefs().edit().putString(GlobalDef.ShareUserAddressMG, card).putString(GlobalDef.ShareSTBInfo, token).commit();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(GlobalDef.SharePreferenceFileName, Context.MODE_PRIVATE);
    }

    /** Sets up the splash and waits for it to finish (it has then started the main screen). */
    protected static SplashActivity splash() throws Exception {
        // setup runs create, start and resume; waitForFinish then pumps the looper until the
        // splash calls finish.
        return waitForFinish(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Starts the app as the launcher does: the splash, then the main screen it opens. */
    protected static ActivityController<MainActivity> startApp() throws Exception {
        // The main screen is built from the very intent the splash started, so any extras the
        // splash set reach MainActivity.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash()).getNextStartedActivity()).setup();
    }

    protected static <T extends Activity> T waitForFinish(final T activity) throws Exception {
        waitFor(activity.getClass().getSimpleName() + " to finish", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return activity;
    }

    /** The app's process starts (HomeApplication) with only the card's binding saved by an earlier run. */
    protected void processStartsBound() {
        saveBinding(StandIns.CARD, null);
        // The card is saved with no token, then the application's onCreate is run again by hand,
        // as on a cold start with that saved state.
        app.onCreate();
    }

    /** Starts an activity from its own launcher entry, as the home screen does. */
    protected <T extends Activity> T launch(Class<T> type) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only this package's MAIN/LAUNCHER entries are searched, so an activity not declared as a
        // launcher ends in the AssertionError below.
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(type.getName())) {
                main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
                return Robolectric.buildActivity(type, main).setup().get();
            }
        }
        throw new AssertionError(type.getSimpleName() + " has no launcher entry");
    }

    /** Opens a programme's detail as the lists do (statics, then the activity). */
    protected VideoDetailedInformationActivity startDetail(String mid, boolean variety) {
        // These statics must be set before setup runs, because setup creates the activity at once.
        // They stay set for any later activity in the same test.
        VideoDetailedInformationActivity.currentMovieId = mid;
        VideoDetailedInformationActivity.isVariety = variety;
        return Robolectric.buildActivity(VideoDetailedInformationActivity.class,
                new Intent(app, VideoDetailedInformationActivity.class)).setup().get();
    }

    /** The detail, once its episode strip has its adapter. */
    protected VideoDetailedInformationActivity openDetail(String mid, boolean variety) throws Exception {
        final VideoDetailedInformationActivity a = startDetail(mid, variety);
        waitFor("the detail of " + mid, new Callable<Boolean>() {
            public Boolean call() {
                // Waiting on the adapter, not only on setup, gives the detail's loading time to
                // complete before the test reads it.
                return ((AdapterView<?>) a.findViewById(R.id.hlv_videotailedinformationactivity_episode))
                        .getAdapter() != null;
            }
        });
        return a;
    }

    /** From now on the stand-ins answer every request under this path with the given JSON. */
    protected void answer(String path, final String json) {
        // createContext adds a handler for the path prefix on the running server. The JDK server
        // throws if a context for that exact path already exists, so each path can be answered
        // only once per test.
        standIns.http.createContext(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Http.json(ex, json);
            }
        });
    }

    /** Asks the EPG stand-in directly, as the app would. */
    protected void epg(String pathAndQuery) throws Exception {
        // Only opens and closes the stream without reading the body, so the call matters only for
        // what the request does on the EPG service.
        URL url = new URL("http://127.0.0.1:" + standIns.http.getAddress().getPort() + pathAndQuery);
        new Scanner(url.openStream(), "UTF-8").close();
    }

    protected static void waitForToast(final String text) throws Exception {
        // Only the latest toast is compared. If the expected toast is followed by a different one
        // before the check, the wait runs on until the timeout.
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(lastToast());
            }
        });
    }

    /** Waits for a dialog to have been shown and returns the latest. */
    protected static Dialog waitForDialog() throws Exception {
        waitFor("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        // Returns whatever dialog is latest when read, which may be newer than the one that ended
        // the wait.
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the box to play and seek to the start position. */
    protected static void waitForPlayAndSeek(final Box box) throws Exception {
        waitFor("the box to play and seek", new Callable<Boolean>() {
            public Boolean call() {
                // Both fields belong to the box and are read here on the test thread, while the
                // box's own threads set them.
                return box.playing && box.seekTarget != null;
            }
        });
    }

    /** Waits for the box to play and fetch the start of the video. */
    protected static void waitForPlayAndFetch(final Box box) throws Exception {
        waitFor("the box to play and fetch the video", new Callable<Boolean>() {
            public Boolean call() {
                return box.playing && box.fetchedStart != null;
            }
        });
    }

    /**
     * Runs the main looper task by task until the screen's play flow has posted its go-ahead
     * (playHandler code 1), then stops the HTTP stand-ins, so the requests that follow fail.
     */
    protected void stopHttpOnceAuthorised(Activity screen) throws Exception {
        // playHandler is a private field read by reflection, so renaming it in the screen breaks
        // this helper.
        Handler playHandler = ReflectionHelpers.getField(screen, "playHandler");
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        // Tasks run one at a time, so the stop happens right after the task that queues message 1,
        // before the looper delivers it. Idling instead would deliver it and carry on with the
        // play flow.
        while (!playHandler.hasMessages(1)) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for the play flow");
            }
            // With nothing queued, a 5 ms sleep lets background threads post; otherwise one task
            // runs and the check repeats.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The queued go-ahead is still delivered later, so the requests it leads to find the HTTP
        // services stopped.
        standIns.stop();
    }

    /** Taps a cell once it is laid out. */
    protected static void tap(final RecyclerView list, final int position) throws Exception {
        waitFor("cell " + position, new Callable<Boolean>() {
            public Boolean call() {
                // A holder exists only for a cell that is bound and laid out, so this waits for
                // the RecyclerView to reach that position.
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    protected static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if no view has the id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The stand-in's show on now; remote and time-shift name none before the day's first show has ended. */
    protected static String showNow(EpgServices.Channel channel) {
        // Times compare as HHmm strings, which sort in the same order as the times they hold. The
        // last show in list order whose start is not after now wins. Example: shows starting at
        // 0600, 1200 and 1800, with now 1330, give the 1200 show.
        String now = new SimpleDateFormat("HHmm").format(new Date());
        String name = "";
        // The loop starts at index 1, so the first show is never named. Before the second show
        // starts, the result is the empty string.
        for (int i = 1; i < channel.shows.size(); i++) {
            if (channel.shows.get(i)[0].compareTo(now) <= 0) {
                name = channel.shows.get(i)[1];
            }
        }
        return name;
    }

    /** Checks the list shows every guide channel with its show on now; returns the channels. */
    protected List<EpgServices.Channel> assertChannelRows(ListView list) {
        // The map's iteration order must match the list's row order. Rows are built with getView
        // on a null convert view, so the check needs no layout pass.
        List<EpgServices.Channel> channels = new ArrayList<EpgServices.Channel>(standIns.epg.channels.values());
        assertEquals(channels.size(), list.getAdapter().getCount());
        for (int i = 0; i < channels.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(channels.get(i).name, text(row, R.id.tv_item_channel));
            assertEquals(showNow(channels.get(i)), text(row, R.id.tv_item_program));
        }
        return channels;
    }
}
