package cn.solletor.homemob.homecontrol.control;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash reads the saved binding, resolves the Wi-Fi address and opens the main screen. */
public class SplashActivityTest extends AppTestCase {

    @Test
    public void withoutSavedCardMainShowsUnbound() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        final SplashActivity activity = controller.get();
        waitFor("the splash to finish", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("enterBind", next.getStringExtra("bind"));
        assertEquals("127.0.0.1", HomeApplication.getHostAddress());
        assertNull(GlobalDef.curStbInfo.getStbICCard());
        assertFalse(GlobalDef.curStbInfo.getStbBinded());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.userbind_btn_unbind),
                ((Button) main.findViewById(R.id.ib_mainactivity_login)).getText().toString());
        assertEquals(app.getString(R.string.unconnected),
                ((TextView) main.findViewById(R.id.tv_mainactivity_connstatus)).getText().toString());
    }

    @Test
    public void savedCardIsReadAsBound() throws Exception {
        app.getSharedPreferences(GlobalDef.SharePreferenceFileName, Context.MODE_PRIVATE).edit()
                .putString(GlobalDef.ShareUserAddressMG, "8757000000000001")
                .putString(GlobalDef.ShareSTBInfo, "token-1").commit();
        final SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash to finish", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("8757000000000001", GlobalDef.curStbInfo.getStbICCard());
        assertEquals("token-1", GlobalDef.curStbInfo.getSTBToken());
        assertTrue(GlobalDef.curStbInfo.getStbBinded());

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.userbind_btn_binded),
                ((Button) main.findViewById(R.id.ib_mainactivity_login)).getText().toString());
    }

    /**
     * No Wi-Fi state makes resolving the dotted quad fail, so the resolver's answer is swapped for its
     * failure message (what 0) before the splash handles it.
     */
    @Test
    public void unresolvedAddressKeepsSplashAndTellsUser() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();
        long end = System.currentTimeMillis() + 5000;
        while (!activity.networkHandler.hasMessages(1)) {
            assertTrue("no answer from the resolver", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        activity.networkHandler.removeMessages(1);
        activity.networkHandler.sendEmptyMessage(0);
        idleFor(0);
        assertEquals("网络异常,请检查", lastToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
