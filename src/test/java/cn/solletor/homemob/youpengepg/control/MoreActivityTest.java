/*
 * Tests the episode grid of MoreActivity, reached as users reach it: the detail screen's "more"
 * button builds its intent. Tapping an episode checks the bound box and the play position, then
 * plays that episode on the box. Other tests check recovery after an HTTP failure, and the timeout
 * warning when the box accepts the connection but never answers. The last test checks that closing
 * the screen closes its socket. The two socket tests stop the box and bind a plain ServerSocket on
 * Box.PORT.
 */
package cn.solletor.homemob.youpengepg.control;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.widget.WarnDialog;
import standin.Box;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The episode grid: a tapped episode is checked with the box and played on it. */
public class MoreActivityTest extends AppTestCase {

    @Test
    public void tappedEpisodeIsTheOnePlayed() throws Exception {
        final Box box = boundBox();
        MoreActivity more = openMore("2001").get();
        tap(grid(more), 1);
        waitForPlayAndSeek(box);
        // The first message the box receives is the onlineNotice check, sent before anything is
        // played.
        assertTrue(box.received.get(0).contains("onlineNotice"));
        // Grid position 1 is the second episode, so its file ID ends in 02.
        assertTrue(box.avTransportUri, box.avTransportUri.endsWith("/media/vod/2001.mp4?fid=200102"));
        // The play is recorded on the server as episode (sid) "2".
        assertEquals("2", standIns.epg.playRecords(StandIns.CARD).get(0).sid);
    }

    @Test
    public void failedPositionLookupSaysSoAndTheNextTapPlays() throws Exception {
        Box box = boundBox();
        MoreActivity more = openMore("2001").get();
        tap(grid(more), 1);
        // The HTTP server goes away after the tap, so the position lookup fails.
        stopHttpOnceAuthorised(more);
        waitForToast("抱歉，网络似乎出了点小问题，请重新尝试~");
        // The failure hides the connecting overlay, so the grid can be tapped again.
        assertEquals(View.GONE, more.findViewById(R.id.rl_moreactivity_connecting).getVisibility());
        // A new HTTP server replaces the stopped one, and the next tap must play normally.
        standIns = StandIns.startHttp();
        tap(grid(more), 1);
        waitForPlayAndSeek(box);
        assertTrue(box.avTransportUri, box.avTransportUri.endsWith("/media/vod/2001.mp4?fid=200102"));
    }

    @Test
    public void boxSilentPastTheTimeoutWarns() throws Exception {
        Box box = boundBox();
        box.stop();
        ServerSocket silent = new ServerSocket();
        try {
            // Reuse lets the port just released by the box be bound again at once. This socket
            // never answers, though connections to it still succeed.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", Box.PORT));
            final MoreActivity more = openMore("2001").get();
            tap(grid(more), 0);
            // The overlay shows as soon as the tap starts connecting.
            assertEquals(View.VISIBLE, more.findViewById(R.id.rl_moreactivity_connecting).getVisibility());
            waitFor("the warning", new Callable<Boolean>() {
                public Boolean call() {
                    Dialog d = ShadowDialog.getLatestDialog();
                    return d instanceof WarnDialog && d.isShowing();
                }
            });
            assertEquals(View.GONE, more.findViewById(R.id.rl_moreactivity_connecting).getVisibility());
            // After the timeout, nothing was pushed to the box.
            assertNull(box.avTransportUri);
        } finally {
            silent.close();
        }
    }

    @Test
    public void closingTheScreenEndsItsConnection() throws Exception {
        boundBox().stop();
        ServerSocket silent = new ServerSocket();
        try {
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", Box.PORT));
            // accept gives up after 5 s instead of hanging the test if the app never connects.
            silent.setSoTimeout(5000);
            ActivityController<MoreActivity> more = openMore("2001");
            tap(grid(more.get()), 0);
            Socket phone = silent.accept();
            more.pause().stop().destroy();
            // If the app leaves the socket open, the read times out after 3 s and the test fails.
            phone.setSoTimeout(3000);
            InputStream in = phone.getInputStream();
            // read returns -1 only once the app has closed its end.
            while (in.read() != -1) {
                // the command sent on connecting, if it went out first
            }
            phone.close();
        } finally {
            silent.close();
        }
    }

    /** Opens the detail as the lists do, then "more" with the intent the detail builds. */
    private ActivityController<MoreActivity> openMore(String mid) throws Exception {
        VideoDetailedInformationActivity detail = openDetail(mid, false);
        detail.findViewById(R.id.tv_videodetailedinformationactivity_more).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        // The intent taken from the detail screen is passed unchanged to MoreActivity.
        return Robolectric.buildActivity(MoreActivity.class, next).setup();
    }

    private static RecyclerView grid(MoreActivity more) {
        return (RecyclerView) more.findViewById(R.id.rv_moreactivity_episode);
    }

}
