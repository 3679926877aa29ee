/*
 * Launches the splash screen through AppTestCase's splash() and checks what it leaves in
 * HomeApplication and the shared GlobalDef.curStbInfo. It then builds MainActivity from the intent
 * the splash started, to check the bind button and connection texts. The last test stops after
 * create, so that it can intercept the resolver's message on networkHandler before the main looper
 * handles it.
 */
package cn.solletor.homemob.homecontrol.control;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash reads the saved binding, resolves the Wi-Fi address and opens the main screen. */
public class SplashActivityTest extends AppTestCase {

    @Test
    public void withoutSavedCardMainShowsUnbound() throws Exception {
        Intent next = shadowOf(splash()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("enterBind", next.getStringExtra("bind"));
        assertEquals("127.0.0.1", HomeApplication.getHostAddress());
        assertNull(GlobalDef.curStbInfo.getStbICCard());
        assertFalse(GlobalDef.curStbInfo.getStbBinded());

        // Main is built from the splash's own started intent, so it sees the same bind extra.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.userbind_btn_unbind), text(main, R.id.ib_mainactivity_login));
        assertEquals(app.getString(R.string.unconnected), text(main, R.id.tv_mainactivity_connstatus));
    }

    @Test
    public void savedCardIsReadAsBound() throws Exception {
        // The card and token are saved before launch so the splash reads them back into
        // curStbInfo.
        saveBinding(StandIns.CARD, "token-1");
        SplashActivity activity = splash();
        assertEquals(StandIns.CARD, GlobalDef.curStbInfo.getStbICCard());
        assertEquals("token-1", GlobalDef.curStbInfo.getSTBToken());
        assertTrue(GlobalDef.curStbInfo.getStbBinded());

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.userbind_btn_binded), text(main, R.id.ib_mainactivity_login));
    }

    /**
     * No Wi-Fi state makes resolving the dotted quad fail, so the resolver's answer is swapped for its
     * failure message (what 0) before the splash handles it.
     */
    @Test
    public void unresolvedAddressKeepsSplashAndTellsUser() throws Exception {
        // Only create runs, so the splash starts resolving while the test can still catch its
        // answer on networkHandler.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();
        // Polls every 10 ms for up to 5 s until the resolver posts message 1; the assert fails the
        // test once the deadline passes.
        long end = System.currentTimeMillis() + 5000;
        while (!activity.networkHandler.hasMessages(1)) {
            assertTrue("no answer from the resolver", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Message 1 is removed before 0 is sent, so the splash handles the failure alone, not both
        // answers.
        activity.networkHandler.removeMessages(1);
        activity.networkHandler.sendEmptyMessage(0);
        // Runs the main looper so the handler processes message 0 and shows the toast.
        idleFor(0);
        assertEquals("网络异常,请检查", lastToast());
        // On failure the splash stays open and starts no activity.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
