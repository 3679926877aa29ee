/*
 * Drives the main screen through Robolectric against Box instances on local addresses and checks
 * what the app does with them. It looks at the first message a box receives (bindSTB for a new
 * phone, iSconnected for a saved binding), the saved preferences, GlobalDef.curStbInfo and the
 * texts on screen. The @Before method gives every test a connected Wi-Fi network and a stored
 * IMEI, so each test only adds boxes, a saved binding or user-centre answers before starting the
 * app. Binding finishes on the app's own threads, so tests poll shared static state through
 * waitFor. Several tests then run the main looper with idleFor so that posted work reaches the
 * screen.
 */
package cn.solletor.homemob.homecontrol.control;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ListView;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import standin.Box;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: finding, connecting and binding the box, the update check, Wi-Fi and leaving. */
public class MainActivityTest extends AppTestCase {

    /**
     * The phone is connected to Wi-Fi (as the connectivity service reports it too) and has the id a
     * previous run stored (a first run's id comes from Log.e failing on a device).
     */
    @Before
    public void connectedPhone() {
        // The same NetworkInfo is set both for TYPE_WIFI and as the active network, so a lookup by
        // type and one through getActiveNetworkInfo both see Wi-Fi connected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // commit rather than apply writes the IMEI synchronously, so it is in the preferences
        // before any test starts the app.
        prefs().edit().putString("IMEI", IMEI).commit();
    }

    @Test
    public void firstStartFindsBoxAndBindsIt() throws Exception {
        // Starting the box before the app lets the app's first search find it; with only one box
        // found, no device list appears.
        final Box box = startBox("127.0.0.1", StandIns.CARD);
        final MainActivity main = startApp().get();
        waitFor("the box to be bound", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalDef.curStbInfo.getStbOnline();
            }
        });
        // received.get(0) is the first message the box got, so this also shows that the bind
        // request with the card came before anything else.
        assertTrue(box.received.get(0).contains("\"cmd\":\"bindSTB\",\"ic\":\"" + StandIns.CARD + "\""));
        assertTrue(box.boundPhones.contains(IMEI));
        assertEquals("设备连接成功！", lastToast());
        // The bound card is saved under ShareUserAddressMG, the same key the removal test expects
        // to be cleared.
        assertEquals(StandIns.CARD, prefs().getString(GlobalDef.ShareUserAddressMG, null));
        assertEquals("127.0.0.1", GlobalDef.curStbInfo.getSTBIp());
        assertEquals(box.friendlyName, HomeApplication.currentDeviceItem.getDevice().getDetails().getFriendlyName());
        assertEquals(app.getString(R.string.userbind_btn_binded), text(main, R.id.ib_mainactivity_login));
        assertEquals(app.getString(R.string.connected), text(main, R.id.tv_mainactivity_connstatus));
    }

    @Test
    public void firstStartWaitsForOtherBoxesWithoutHoldingTheMainThread() throws Exception {
        startBox("127.0.0.1", StandIns.CARD);
        // Only the splash's next intent is taken, so the main screen is built by hand below with
        // exactly the extras the splash gives it.
        Intent toMain = shadowOf(splash()).getNextStartedActivity();
        // the longest the main thread is held: the screen's start after its layout, then between two checks
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).create();
        // Index 0 holds the time of the previous check and index 1 the longest gap so far;
        // starting the clock after create() leaves the layout out, so the first gap covers start
        // through visible.
        final long[] lastAndLongest = {System.nanoTime(), 0};
        main.start().postCreate(null).resume().visible();
        waitFor("the box to be bound", new Callable<Boolean>() {
            public Boolean call() {
                long now = System.nanoTime();
                // Each call measures the gap since the previous one: checks at 0, 300 and 1100 ms
                // leave a longest gap of 800 ms, which passes, while a main thread held through
                // the splash's 1.5 s wait gives at least 1500 ms and fails.
                lastAndLongest[1] = Math.max(lastAndLongest[1], now - lastAndLongest[0]);
                lastAndLongest[0] = now;
                return GlobalDef.curStbInfo.getStbOnline();
            }
        });
        // the splash's "enterBind" waits 1.5 s for other boxes
        assertTrue(lastAndLongest[1] / 1000000 + " ms", lastAndLongest[1] < TimeUnit.MILLISECONDS.toNanos(1000));
    }

    @Test
    public void savedBindingReconnectsWithIsConnected() throws Exception {
        Box box = startBox("127.0.0.1", StandIns.CARD);
        box.bindPhone(IMEI);
        // The box knows the phone and the phone holds a saved binding with a token, the case where
        // the app reconnects instead of binding anew.
        saveBinding(StandIns.CARD, "token-1");
        final MainActivity main = startApp().get();
        waitFor("the box to be online", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalDef.curStbInfo.getStbOnline();
            }
        });
        // startsWith leaves out whatever follows the serial in the first message.
        assertTrue(box.received.get(0).startsWith("{\"cmd\":\"iSconnected\",\"ic\":\"" + StandIns.CARD + "\",\"serial\":\"" + IMEI));
        assertEquals("设备连接成功！", lastToast());
        assertEquals(app.getString(R.string.connected), text(main, R.id.tv_mainactivity_connstatus));
    }

    @Test
    public void phoneRemovedByBoxClearsBinding() throws Exception {
        Box box = startBox("127.0.0.1", StandIns.CARD);
        box.bindPhone(IMEI);
        // Binding and then removing the IMEI leaves a box that no longer knows the phone, while
        // the phone still holds the saved binding below.
        box.removePhone(IMEI);
        saveBinding(StandIns.CARD, "token-1");
        final MainActivity main = startApp().get();
        waitForToast("该设备已被机顶盒移除");
        // After the removal toast the binding is cleared everywhere: the current box info, both
        // saved preference keys and the bind button's text.
        assertFalse(GlobalDef.curStbInfo.getStbBinded());
        assertEquals("", GlobalDef.curStbInfo.getStbICCard());
        assertNull(prefs().getString(GlobalDef.ShareUserAddressMG, null));
        assertNull(prefs().getString(GlobalDef.ShareSTBInfo, null));
        assertEquals(app.getString(R.string.userbind_btn_unbind), text(main, R.id.ib_mainactivity_login));
    }

    @Test
    public void twoBoxesOpenDeviceListAndThePickedOneIsBound() throws Exception {
        startBox("127.0.0.1", StandIns.CARD);
        // Two boxes on different local addresses are found in the same search, so the app opens
        // the device list instead of binding one.
        final Box second = startBox("127.0.0.2", StandIns.CARD2);
        startApp();
        waitFor("the device list", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        Dialog list = ShadowDialog.getLatestDialog();
        ListView devices = (ListView) list.findViewById(R.id.lv_devicelist_dialog);
        assertEquals(2, devices.getCount());
        // The list's order isn't fixed, so the second box's row is found by its friendly name: if
        // row 0 doesn't show it, row 1 does.
        int pick = second.friendlyName.equals(devices.getItemAtPosition(0)) ? 0 : 1;
        // performItemClick takes the row's view, its position and its id; the same index serves
        // for both position and id.
        devices.performItemClick(devices.getChildAt(pick), pick, pick);
        waitFor("the picked box to be bound", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalDef.curStbInfo.getStbBinded();
            }
        });
        // The list closes by itself once a box is picked, and the picked box's card and address
        // become current.
        assertFalse(list.isShowing());
        assertEquals(StandIns.CARD2, GlobalDef.curStbInfo.getStbICCard());
        assertEquals("127.0.0.2", GlobalDef.curStbInfo.getSTBIp());
        assertTrue(second.boundPhones.contains(IMEI));
    }

    @Test
    public void autoBindFromUserBindFindsBoxStartedLater() throws Exception {
        ActivityController<MainActivity> main = startApp();
        // Pausing and stopping before the box starts means the launch search found nothing, so
        // only the auto bind intent can find this box.
        main.pause().stop();
        final Box box = startBox("127.0.0.1", StandIns.CARD);
        Intent back = autoBind();
        // The bind screen's intent reaches the stopped main screen through newIntent followed by
        // restart and resume, the way an existing screen receives it.
        main.newIntent(back).restart().resume();
        waitFor("the box to be bound", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalDef.curStbInfo.getStbBinded() && GlobalDef.curStbInfo.getStbOnline();
            }
        });
        assertTrue(box.boundPhones.contains(IMEI));
        assertEquals(StandIns.CARD, prefs().getString(GlobalDef.ShareUserAddressMG, null));
    }

    @Test
    public void autoBindWithNoBoxReportsNothingFound() throws Exception {
        ActivityController<MainActivity> main = startApp();
        main.pause().stop();
        main.newIntent(autoBind()).restart().resume();
        // Idling the main looper for 7000 ms gives the search time to end without a box before the
        // toast is awaited.
        idleFor(7000);
        waitForToast("抱歉，未搜索到设备");
        Dialog warn = ShadowDialog.getLatestDialog();
        assertTrue(warn.isShowing());
        // Only the start of the warning text is checked, so the rest of the failure message may
        // vary.
        assertTrue(text(warn, R.id.tv_warningdialog_description).startsWith("连接失败！"));
        assertFalse(GlobalDef.curStbInfo.getStbBinded());
    }

    @Test
    public void newerVersionOpensMandatoryUpdateWhoseButtonOpensUrl() throws Exception {
        standIns.userCentre.updateVersion = "1.1";
        standIns.userCentre.updateNecessary = true;
        MainActivity main = startApp().get();
        Dialog update = waitForDialog();
        // The mandatory update dialog is not cancelable, so back or a tap outside leaves it open.
        assertFalse(shadowOf(update).isCancelable());
        assertEquals(standIns.userCentre.updateDescription, text(update, R.id.tv_necessaryupdatedialog_description));
        update.findViewById(R.id.btn_necessaryupdatedialog_update).performClick();
        // The update button starts an ACTION_VIEW intent whose data is the update URL returned by
        // the user centre.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(standIns.userCentre.updateUrl, open.getDataString());
    }

    @Test
    public void sameVersionOpensNoUpdateDialog() throws Exception {
        standIns.userCentre.updateVersion = "1.0";
        startApp();
        // RequestCall's static CLIENT is read by reflection to get its dispatcher; once there are
        // no running and no queued calls, the update reply has been received.
        final Dispatcher http = ((OkHttpClient) ReflectionHelpers.getStaticField(RequestCall.class, "CLIENT")).dispatcher();
        waitFor("the update reply", new Callable<Boolean>() {
            public Boolean call() {
                return http.runningCallsCount() + http.queuedCallsCount() == 0;
            }
        });
        // idleFor(0) runs whatever the reply posted to the main looper, so a dialog it opened
        // would be showing before the null check.
        idleFor(0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wifiDisabledMarksBoxOffline() throws Exception {
        startBox("127.0.0.1", StandIns.CARD).bindPhone(IMEI);
        saveBinding(StandIns.CARD, "token-1");
        MainActivity main = startApp().get();
        waitFor("the box to be online", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalDef.curStbInfo.getStbOnline();
            }
        });
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Disabling Wi-Fi alone doesn't notify the app, so the state change broadcast with
        // EXTRA_WIFI_STATE set to disabled is sent by hand, and idleFor(0) delivers it.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idleFor(0);
        assertFalse(GlobalDef.curStbInfo.getStbOnline());
        assertEquals(app.getString(R.string.unconnected), text(main, R.id.tv_mainactivity_connstatus));
    }

    @Test
    public void boxLostWhileResumedWarns() throws Exception {
        MainActivity main = startApp().get();
        // Message 222 goes straight to the activity's handler while it is resumed; the warning
        // dialog must then show the default text.
        Message.obtain(main.handler, 222).sendToTarget();
        idleFor(0);
        Dialog warn = ShadowDialog.getLatestDialog();
        assertTrue(warn.isShowing());
        assertEquals(app.getString(R.string.warn_default), text(warn, R.id.tv_warningdialog_description));
    }

    @Test
    public void eachResumeKeepsOneUpnpBinding() throws Exception {
        ActivityController<MainActivity> main = startApp();
        // The count is compared before and after two pause and resume rounds, so a resume that
        // binds without a matching unbind would raise it.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        main.pause().resume().pause().resume();
        idleFor(0);
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        MainActivity main = startApp().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The current security manager is kept so that finally can restore it for the tests that
        // follow.
        SecurityManager previous = System.getSecurityManager();
        // This manager allows every permission check, so the test itself keeps running, but it
        // turns System.exit into a SecurityException carrying the status, so leaving can be
        // observed without stopping the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The first back key only shows the press-again toast and doesn't exit.
            main.dispatchKeyEvent(back);
            assertEquals("再次点击退出应用", lastToast());
            try {
                main.dispatchKeyEvent(back);
                fail("the second back key did not leave");
            } catch (SecurityException e) {
                // The second back within two seconds calls System.exit(0), which the manager above
                // turns into this message.
                assertEquals("exit 0", e.getMessage());
            }
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** Taps auto bind on the bind screen (opened from the main screen) and returns the intent it sends. */
    private Intent autoBind() {
        // setup() takes the bind screen through create, start and resume before its button is
        // tapped.
        UserBindActivity bind = Robolectric.buildActivity(UserBindActivity.class).setup().get();
        bind.findViewById(R.id.btn_userbindactivity_autobind).performClick();
        assertTrue(bind.isFinishing());
        Intent next = shadowOf(bind).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The "bind" extra set to "autoBind" is what the auto bind tests hand back to the main
        // screen through newIntent.
        assertEquals("autoBind", next.getStringExtra("bind"));
        return next;
    }
}
