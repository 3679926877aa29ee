package cn.solletor.homemob.youpengepg.control;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lhh.ptrrv.library.PullToRefreshRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.homecontrol.R;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Search results: count, pages loaded as the list scrolls, no match, and the detail of a result. */
public class SearchResultActivityTest extends AppTestCase {
    /**
     * Set only by open, so every test must call open before reading views or started intents from
     * it.
     */
    private SearchResultActivity search;

    @Test
    public void resultsArePagedToTheLastPartialPageEachShownOnce() throws Exception {
        // The label below asserts 11 results for this keyword, and the wait after it expects more
        // than 10 rows once the second page arrives, so the pages here are 10 rows plus 1.
        final RecyclerView list = open("故事");
        waitFor("the first page", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // The label holds the server's total even though only the first page is loaded at this
        // point.
        assertEquals("11条搜索记录", text(search, R.id.tv_epgsearchactivity_resultnum));
        waitFor("the second page", new Callable<Boolean>() {
            public Boolean call() {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return list.getAdapter().getItemCount() > 10;
            }
        });
        // Twenty rounds of scrolling to the end with 50 ms idle each give the screen time to ask
        // for a page past the last one; if it did, the count would rise above 11.
        for (int i = 0; i < 20; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            idleFor(50);
        }
        assertEquals(11, list.getAdapter().getItemCount());
        // Position 10 is the eleventh row, which is the single row of the second page.
        assertEquals("古镇故事", text(list.findViewHolderForAdapterPosition(10).itemView, R.id.tv_youpengepgsearch_name));
    }

    @Test
    public void retryAfterAFailedLaterPageStartsAgainFromPageOne() throws Exception {
        final RecyclerView list = open("故事");
        waitFor("the first page", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // Stopping the server here, after the first page loaded, makes the request for the second
        // page fail.
        standIns.stop();
        final View retry = search.findViewById(R.id.iv_epgsearchactivity_recon);
        waitFor("the retry image", new Callable<Boolean>() {
            public Boolean call() {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return retry.getVisibility() == View.VISIBLE;
            }
        });
        // The restarted server is stored back in standIns before the retry click, so the reload
        // reaches a live server.
        standIns = StandIns.startHttp();
        // Kept so the wait below passes only once retry has set a new adapter, meaning the list
        // was rebuilt from page one instead of extended.
        final RecyclerView.Adapter failed = list.getAdapter();
        retry.performClick();
        waitFor("both pages again", new Callable<Boolean>() {
            public Boolean call() {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return list.getAdapter() != failed && list.getAdapter().getItemCount() == 11;
            }
        });
        // Row 10 comes from the second page, and its detail is expected to carry movie id 2001.
        tap(list, 10);
        assertEquals("2001", VideoDetailedInformationActivity.currentMovieId);
    }

    @Test
    public void noMatchSaysNothingWasFound() throws Exception {
        open("没有这个节目");
        waitForToast("抱歉，未搜索到相关内容，请重新搜索");
        assertEquals("未查询到信息", text(search, R.id.tv_epgsearchactivity_resultnum));
    }

    @Test
    public void tappingAResultOpensItsDetail() throws Exception {
        tap(open("夜航"), 0);
        assertEquals(VideoDetailedInformationActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1002", VideoDetailedInformationActivity.currentMovieId);
    }

    /** Opens the results as the guide's search box does. */
    private RecyclerView open(String keyword) {
        Intent intent = new Intent(app, SearchResultActivity.class).putExtra("searchKeyword", keyword);
        // setup runs the activity through create, start and resume, so its first search request is
        // already sent when this returns.
        search = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        // The result view wraps a RecyclerView, and the tests scroll and tap that inner list.
        return ((PullToRefreshRecyclerView) search.findViewById(R.id.lv_epgsearchactivity_result)).getRecyclerView();
    }
}
