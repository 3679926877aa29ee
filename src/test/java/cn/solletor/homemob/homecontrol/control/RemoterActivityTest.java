/*
 * Opens RemoterActivity against a box bound to the card and checks, in order, the key codes the
 * box receives in box.keys. openRemote starts the box once per test and keeps it in the field, so
 * a second remote in the same test talks to the same box and keys add up across both. There are
 * two kinds of wait: waitFor polls for keys or state coming from the app's threads, and settle
 * lets real time pass for repeating keys before running what they posted. The channel and voice
 * tests first open the channel list, which needs the guide from the EPG services.
 */
package cn.solletor.homemob.homecontrol.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.socketclient.SocketClient;
import cn.solletor.homemob.homecontrol.widget.LongTouchBtn;
import com.iflytek.cloud.SpeechRecognizer;
import standin.Box;
import standin.EpgServices;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote: keys to the bound box over its socket, channel list from the guide, voice search. */
public class RemoterActivityTest extends AppTestCase {
    /**
     * JUnit creates a new instance for each test, so this is null at the start of every test until
     * openRemote or the test starts a box.
     */
    private Box box;

    /** Each key sends its Android key code to the box, in order. */
    @Test
    public void keysSendTheirCodes() throws Exception {
        RemoterActivity remote = openRemote(true);
        // 66 is KEYCODE_ENTER; the buttons below send BACK 4, MENU 82, HOME 3, and 183 to 186, the
        // four coloured programme keys.
        remote.okButton.performClick();
        for (int id : new int[]{R.id.backbtn, R.id.menubtn, R.id.homepagebtn, R.id.livebtn, R.id.selectplaybtn,
                R.id.lookbackbtn, R.id.timeshiftbtn}) {
            remote.findViewById(id).performClick();
        }
        assertKeys(66, 4, 82, 3, 183, 184, 185, 186);
    }

    /** D-pad, channel and volume keys repeat while held and stop on release. */
    @Test
    public void heldKeysRepeatUntilReleased() throws Exception {
        RemoterActivity remote = openRemote(true);
        View[] buttons = {remote.upButton, remote.channelAddButton, remote.volumeReduceButton};
        // The Android key codes for D-pad up, channel up and volume down, matching the three
        // buttons in order.
        int[] codes = {19, 166, 25};
        for (int i = 0; i < buttons.length; i++) {
            // Clearing the keys for each button lets the list be checked as copies of a single
            // code.
            box.keys.clear();
            touch(buttons[i], MotionEvent.ACTION_DOWN);
            waitFor("repeated keys", keysAtLeast(3));
            touch(buttons[i], MotionEvent.ACTION_UP);
            // After the release, the count taken 250 ms later must equal the count 250 ms after
            // that, so no repeat is still running.
            Thread.sleep(250);
            idleFor(0);
            int sent = box.keys.size();
            Thread.sleep(250);
            idleFor(0);
            assertEquals(sent, box.keys.size());
            assertEquals(Collections.nCopies(sent, codes[i]), box.keys);
        }
        // a tap, then another key held within 500 ms: the tap sends once; a cancelled touch stops like a release
        box.keys.clear();
        // Up is tapped and channel up is held immediately after, well within 500 ms of the tap.
        touch(remote.upButton, MotionEvent.ACTION_DOWN);
        touch(remote.upButton, MotionEvent.ACTION_UP);
        touch(remote.channelAddButton, MotionEvent.ACTION_DOWN);
        waitFor("repeated keys", keysAtLeast(5));
        touch(remote.channelAddButton, MotionEvent.ACTION_CANCEL);
        settle();
        int sent = box.keys.size();
        settle();
        assertEquals(sent, box.keys.size());
        // Up (19) appears exactly once and every other key is channel up (166), so the cancel
        // stopped the repeat just as a release does.
        assertEquals(1, Collections.frequency(box.keys, 19));
        assertEquals(sent - 1, Collections.frequency(box.keys, 166));
    }

    /** A held LongTouchBtn calls its listener at its interval until released or cancelled. */
    @Test
    public void longTouchButtonRepeatsUntilCancelled() throws Exception {
        // The button is built with null attributes, as code would create it, and given a 100 ms
        // repeat interval.
        LongTouchBtn button = new LongTouchBtn(app, null);
        final int[] calls = new int[1];
        button.setOnLongTouchListener(new LongTouchBtn.LongPressListener() {
            public void onLongPress() {
                calls[0]++;
            }
        }, 100);
        touch(button, MotionEvent.ACTION_DOWN);
        waitFor("repeated calls", new Callable<Boolean>() {
            public Boolean call() {
                return calls[0] >= 3;
            }
        });
        // ACTION_CANCEL is used here to show that it ends the repeat just as ACTION_UP does.
        touch(button, MotionEvent.ACTION_CANCEL);
        settle();
        int made = calls[0];
        settle();
        assertEquals(made, calls[0]);
    }

    /** The number pad dialog sends the digits' key codes. */
    @Test
    public void numberPadSendsDigits() throws Exception {
        RemoterActivity remote = openRemote(true);
        remote.findViewById(R.id.typebtn).performClick();
        Dialog pad = ShadowDialog.getLatestDialog();
        // Digit key codes are KEYCODE_0 (7) plus the digit, so 1, 0 and 9 give 8, 7 and 16.
        for (int id : new int[]{R.id.number_1, R.id.number_0, R.id.number_9}) {
            pad.findViewById(id).performClick();
        }
        assertKeys(8, 7, 16);
    }

    /** Power asks first: cancel sends nothing, 确定 sends 26. */
    @Test
    public void powerSendsOnlyOnConfirm() throws Exception {
        RemoterActivity remote = openRemote(true);
        remote.findViewById(R.id.shutdownbtn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Tapping OK after the cancel puts a 66 where a power key would have been, which shows
        // that cancelling sent nothing.
        remote.okButton.performClick();
        remote.findViewById(R.id.shutdownbtn).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 26 is KEYCODE_POWER.
        assertKeys(66, 26);
    }

    /** The vibrate toggle is saved and the next remote vibrates on a key. */
    @Test
    public void vibrateToggleIsSavedAndReadBack() throws Exception {
        RemoterActivity first = openRemote(true);
        first.okButton.performClick();
        assertKeys(66);
        // The vibrator shadow records the length of the last vibration; 0 means the first remote
        // didn't vibrate.
        assertEquals(0, shadowOf(vibrator(first)).getMilliseconds());
        first.findViewById(R.id.checkbox).performClick();
        // The toggle is saved as the string "true" under isVibrate, and the next remote reads it
        // back.
        assertEquals("true", prefs().getString("isVibrate", null));

        RemoterActivity second = openRemote(true);
        second.okButton.performClick();
        // The second remote talks to the same box, so the keys add up to two ENTERs and the 100 ms
        // vibration is recorded.
        assertKeys(66, 66);
        assertEquals(100, shadowOf(vibrator(second)).getMilliseconds());
    }

    /** The direction tips show on the first run only. */
    @Test
    public void firstRunTipsShowOnce() throws Exception {
        // Two remotes opened one after the other in the same test: the first shows the direction
        // tip and the second hides it.
        assertEquals(View.VISIBLE, openRemote(true).findViewById(R.id.imageView_dir).getVisibility());
        assertEquals(View.GONE, openRemote(true).findViewById(R.id.imageView_dir).getVisibility());
    }

    /** A box that removed the phone answers errorCode 2: binding cleared, message, remote closed. */
    @Test
    public void removalByTheBoxClosesTheRemote() throws Exception {
        saveBinding(StandIns.CARD, "token-1");
        RemoterActivity remote = openRemote(true);
        // The binding is saved first so its removal from the preferences can be seen; removing the
        // phone on the box after the remote has connected makes the next key meet errorCode 2.
        box.removePhone(GlobalDef.phoneIMEI);
        remote.okButton.performClick();
        waitForFinish(remote);
        assertEquals("该设备已被机顶盒移除", lastToast());
        assertFalse(GlobalDef.curStbInfo.getStbBinded());
        assertFalse(GlobalDef.curStbInfo.getStbOnline());
        assertEquals("", GlobalDef.curStbInfo.getSTBIp());
        assertFalse(prefs().contains(GlobalDef.ShareSTBInfo));
        assertFalse(prefs().contains(GlobalDef.ShareUserAddressMG));
        // The removed phone's key never reaches box.keys; the remote finishes with the removal
        // toast instead.
        assertTrue(box.keys.isEmpty());
    }

    /** The channel list waits for the guide, shows each channel's current show; a tap sends digits then ENTER. */
    @Test
    public void channelListSendsDigitsThenEnter() throws Exception {
        box = startBoundBox(StandIns.CARD, true);
        // Only create() runs before the channel button is tapped, so the guide can't have loaded
        // yet and the loading toast shows.
        ActivityController<RemoterActivity> controller = Robolectric.buildActivity(RemoterActivity.class).create();
        final RemoterActivity remote = controller.get();
        remote.channelButton.performClick();
        assertEquals("正在加载频道列表，请稍后", lastToast());
        controller.start().postCreate(null).resume().visible();
        connected(remote);
        openChannelList(remote);

        List<EpgServices.Channel> channels = assertChannelRows(remote.epgListView);
        // Row 3 is channel 12, whose digits 1 and 2 give key codes 8 and 9, followed by ENTER 66.
        assertEquals("12", channels.get(3).number);
        remote.epgListView.performItemClick(null, 3, 3);
        assertKeys(8, 9, 66);
    }

    /** A channel with no guide for today is still listed, with no current show. */
    @Test
    public void channelWithoutTodaysGuideIsListed() throws Exception {
        // Channel 105 is left with no shows, the no-guide case that must still produce a row.
        standIns.epg.channels.get("105").shows.clear();
        RemoterActivity remote = openRemote(true);
        openChannelList(remote);
        assertChannelRows(remote.epgListView);
    }

    /** Closing the remote closes its socket to the box, which is not opened again. */
    @Test
    public void destroyedRemoteDisconnects() throws Exception {
        box = startBoundBox(StandIns.CARD, true);
        // setup() runs through resume, so the socket is opening before connected() waits on it.
        ActivityController<RemoterActivity> controller = Robolectric.buildActivity(RemoterActivity.class).setup();
        connected(controller.get());
        controller.pause().stop().destroy();
        // Two settles give the socket time to close and any reconnect time to show, so
        // Disconnected means it stayed closed.
        settle();
        settle();
        assertEquals(SocketClient.State.Disconnected, controller.get().socketClient.getState());
    }

    /** Voice search sends the digits of the first channel whose summary holds the text. */
    @Test
    public void voiceSearchSendsFirstMatchingChannel() throws Exception {
        RemoterActivity remote = openRemote(true);
        openChannelList(remote);
        remote.findViewById(R.id.isbtn).performClick();
        // The isbtn tap makes the voice button visible before it is touched.
        assertEquals(View.VISIBLE, remote.voiceButton.getVisibility());
        speak(remote, "频道", 0);
        // 8 is KEYCODE_1: the first channel whose summary holds the text is channel 1.
        assertKeys(8);
    }

    /** A text no channel holds sends nothing; each recognition stands alone, the same words again included. */
    @Test
    public void noMatchSendsNothingAndEachRecognitionStandsAlone() throws Exception {
        RemoterActivity remote = openRemote(true);
        openChannelList(remote);
        // No channel holds the first text, so only the second recognition sends 8 and 9 (channel
        // 12); saying it again sends the same digits again.
        speak(remote, "天气", 0);
        speak(remote, "少儿", 0);
        assertKeys(8, 9);
        speak(remote, "少儿", 0);
        assertKeys(8, 9, 8, 9);
    }

    /** A recognition ended before the minimum time shows the too-short message; a longer one does not. */
    @Test
    public void shortPressShowsTooShort() throws Exception {
        RemoterActivity remote = openRemote(true);
        openChannelList(remote);
        // Held for 0 ms, the recognition ends before the minimum time, and the matching channel's
        // key 12 (digit 5) is still sent along with the too-short toast.
        speak(remote, "体育", 0);
        assertKeys(12);
        assertEquals("太短了！没听清，请重说", lastToast());
        ShadowToast.reset();
        // Held for 2100 ms, the recognition is long enough: it sends key 9 (digit 2) and no toast.
        speak(remote, "财经", 2100);
        assertKeys(12, 9);
        assertNull(lastToast());
    }

    /** Without a bound, online box the remote warns and its dismissal leaves for the splash. */
    @Test
    public void withoutOnlineBoxWarnsAndLeaves() throws Exception {
        RemoterActivity remote = openRemote(false);
        // With no online box, no socket client is created and a warning dialog shows.
        assertNull(remote.socketClient);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // Closing the warning finishes the remote and starts the splash screen.
        warning.findViewById(R.id.ib_warningdialog_close).performClick();
        idleFor(0);
        assertTrue(remote.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
    }

    private RemoterActivity openRemote(boolean online) throws Exception {
        // The box starts only on first use, so a test that calls openRemote twice, or sets box
        // itself, keeps a single box.
        if (box == null) {
            box = startBoundBox(StandIns.CARD, online);
        }
        // setup() builds the remote through resume, and online remotes then wait for their socket.
        RemoterActivity remote = Robolectric.buildActivity(RemoterActivity.class).setup().get();
        if (online) {
            connected(remote);
        }
        return remote;
    }

    private static void connected(final RemoterActivity remote) throws Exception {
        waitFor("the remote's socket", new Callable<Boolean>() {
            public Boolean call() {
                return remote.socketClient.isConnected();
            }
        });
    }

    /** Taps the channel button until the guide has loaded and the list opens. */
    private static void openChannelList(final RemoterActivity remote) throws Exception {
        waitFor("the channel list", new Callable<Boolean>() {
            public Boolean call() {
                // Each check taps the button again, because taps made before the guide loads only
                // show the loading toast; epgListView becomes non-null once the list opens.
                remote.channelButton.performClick();
                return remote.epgListView != null;
            }
        });
    }

    /** Holds the voice button, the recognizer hears text after heldMillis, then releases. */
    private static void speak(RemoterActivity remote, String text, long heldMillis) throws Exception {
        touch(remote.voiceButton, MotionEvent.ACTION_DOWN);
        // Sleeping between down and up sets how long the voice button is held, which is the
        // duration the too-short check uses.
        Thread.sleep(heldMillis);
        touch(remote.voiceButton, MotionEvent.ACTION_UP);
        // The recognizer is handed a result whose only word is text, and idleFor(0) then runs what
        // it posted: the search and the keys.
        SpeechRecognizer.deliverResult("{\"sn\":1,\"ls\":true,\"ws\":[{\"bg\":0,\"cw\":[{\"sc\":0,\"w\":\""
                + text + "\"}]}]}");
        idleFor(0);
    }

    private void assertKeys(Integer... codes) throws Exception {
        // The helper waits for at least as many keys as expected and then compares the whole list,
        // so a missing, wrong or extra key fails.
        waitFor("keys " + Arrays.toString(codes), keysAtLeast(codes.length));
        assertEquals(Arrays.asList(codes), box.keys);
    }

    private Callable<Boolean> keysAtLeast(final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return box.keys.size() >= n;
            }
        };
    }

    /** Lets 250 ms pass in real time for the app's threads, then runs what they posted. */
    private static void settle() throws InterruptedException {
        Thread.sleep(250);
        idleFor(0);
    }

    private static void touch(View view, int action) {
        // Down time and event time are 0, the point (10, 10) lies inside the view, and there is no
        // meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private Vibrator vibrator(RemoterActivity remote) {
        // The vibrator comes from the remote's own system service, which the vibrator shadow
        // records.
        return (Vibrator) remote.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
