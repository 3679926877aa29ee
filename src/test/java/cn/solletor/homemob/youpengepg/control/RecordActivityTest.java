/*
 * Tests RecordActivity, which lists the bound card's watch history and favourites from the EPG
 * server in a PullToRefreshRecyclerView backed by RecordAdapter. Records are created through the
 * same EPG endpoints the app uses (watched and favourite), then the screen is opened. cells waits
 * until the adapter holds enough items and the first row is bound. The delete button switches to
 * edit mode, where tapping a row or the delete-all button asks for confirmation before anything is
 * removed on the server.
 */
package cn.solletor.homemob.youpengepg.control;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lhh.ptrrv.library.PullToRefreshRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.youpengepg.adapter.RecordAdapter;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My records: watch history and favourites of the bound card, by day, with edit and delete. */
public class RecordActivityTest extends AppTestCase {
    /**
     * Same pattern as the day labels the list shows.
     */
    private static final String DAY = "yyyy-MM-dd";

    @Before
    public void processStarts() {
        processStartsBound();
    }

    @Test
    public void historyIsGroupedByDay() throws Exception {
        watched("1001");
        watched("2001");
        // Moves the record at index 1 back by one day (24 × 3600 × 1000 = 86,400,000 ms) so the
        // two records fall on different days.
        standIns.epg.playRecords(StandIns.CARD).get(1).createTime -= 24 * 3600 * 1000L;
        RecyclerView list = cells(open(), 3);
        // Expected order: 2001 from today, a blank cell ("0") between the days, then 1001 from
        // yesterday.
        assertEquals("[2001, 0, 1001]", mids(list).toString());
        String today = new SimpleDateFormat(DAY).format(new Date());
        // Yesterday is worked out by the same one-day offset that was applied to the record.
        String yesterday = new SimpleDateFormat(DAY).format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        assertEquals(today, date(list, 0));
        assertEquals(yesterday, date(list, 2));
    }

    @Test
    public void emptyListShowsItsNoDataText() throws Exception {
        final RecordActivity a = open();
        waitFor("the no-data text", new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.nodata).getVisibility() == View.VISIBLE;
            }
        });
        // An empty history shows the string resource epg_record_none in the no-data view.
        assertEquals(app.getString(R.string.epg_record_none), text(a, R.id.nodata));
    }

    @Test
    public void tappingARecordOpensItsDetail() throws Exception {
        watched("2001");
        RecordActivity a = open();
        tap(cells(a, 1), 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoDetailedInformationActivity.class.getName(), next.getComponent().getClassName());
        // The tap stores the movie ID in the detail screen's static field before starting it.
        assertEquals("2001", VideoDetailedInformationActivity.currentMovieId);
    }

    @Test
    public void editModeDeletesOneAfterConfirming() throws Exception {
        watched("1001");
        watched("1002");
        RecordActivity a = open();
        final RecyclerView list = cells(a, 2);
        a.findViewById(R.id.delete).performClick();
        // Edit mode swaps the radio group for the title text.
        assertEquals(View.GONE, a.findViewById(R.id.radioGroup).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.titletext).getVisibility());

        tap(list, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("删除后不可恢复，是否删除该条目？", text(dialog, R.id.tv_msg));
        // With the dialog left open, nothing is deleted: the server still has both records.
        idleFor(500);
        assertEquals(2, standIns.epg.playRecords(StandIns.CARD).size());
        dialog.findViewById(R.id.btn_sure).performClick();
        // The delete is a server round trip, so the list changes only later.
        waitFor("the record to go", new Callable<Boolean>() {
            public Boolean call() {
                return mids(list).toString().equals("[1001]");
            }
        });
        assertEquals("1001", standIns.epg.playRecords(StandIns.CARD).get(0).mid);
        assertEquals(1, standIns.epg.playRecords(StandIns.CARD).size());

        // Leaving edit mode makes a tap play the record again: 60 and 1 come from the playtime and
        // sid that watched reported.
        a.findViewById(R.id.cancel).performClick();
        tap(list, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(60L, next.getLongExtra("time", 0));
        assertEquals(1, next.getIntExtra("episode", 0));
    }

    @Test
    public void editModeDeletesAllFavouritesAfterConfirming() throws Exception {
        favourite("1001");
        favourite("3001");
        final RecordActivity a = open();
        // Switches to the favourites tab before entering edit mode.
        a.findViewById(R.id.favoretebtn).performClick();
        cells(a, 2);
        a.findViewById(R.id.delete).performClick();
        a.findViewById(R.id.btn_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("删除后不可恢复，是否删除全部条目？", text(dialog, R.id.tv_msg));
        dialog.findViewById(R.id.btn_sure).performClick();
        waitFor("the empty list", new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.nodata).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(standIns.epg.favourites(StandIns.CARD).isEmpty());
        // Deleting everything also leaves edit mode.
        assertEquals(View.VISIBLE, a.findViewById(R.id.radioGroup).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.titletext).getVisibility());
    }

    @Test
    public void favouritesNextPageSkipsARepeat() throws Exception {
        // Adds 51 favourites, 91 to 951, one more than the 50 cells the first page is waited for.
        for (int i = 1; i <= 51; i++) {
            favourite("9" + i);
        }
        RecordActivity a = open();
        a.findViewById(R.id.favoretebtn).performClick();
        final RecyclerView list = cells(a, 50);
        // If the newest come first, page one held 951 down to 92. With 952 added on the server,
        // page two starts with 92 again, which the list must drop.
        favourite("952");
        list.scrollToPosition(49);
        waitFor("the next page", new Callable<Boolean>() {
            public Boolean call() {
                // Runs the looper for a second on each poll so the load triggered by scrolling can
                // finish.
                idleFor(1000);
                return mids(list).contains("91");
            }
        });
        List<String> mids = mids(list);
        // 50 cells from page one plus 91 is 51; the repeated 92 adds none.
        assertEquals(51, mids.size());
        assertEquals(mids.indexOf("92"), mids.lastIndexOf("92"));
    }

    private RecordActivity open() {
        return Robolectric.buildActivity(RecordActivity.class, new Intent(app, RecordActivity.class)).setup().get();
    }

    private static RecyclerView list(RecordActivity a) {
        return ((PullToRefreshRecyclerView) a.findViewById(R.id.rl_basefragment_content)).getRecyclerView();
    }

    /** The list of the fragment now shown, once it holds count cells. */
    private static RecyclerView cells(final RecordActivity a, final int count) throws Exception {
        waitFor(count + " cells", new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = list(a);
                // A bound holder at position 0 shows the list has laid out, so tap and date can
                // reach rows.
                return list.getAdapter() != null && list.getAdapter().getItemCount() >= count
                        && list.findViewHolderForAdapterPosition(0) != null;
            }
        });
        return list(a);
    }

    /** Mids of the cells, "0" for a blank one. */
    private static List<String> mids(RecyclerView list) {
        List<String> mids = new ArrayList<String>();
        // getRecords includes the blank cells between days.
        for (ProgramInfo record : ((RecordAdapter) list.getAdapter()).getRecords()) {
            mids.add(record.getMid());
        }
        return mids;
    }

    private static String date(RecyclerView list, int position) {
        // Returns the date text of a row that has been laid out.
        return text(list.findViewHolderForAdapterPosition(position).itemView, R.id.tv_record_date);
    }

    /** A play record of the card, as the detail screen reports one. */
    private void watched(String mid) throws Exception {
        // Reports a record as the detail screen does: file ID is the mid plus "01", one episode,
        // 60 s played, and the film's title URL-encoded from the EPG films table.
        epg("/epg/resume?ctype=2&hid=" + StandIns.CARD + "&mid=" + mid + "&fid=" + mid + "01&sid=1&totalsid=1&title="
                + URLEncoder.encode(standIns.epg.films.get(mid).name, "UTF-8") + "&playtime=60");
    }

    private void favourite(String mid) throws Exception {
        // Favourites get an image path and title built from the mid, so each one is distinct.
        epg("/epg/favorite?ctype=1&hid=" + StandIns.CARD + "&mid=" + mid + "&mtype=1&imgurl=p" + mid + "&title=t" + mid);
    }
}
