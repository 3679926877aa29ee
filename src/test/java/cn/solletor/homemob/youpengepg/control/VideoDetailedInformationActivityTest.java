package cn.solletor.homemob.youpengepg.control;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lhh.ptrrv.library.PullToRefreshRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;
import cn.solletor.homemob.youpengepg.widget.HorizontalListView;
import standin.Box;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Programme detail: facts, collect/like, more, and play on the TV through the bound box. */
public class VideoDetailedInformationActivityTest extends AppTestCase {

    @Before
    public void processStarts() {
        // Runs before every test, so each detail is opened with a box already bound.
        processStartsBound();
    }

    @Test
    public void filmDetailShowsItsFacts() throws Exception {
        final VideoDetailedInformationActivity a = openDetail("1001", false);
        // The cover drawable is the condition waited on before the text fields are read.
        waitFor("the cover", new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) a.findViewById(R.id.iv_videodetailedinformationactivity_cover)).getDrawable() != null;
            }
        });
        assertEquals("追风行动", text(a, R.id.tv_videodetailedinformationactivity_name));
        // Two genres joined by two spaces.
        assertEquals("动作  冒险", text(a, R.id.tv_videodetailedinformationactivity_tag));
        assertEquals("王导", text(a, R.id.tv_videodetailedinformationactivity_directordata));
        assertEquals("张三,李四", text(a, R.id.tv_videodetailedinformationactivity_actordata));
        // The introduction is shown indented by four spaces.
        assertEquals("    一支小队追查走私集团的故事。", text(a, R.id.tv_videodetailedinformationactivity_introduce));
        // A film shows exactly one entry in the episode strip.
        assertEquals(1, strip(a).getAdapter().getCount());
        // The connecting overlay is hidden once the detail has been shown.
        assertEquals(View.GONE, a.findViewById(R.id.rl_videoinfoactivity_connecting).getVisibility());
    }

    @Test
    public void seriesDetailListsEpisodesByAirDateAndIsCollectedUnderItsMid() throws Exception {
        VideoDetailedInformationActivity a = openDetail("3001", true);
        assertEquals("欢乐周末", text(a, R.id.tv_videodetailedinformationactivity_name));
        // For a series the tag field holds a one-line description rather than genres.
        assertEquals("明星嘉宾的周末挑战", text(a, R.id.tv_videodetailedinformationactivity_tag));
        HorizontalListView strip = strip(a);
        // Three episodes are expected; item 1 is the second by air date, with mid 3102 and its
        // cell labelled 2024-01-13 instead of an episode number.
        assertEquals(3, strip.getAdapter().getCount());
        ProgramInfo.Episode second = (ProgramInfo.Episode) strip.getAdapter().getItem(1);
        assertEquals("3102", second.getMid());
        assertEquals("2024-01-13", text(strip.getAdapter().getView(1, null, strip), R.id.tv_episode_number));

        // Collecting from a series is expected to store the series id 3001, not an episode's mid.
        a.findViewById(R.id.ib_videodetailedinformationactivity_collect).performClick();
        waitFor("the favourite", new Callable<Boolean>() {
            public Boolean call() {
                return !standIns.epg.favourites(StandIns.CARD).isEmpty();
            }
        });
        assertEquals("3001", standIns.epg.favourites(StandIns.CARD).get(0).mid);
        // A fresh records screen is built, and its favourites button switches to the tab that
        // should list the series just collected.
        final RecordActivity records = Robolectric.buildActivity(RecordActivity.class, new Intent(app, RecordActivity.class))
                .setup().get();
        records.findViewById(R.id.favoretebtn).performClick();
        // A one-element array lets the anonymous Callable hand the list back, since a captured
        // local must be final in this Java.
        final RecyclerView[] favourites = new RecyclerView[1];
        waitFor("the favourites", new Callable<Boolean>() {
            public Boolean call() {
                // the tab's fragment is added by a transaction still to run
                favourites[0] = ((PullToRefreshRecyclerView) records.findViewById(R.id.rl_basefragment_content))
                        .getRecyclerView();
                return favourites[0].getAdapter() != null && favourites[0].getAdapter().getItemCount() > 0;
            }
        });
        // The tap starts the detail screen; building that started intent checks that the stored
        // favourite reopens the series by its id.
        tap(favourites[0], 0);
        final VideoDetailedInformationActivity again = Robolectric.buildActivity(VideoDetailedInformationActivity.class,
                shadowOf(records).getNextStartedActivity()).setup().get();
        waitFor("the series again", new Callable<Boolean>() {
            public Boolean call() {
                return text(again, R.id.tv_videodetailedinformationactivity_name).equals("欢乐周末");
            }
        });
    }

    @Test
    public void programmeGoneFromCatalogueIsOffTheShelf() throws Exception {
        VideoDetailedInformationActivity a = startDetail("9999", false);
        Dialog dialog = waitForDialog();
        assertEquals("节目已下架", text(dialog, R.id.tv_msg));
        // Confirming the dialog finishes the detail screen.
        dialog.findViewById(R.id.btn_sure).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void reconnectImageRetriesTheDetail() throws Exception {
        // The server is stopped before the screen starts, so its very first detail request fails.
        standIns.stop();
        final VideoDetailedInformationActivity a = startDetail("1001", false);
        final View recon = a.findViewById(R.id.iv_videodetailedinformationactivity_recon);
        waitFor("the reconnect image", new Callable<Boolean>() {
            public Boolean call() {
                return recon.getVisibility() == View.VISIBLE;
            }
        });
        // The reconnect view's background is the no-connection drawable.
        assertEquals(R.drawable.epgnoconnection, shadowOf(recon.getBackground()).getCreatedFromResId());
        standIns = StandIns.startHttp();
        recon.performClick();
        // The click hides the reconnect image and shows the connecting overlay at once, before any
        // reply arrives.
        assertEquals(View.GONE, recon.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_videoinfoactivity_connecting).getVisibility());
        waitFor("the detail", new Callable<Boolean>() {
            public Boolean call() {
                return text(a, R.id.tv_videodetailedinformationactivity_name).equals("追风行动");
            }
        });
        // Still hidden after the detail loaded, so success does not bring the image back.
        assertEquals(View.GONE, recon.getVisibility());
    }

    @Test
    public void collectAndLikeFlipOnceTheServerAccepts() throws Exception {
        // Already collected and liked on the server, so the screen's own state queries are seen
        // answered before any click (a late query reply would otherwise undo a click's flip).
        epg("/epg/favorite?ctype=1&hid=" + StandIns.CARD + "&mid=1001&title=t&imgurl=i");
        // Seeding a like alongside the favourite lets the wait below see both icons already set.
        epg("/epg/clickGood?ctype=1&hid=" + StandIns.CARD + "&mid=1001");
        final VideoDetailedInformationActivity a = openDetail("1001", false);
        final View collect = a.findViewById(R.id.ib_videodetailedinformationactivity_collect);
        final View like = a.findViewById(R.id.ib_videodetailedinformationactivity_like);
        waitFor("the collected and liked state", new Callable<Boolean>() {
            public Boolean call() {
                return icon(collect) == R.drawable.collected && icon(like) == R.drawable.liked;
            }
        });

        // Right after the click the collect icon is unchanged; the icons flip only once the server
        // has answered.
        collect.performClick();
        like.performClick();
        assertEquals(R.drawable.collected, icon(collect));
        waitFor("uncollected and unliked", new Callable<Boolean>() {
            public Boolean call() {
                return icon(collect) == R.drawable.epg_collect && icon(like) == R.drawable.epg_like;
            }
        });
        // The first round of clicks removed both records on the server.
        assertTrue(standIns.epg.favourites(StandIns.CARD).isEmpty());
        assertTrue(standIns.epg.likes(StandIns.CARD).isEmpty());

        // The second round restores both, and the new favourite takes its title from the screen
        // rather than the seeded "t".
        collect.performClick();
        like.performClick();
        waitFor("collected and liked", new Callable<Boolean>() {
            public Boolean call() {
                return icon(collect) == R.drawable.collected && icon(like) == R.drawable.liked;
            }
        });
        assertEquals("追风行动", standIns.epg.favourites(StandIns.CARD).get(0).title);
        assertTrue(standIns.epg.likes(StandIns.CARD).contains("1001"));
    }

    @Test
    public void moreOpensTheEpisodeGrid() throws Exception {
        // Programme 2001 has at least three episodes, and More passes them all on.
        VideoDetailedInformationActivity a = openDetail("2001", false);
        a.findViewById(R.id.tv_videodetailedinformationactivity_more).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), next.getComponent().getClassName());
        // The whole ProgramInfo travels as the serializable extra "videoInfo"; the third episode's
        // file id is 200103.
        ProgramInfo info = (ProgramInfo) next.getSerializableExtra("videoInfo");
        assertEquals("200103", info.getEpisodes().get(2).getFileId());
    }

    @Test
    public void playPushesTheFilmToTheBox() throws Exception {
        final Box box = boundBox();
        VideoDetailedInformationActivity a = openDetail("1001", false);
        a.findViewById(R.id.ib_videodetailedinformationactivity_play).performClick();
        // Play must reach the box's play and seek before the checks below.
        waitForPlayAndSeek(box);
        assertTrue(box.received.get(0).contains("onlineNotice"));
        // The URI carries the film's media path and the first file id, 100101; the URI itself is
        // the failure message.
        assertTrue(box.avTransportUri, box.avTransportUri.endsWith("/media/vod/1001.mp4?fid=100101"));
        // With no saved position, a fresh play seeks to one second in.
        assertEquals("00:00:01", box.seekTarget);
        // Playing also leaves a play record under the card.
        assertEquals("1001", standIns.epg.playRecords(StandIns.CARD).get(0).mid);
    }

    @Test
    public void notEntitledProgrammeNeverReachesTheBox() throws Exception {
        final Box box = boundBox();
        // Programme 1013 is not entitled, so play stops at the authorisation toast.
        VideoDetailedInformationActivity a = openDetail("1013", false);
        a.findViewById(R.id.ib_videodetailedinformationactivity_play).performClick();
        waitForToast("节目未授权");
        // A full second of idle time would let any late push arrive before the box is inspected.
        idleFor(1000);
        // The online notice still reaches the box, but no transport URI or play record follows.
        assertTrue(box.received.get(0).contains("onlineNotice"));
        assertNull(box.avTransportUri);
        assertTrue(standIns.epg.playRecords(StandIns.CARD).isEmpty());
    }

    @Test
    public void resumePushesTheSavedPosition() throws Exception {
        final Box box = boundBox();
        // Seeds a saved position: episode 2 of 3, file 200102, 600 seconds in.
        epg("/epg/resume?ctype=2&hid=" + StandIns.CARD + "&mid=2001&fid=200102&sid=2&totalsid=3&playtime=600");
        VideoDetailedInformationActivity a = openDetail("2001", false);
        a.findViewById(R.id.ib_videodetailedinformationactivity_play).performClick();
        Dialog dialog = waitForDialog();
        // The 600 seconds appear as 00:10:00, and sid 2 as the episode number in the prompt.
        assertEquals("您上次观看到第2集00:10:00是否继续观看？", text(dialog, R.id.tv_msg));
        assertEquals("立即续播", text(dialog, R.id.btn_sure));
        // Choosing to resume plays the saved file and seeks to the saved time instead of one
        // second in.
        dialog.findViewById(R.id.btn_sure).performClick();
        waitForPlayAndSeek(box);
        assertTrue(box.avTransportUri, box.avTransportUri.endsWith("/media/vod/2001.mp4?fid=200102"));
        assertEquals("00:10:00", box.seekTarget);
    }

    @Test
    public void tappedEpisodeIsTheOnePlayed() throws Exception {
        final Box box = boundBox();
        VideoDetailedInformationActivity a = openDetail("3001", true);
        HorizontalListView strip = episodeCells(a);
        // Child 1 is the second episode, whose file id is 310201.
        strip.getChildAt(1).performClick();
        waitForPlayAndSeek(box);
        assertTrue(box.avTransportUri, box.avTransportUri.endsWith("/media/vod/3102.mp4?fid=310201"));
    }

    @Test
    public void failedEpisodeReportSaysSoAndTheNextTapPlays() throws Exception {
        final Box box = boundBox();
        VideoDetailedInformationActivity a = openDetail("3001", true);
        HorizontalListView strip = episodeCells(a);
        strip.getChildAt(1).performClick();
        // The report for this tap fails, so the screen must show the network toast and drop the
        // overlay.
        stopHttpOnceAuthorised(a);
        waitForToast("抱歉，网络似乎出了点小问题，请重新尝试~");
        assertEquals(View.GONE, a.findViewById(R.id.rl_videoinfoactivity_connecting).getVisibility());
        standIns = StandIns.startHttp();
        // With the server back, the same cell plays, so the failure left no state blocking a
        // second tap.
        strip.getChildAt(1).performClick();
        waitForPlayAndSeek(box);
        assertTrue(box.avTransportUri, box.avTransportUri.endsWith("/media/vod/3102.mp4?fid=310201"));
    }

    /** The episode strip once its three cells are laid out. */
    private static HorizontalListView episodeCells(VideoDetailedInformationActivity a) throws Exception {
        final HorizontalListView strip = strip(a);
        // getChildAt returns null until the strip has laid out its cells, so tests that tap a cell
        // wait for all three.
        waitFor("the episode cells", new Callable<Boolean>() {
            public Boolean call() {
                return strip.getChildCount() == 3;
            }
        });
        return strip;
    }

    private static HorizontalListView strip(VideoDetailedInformationActivity a) {
        return (HorizontalListView) a.findViewById(R.id.hlv_videotailedinformationactivity_episode);
    }

    private static int icon(View v) {
        // Compared against drawable ids such as R.drawable.collected to read which state a button
        // shows.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }
}
