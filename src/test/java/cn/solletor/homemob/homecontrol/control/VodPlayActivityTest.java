/*
 * Tests VodPlayActivity, which stacks portal pages as WebViews in a FrameLayout and gives each
 * page a JsBridge named PhoneWeb. Bridge calls are made on a separate thread, joined before any
 * checks, the way a WebView calls into Java. A played video's URL is pushed to the box from
 * boundBox. The tests then check the box's AV transport URI, its metadata and the bytes it
 * fetched, and that the remote screen opens. SOLLETORHttpRequest.getPlayUrl is also called
 * directly with a main-looper Handler, to check seeking and how a failed token reply is reported.
 */
package cn.solletor.homemob.homecontrol.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;
import standin.Box;
import standin.Http;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VOD portal: its page's PhoneWeb bridge pushes videos to the bound box over DLNA. */
public class VodPlayActivityTest extends AppTestCase {
    /**
     * The first page the activity loads.
     */
    private static final String PORTAL = "http://10.0.0.66:78/cellphone_app/index.html";

    @Test
    public void portalBridgePushesVideoToBoundBoxAndOpensRemote() throws Exception {
        final Box box = boundBox();
        VodPlayActivity vod = Robolectric.buildActivity(VodPlayActivity.class).setup().get();
        WebView page = page(vod, 0);
        assertEquals(PORTAL, shadowOf(page).getLastLoadedUrl());
        final VodPlayActivity.JsBridge bridge = (VodPlayActivity.JsBridge) shadowOf(page).getJavascriptInterface("PhoneWeb");
        // Fetches the portal HTML through the default route and takes the first data-url
        // attribute.
        Matcher entry = Pattern.compile("data-url=\"([^\"]+)\"").matcher(new String(get(PORTAL, null), "UTF-8"));
        assertTrue(entry.find());
        // The URL sits inside an HTML attribute, so "&amp;" must be turned back into "&" before it
        // matches what the box receives.
        final String url = entry.group(1).replace("&amp;", "&");

        final String[] card = new String[1];
        // The bridge runs off the main thread, as it would when called from the page.
        onBridgeThread(new Runnable() {
            public void run() {
                card[0] = bridge.getICNum();
                bridge.showVideo(url);
            }
        });
        assertEquals(StandIns.CARD, card[0]);
        waitForPlayAndFetch(box);
        assertEquals(url, box.avTransportUri);
        assertTrue(box.avTransportMetadata.contains("object.item.videoItem"));
        // Fetched with NO_PROXY so the bytes come straight from the media server. They are
        // compared as strings so that a mismatch shows both byte prefixes.
        byte[] video = get(url, Proxy.NO_PROXY);
        assertEquals(Arrays.toString(Arrays.copyOf(video, box.fetchedStart.length)), Arrays.toString(box.fetchedStart));
        assertEquals(RemoterActivity.class.getName(),
                shadowOf(vod).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nullUrlShowsPlayFailure() throws Exception {
        VodPlayActivity vod = Robolectric.buildActivity(VodPlayActivity.class).setup().get();
        final VodPlayActivity.JsBridge bridge =
                (VodPlayActivity.JsBridge) shadowOf(page(vod, 0)).getJavascriptInterface("PhoneWeb");
        onBridgeThread(new Runnable() {
            public void run() {
                bridge.showVideo(null);
            }
        });
        // The failure toast is posted to the main looper from the bridge thread, so the looper
        // must run before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("播放失败，请重新尝试", lastToast());
        // A failed play must not open the remote screen.
        assertNull(shadowOf(vod).getNextStartedActivity());
    }

    @Test
    public void backClosesStackedPagesThenTheScreen() throws Exception {
        VodPlayActivity vod = Robolectric.buildActivity(VodPlayActivity.class).setup().get();
        WebView home = page(vod, 0);
        String next = "http://10.0.0.66:78/cellphone_app/list.html";
        // Returning true means the activity opens the link itself, in a new page stacked over the
        // home page.
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, next));
        FrameLayout container = (FrameLayout) vod.findViewById(R.id.wv_vodactivity_main);
        assertEquals(2, container.getChildCount());
        assertEquals(next, shadowOf(page(vod, 1)).getLastLoadedUrl());

        // Back closes the top page first; only with one page left does it finish the screen.
        vod.onBackPressed();
        assertEquals(1, container.getChildCount());
        assertFalse(vod.isFinishing());
        vod.onBackPressed();
        assertTrue(vod.isFinishing());
    }

    /** The guide's play (getPlayUrl) pushes the play URL and seeks the box to the position asked. */
    @Test
    public void guidePlayStartsTheBoxAtThePosition() throws Exception {
        final Box box = boundBox();
        VodPlayActivity activity = Robolectric.buildActivity(VodPlayActivity.class).setup().get();
        ProgramInfo film = new ProgramInfo();
        film.setProgramId("1001");
        ProgramInfo.Episode part = new ProgramInfo.Episode();
        part.setFileId("100101");
        ArrayList<ProgramInfo.Episode> parts = new ArrayList<ProgramInfo.Episode>();
        parts.add(part);
        film.setEpisodes(parts);
        SOLLETORHttpRequest.getPlayUrl(activity, film, false, 0, "00:10:00", new Handler(Looper.getMainLooper()));
        waitFor("the box to seek", new Callable<Boolean>() {
            public Boolean call() {
                return box.seekTarget != null;
            }
        });
        // The box seeks to exactly the position string passed to getPlayUrl.
        assertEquals("00:10:00", box.seekTarget);
        assertTrue(box.playing);
        // The pushed URL is built from the program ID and the episode's file ID.
        assertTrue(box.avTransportUri, box.avTransportUri.contains("/media/vod/1001.mp4?fid=100101"));
    }

    /** A token reply without its data ends the play as a network failure does: a toast and 404 to the handler. */
    @Test
    public void tokenReplyWithoutDataEndsThePlay() throws Exception {
        bound(StandIns.CARD, null);
        // Replaces the token reply with one that has a message but no data.
        answer("/epg/token", "{\"msg\":\"卡号无效\"}");
        VodPlayActivity activity = Robolectric.buildActivity(VodPlayActivity.class).setup().get();
        final int[] what = {0};
        // A bare ProgramInfo is enough because the play ends at the token step; the Handler
        // records msg.what, where 404 means failure.
        SOLLETORHttpRequest.getPlayUrl(activity, new ProgramInfo(), false, 0, null, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what[0] = msg.what;
            }
        });
        waitFor("the handler to hear of the failure", new Callable<Boolean>() {
            public Boolean call() {
                return what[0] == 404;
            }
        });
        assertEquals("网络错误,请检查网络状态或重试~", lastToast());
    }

    private static WebView page(VodPlayActivity vod, int index) {
        return (WebView) ((FrameLayout) vod.findViewById(R.id.wv_vodactivity_main)).getChildAt(index);
    }

    /** Runs the call on another thread, as the WebView calls its JavaScript bridge. */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        // Joined before returning, so anything the call wrote is visible to the test.
        Thread thread = new Thread(call, "JavaBridge");
        thread.start();
        thread.join();
    }

    private static byte[] get(String url, Proxy proxy) throws Exception {
        URL u = new URL(url);
        // A null proxy takes the default route, which a test can redirect; an explicit Proxy
        // overrides it.
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
        InputStream in = connection.getInputStream();
        try {
            return Http.readAll(in);
        } finally {
            in.close();
        }
    }
}
