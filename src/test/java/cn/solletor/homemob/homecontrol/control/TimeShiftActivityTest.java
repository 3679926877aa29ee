/*
 * Drives the time-shift screen against a box and servers prepared by AppTestCase. open() sets up a
 * bound box and builds the screen, after which the tests wait on background loading through
 * waitFor. Playback is read from the shadow VideoView's URI and state, the channel popup is opened
 * by tapping the video until it shows, and private fields are reached by reflection.
 * GlobalDef.curProgram and curStbInfo are shared statics, so a test that sets curProgram does so
 * before open(). Lifecycle tests keep the ActivityController to pause, resume and destroy the
 * screen.
 */
package cn.solletor.homemob.homecontrol.control;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.model.Program;
import cn.solletor.homemob.homecontrol.socketclient.SocketClient;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Time-shift TV: live check, channel list from the guide, live and time-shifted playback. */
public class TimeShiftActivityTest extends AppTestCase {
    /**
     * Base of every expected live and time-shift URL; waitForPlaying compares whole strings, so
     * the screen's built URLs must match it exactly.
     */
    private static final String PROGRAM_SERVER = "http://10.0.0.66:78";

    /** The live check lets the phone in; with no current programme channel "1" plays live. */
    @Test
    public void liveCheckAdmitsAndChannelOnePlays() throws Exception {
        TimeShiftActivity screen = open(StandIns.CARD, true);
        waitForPlaying(screen, live("101"));
        // The live check registers this phone's IMEI as a viewer under the card.
        assertTrue(standIns.userCentre.viewers.get(StandIns.CARD).contains(IMEI));
        assertEquals("1", GlobalDef.curProgram.getChannelNumber());
    }

    /** Over the card's viewer limit: the limit message and no playback. */
    @Test
    public void overViewerLimitShowsMessageAndDoesNotPlay() throws Exception {
        // With another phone already watching, the card is at its viewer limit in this setup, so
        // this phone is turned away.
        standIns.userCentre.viewers.put(StandIns.CARD2, new HashSet<String>(Collections.singleton("other-phone")));
        final TimeShiftActivity screen = open(StandIns.CARD2, true);
        waitFor("the limit message", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && "已达到观看人数上限".equals(text(d, R.id.tv_warningdialog_description));
            }
        });
        // The player was never given a URI.
        assertNull(video(screen).getVideoURIString());
        // A refused phone is not added as a viewer.
        assertFalse(standIns.userCentre.viewers.get(StandIns.CARD2).contains(IMEI));
    }

    /** Without a bound, online box: the warning, whose dismissal returns to the main screen with autoBind. */
    @Test
    public void withoutOnlineBoxWarningLeadsToMainWithAutoBind() throws Exception {
        TimeShiftActivity screen = open(StandIns.CARD, false);
        // The warning is already showing right after setup, without waiting for background work.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.findViewById(R.id.ib_warningdialog_close).performClick();
        // Runs the dismissal's posted work so the start of Main is recorded.
        idleFor(0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("autoBind", next.getStringExtra("bind"));
        assertNull(video(screen).getVideoURIString());
    }

    /** The popup lists every channel with its current show; the current channel is selected and scrolled to. */
    @Test
    @Config(qualifiers = "w640dp-h200dp")
    public void channelListSelectsTheCurrentChannel() throws Exception {
        // The 200dp-high screen set by the qualifiers cannot show every row, so the list must
        // scroll to reach the current channel; channel 105, number 5, is made current before
        // open() so the screen plays it instead of channel 1.
        Program current = new Program();
        current.setProgramID("2");
        current.setChannelId("105");
        current.setChannelNumber("5");
        current.setProgramUrl(live("105"));
        current.setTimeShiftUrl(PROGRAM_SERVER + "/media/timeshift/105.ts?format=ts");
        GlobalDef.curProgram = current;
        TimeShiftActivity screen = open(StandIns.CARD, true);
        waitForPlaying(screen, live("105"));

        ListView list = (ListView) openPopup(screen).getContentView().findViewById(R.id.lv_popup_timeshift);
        assertChannelRows(list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only row 2 may be selected, so channel 105 must be the third row in the list's
            // order.
            assertEquals(i == 2, ((Program) list.getAdapter().getItem(i)).getSelected());
        }
        // Lets the posted scroll run; a first visible position of 2 means the list scrolled to the
        // current row.
        idleFor(100);
        assertEquals(2, list.getFirstVisiblePosition());
    }

    /** A channel with no guide for today: the list still opens, every other channel with its show. */
    @Test
    public void channelWithoutTodaysGuideIsListed() throws Exception {
        // Leaves channel 105 with no shows for today in the guide data.
        standIns.epg.channels.get("105").shows.clear();
        TimeShiftActivity screen = open(StandIns.CARD, true);
        assertChannelRows((ListView) openPopup(screen).getContentView().findViewById(R.id.lv_popup_timeshift));
    }

    /** Pause closes the heartbeat socket (resume opens a new one); leaving stops the player and the progress updates. */
    @Test
    public void pauseAndLeaveReleaseSocketPlayerAndUpdates() throws Exception {
        // Same setup as open(), but the controller is kept to drive pause, resume and destroy.
        startBoundBox(StandIns.CARD, true);
        ActivityController<TimeShiftActivity> controller = Robolectric.buildActivity(TimeShiftActivity.class).setup();
        TimeShiftActivity screen = controller.get();
        waitForPlaying(screen, live("101"));
        openPopup(screen);
        waitFor("the heartbeat socket", connected(screen));
        // The first socket is kept because the field is replaced when the screen resumes.
        SocketClient first = heartbeat(screen);
        controller.pause();
        // Gives the close time to finish, then runs pending main-looper work, before the state is
        // read.
        Thread.sleep(250);
        idleFor(0);
        assertEquals(SocketClient.State.Disconnected, first.getState());
        controller.resume();
        // connected reads the field again, so this waits on the new socket.
        waitFor("the new heartbeat socket", connected(screen));
        controller.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, video(screen).getCurrentVideoState());
        // No pending message 1 on playbackHandler means the progress updates were removed by
        // destroy.
        assertFalse(((Handler) ReflectionHelpers.getField(screen, "playbackHandler")).hasMessages(1));
    }

    /** Tapping another channel plays its live URL and makes it the current one. */
    @Test
    public void tappingAChannelPlaysIt() throws Exception {
        TimeShiftActivity screen = open(StandIns.CARD, true);
        waitForPlaying(screen, live("101"));
        ListView list = (ListView) openPopup(screen).getContentView().findViewById(R.id.lv_popup_timeshift);
        // Position and id 3 select row 3, which in this data is channel 112, number 12.
        list.performItemClick(null, 3, 3);
        waitForPlaying(screen, live("112"));
        assertEquals("12", GlobalDef.curProgram.getChannelNumber());
        // Selection moves: the previously current row 0 is cleared.
        assertFalse(((Program) list.getAdapter().getItem(0)).getSelected());
        assertTrue(((Program) list.getAdapter().getItem(3)).getSelected());
    }

    /** Releasing the seek bar a quarter along plays 4.5 h back; at the right end plays live again. */
    @Test
    public void seekBarPlaysTimeShiftThenLive() throws Exception {
        TimeShiftActivity screen = open(StandIns.CARD, true);
        waitForPlaying(screen, live("101"));
        SeekBar bar = (SeekBar) openPopup(screen).getContentView().findViewById(R.id.sb_popup_controller);
        // Worked value: progress 250 of 1000 lies 750/1000 from the right end, and the expected
        // parameter fits a six-hour span: 0.75 × 21600 s = 16200 s.
        drag(bar, 250);
        waitForPlaying(screen, PROGRAM_SERVER + "/media/timeshift/101.ts?format=ts&timeshift=16200");
        // Progress 1000 is the right end, which the screen plays as live.
        drag(bar, 1000);
        waitForPlaying(screen, live("101"));
    }

    /** Play/pause toggles the player, dismiss hides the popup, back leaves. */
    @Test
    public void popupButtons() throws Exception {
        TimeShiftActivity screen = open(StandIns.CARD, true);
        waitForPlaying(screen, live("101"));
        PopupWindow popup = openPopup(screen);
        View play = popup.getContentView().findViewById(R.id.ib_popup_play);
        play.performClick();
        // The first tap pauses the player and the second starts it again.
        assertEquals(ShadowVideoView.PAUSE, video(screen).getCurrentVideoState());
        play.performClick();
        assertEquals(ShadowVideoView.START, video(screen).getCurrentVideoState());
        popup.getContentView().findViewById(R.id.btn_popup_dismiss).performClick();
        // Dismiss only hides the popup; its buttons still respond afterwards, as the back tap
        // shows.
        assertFalse(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_popup_back).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Wi-Fi turned off: the warning, the box offline, the player stopped. */
    @Test
    public void wifiDisabledStopsPlayback() throws Exception {
        TimeShiftActivity screen = open(StandIns.CARD, true);
        waitForPlaying(screen, live("101"));
        Intent off = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
        // Android hands a receiver the Activity that registered it; Robolectric would hand its base context.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(off)) {
            // Each receiver matching the intent gets it directly, with the screen as its context.
            receiver.onReceive(screen, off);
        }
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("检测到Wifi已断开，请重新开启Wifi", text(warning, R.id.tv_warningdialog_description));
        // Runs pending layout so the dialog's text view has a measured width.
        idleFor(0);
        // 280 dp converted to pixels and rounded: at density 1.5 that is 420, at density 1.0 it is
        // 280.
        assertEquals(Math.round(280 * app.getResources().getDisplayMetrics().density),
                warning.findViewById(R.id.tv_warningdialog_description).getWidth());
        // The box is marked offline in the shared curStbInfo.
        assertFalse(GlobalDef.curStbInfo.getStbOnline());
        assertEquals(ShadowVideoView.STOP, video(screen).getCurrentVideoState());
    }

    /** The box at 127.0.0.1 and curStbInfo as MainActivity leaves it; then the screen as Main opens it. */
    private TimeShiftActivity open(String card, boolean online) throws Exception {
        startBoundBox(card, online);
        return Robolectric.buildActivity(TimeShiftActivity.class).setup().get();
    }

    /**
     * Reads the private socketClient field on each call, so it returns whatever socket the screen
     * holds at that moment.
     */
    private static SocketClient heartbeat(TimeShiftActivity screen) {
        return ReflectionHelpers.getField(screen, "socketClient");
    }

    /**
     * Polled by waitFor; each poll asks the screen's current socket.
     */
    private static Callable<Boolean> connected(final TimeShiftActivity screen) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return heartbeat(screen).isConnected();
            }
        };
    }

    /**
     * Example: live("101") gives PROGRAM_SERVER followed by /media/live/101.ts.
     */
    private static String live(String channelId) {
        return PROGRAM_SERVER + "/media/live/" + channelId + ".ts";
    }

    private static ShadowVideoView video(TimeShiftActivity screen) {
        return shadowOf((VideoView) screen.findViewById(R.id.vv_videoplayer));
    }

    /**
     * Requires both the URI and the START state, since a URI alone does not show that playback has
     * begun.
     */
    private static void waitForPlaying(final TimeShiftActivity screen, final String url) throws Exception {
        waitFor("playing " + url, new Callable<Boolean>() {
            public Boolean call() {
                return url.equals(video(screen).getVideoURIString())
                        && video(screen).getCurrentVideoState() == ShadowVideoView.START;
            }
        });
    }

    /** Taps the video until channels and guide have loaded and this screen's popup shows. */
    private PopupWindow openPopup(final TimeShiftActivity screen) throws Exception {
        // A one-element array lets the anonymous Callable keep the popup it found, and the popup
        // is returned from there.
        final PopupWindow[] shown = new PopupWindow[1];
        waitFor("the channel popup", new Callable<Boolean>() {
            public Boolean call() {
                // The tap is repeated on every poll, since taps made before loading completes open
                // nothing.
                screen.findViewById(R.id.rl_videoplayer).performClick();
                PopupWindow popup = shadowOf(app).getLatestPopupWindow();
                // earlier tests' screens keep their timers, which may open their own popups
                if (popup != null && popup.isShowing() && popup.getContentView().getContext() == screen) {
                    shown[0] = popup;
                }
                return shown[0] != null;
            }
        });
        // Runs work posted while the popup was shown before it is returned.
        idleFor(0);
        return shown[0];
    }

    /** A user's drag of the seek bar to progress (of 1000). */
    private static void drag(SeekBar bar, int progress) {
        // The calls follow a real touch: start tracking, a change marked as coming from the user,
        // then stop; the tests check the played URL only after stop.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }
}
