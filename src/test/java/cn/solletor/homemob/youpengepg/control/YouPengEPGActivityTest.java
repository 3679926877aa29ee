/*
 * Robolectric tests for the programme guide's main screen, launched after processStartsBound. open
 * starts the screen and waits until the pager, the first page's view and that page's grid adapter
 * all exist. The private helpers then reach into the view tree: the pager, a page's fragment view,
 * the title cells in the tab strip, and the secondary-menu popup. Waits compare adapters by
 * identity to tell a fresh load from an older one. One test installs ServedInputMethod so that
 * hiding the soft input can be observed.
 */
package cn.solletor.homemob.youpengepg.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lhh.ptrrv.library.PullToRefreshRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.youpengepg.adapter.RecordAdapter;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The programme guide's main screen, from its own launcher entry in a process where only the
 * binding was saved: class tabs, index pages, columns, search box and records.
 */
public class YouPengEPGActivityTest extends AppTestCase {
    /**
     * Set by open or by launch; every view helper below reads from it, so no helper may run first.
     */
    private YouPengEPGActivity epg;

    @Before
    public void processStarts() {
        processStartsBound();
    }

    @Test
    public void classesBecomeTabsAndPages() throws Exception {
        open();
        // Each class from the server becomes one tab, in the order served.
        assertEquals(Arrays.asList("电影", "电视剧", "综艺"), tabTitles());
        // One pager page per tab.
        assertEquals(3, pager().getAdapter().getCount());
    }

    @Test
    public void failedClassLoadShowsReconnectAndTapLoadsAgain() throws Exception {
        // Stopping the server before launch makes the class request fail, leaving no tabs.
        standIns.stop();
        epg = launch(YouPengEPGActivity.class);
        final View reconnect = epg.findViewById(R.id.iv_epgmainactivity_reconnect);
        waitFor("the reconnect image", new Callable<Boolean>() {
            public Boolean call() {
                return reconnect.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(tabTitles().isEmpty());

        standIns = StandIns.startHttp();
        reconnect.performClick();
        waitFor("the classes", new Callable<Boolean>() {
            public Boolean call() {
                return tabTitles().size() == 3;
            }
        });
        // A successful reload hides the reconnect image again.
        assertEquals(View.GONE, reconnect.getVisibility());
    }

    @Test
    public void indexPageBannerAndPosterGridOpenTheDetail() throws Exception {
        open();
        RecyclerView grid = indexGrid(0);
        // The index page shows posters three per row, 13 in all.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(13, grid.getAdapter().getItemCount());
        ViewGroup banner = (ViewGroup) page(0).findViewById(R.id.vp_basefragment_sliding);
        // The banner's first child is the slide pager and its second child holds the title, 10
        // slides here.
        ViewPager slides = (ViewPager) banner.getChildAt(0);
        assertEquals(10, slides.getAdapter().getCount());

        // Jumps to the last slide without animation; idleFor(0) then lets the banner update its
        // title.
        slides.setCurrentItem(9, false);
        idleFor(0);
        assertEquals("星空故事", ((TextView) ((ViewGroup) banner.getChildAt(1)).getChildAt(0)).getText().toString());
        currentSlide(slides).performClick();
        assertDetailOpened("1010");

        // Idles briefly before tapping the grid, then builds the detail the tap started to check
        // that programme 1005 loads.
        idleFor(100);
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();
        final VideoDetailedInformationActivity detail = Robolectric.buildActivity(VideoDetailedInformationActivity.class,
                assertDetailOpened("1005")).setup().get();
        waitFor("the detail", new Callable<Boolean>() {
            public Boolean call() {
                return text(detail, R.id.tv_videodetailedinformationactivity_name).equals("海边故事");
            }
        });
    }

    @Test
    public void columnFromTheMenuIsPagedOnScrollAndStartsAfreshWhenPickedAgain() throws Exception {
        open();
        selectTab(1);
        // The secondary menu button shows on the second tab.
        assertEquals(View.VISIBLE, epg.findViewById(R.id.ib_epgmainactivity_secondarymenu).getVisibility());
        final RecyclerView list = ((PullToRefreshRecyclerView) page(1).findViewById(R.id.prv_basefragment_content))
                .getRecyclerView();
        pickFirstColumn();
        // old is null for the first load, so any adapter reaching 7 items passes; position 6 is
        // then the last poster.
        scrollUntil(list, 7, null);
        idleFor(100);
        assertEquals("都市归途", posterName(list, 6));

        // Picking the same column again must give a new adapter that fills back up to 7 rows, not
        // append to the old list.
        RecyclerView.Adapter firstLoad = list.getAdapter();
        pickFirstColumn();
        scrollUntil(list, 7, firstLoad);
    }

    @Test
    public void columnPickedAfterTheIndexFailedIsShown() throws Exception {
        open();
        // The server is stopped after page 0 has loaded, so only tab 1's index request fails.
        standIns.stop();
        selectTab(1);
        final View reconnect = page(1).findViewById(R.id.iv_basefragment_reconnect);
        waitFor("the page's reconnect image", new Callable<Boolean>() {
            public Boolean call() {
                return reconnect.getVisibility() == View.VISIBLE;
            }
        });
        standIns = StandIns.startHttp();
        pickFirstColumn();
        scrollUntil(((PullToRefreshRecyclerView) page(1).findViewById(R.id.prv_basefragment_content)).getRecyclerView(), 7, null);
        // A column loaded after the failure also hides the page's reconnect image.
        assertEquals(View.GONE, reconnect.getVisibility());
    }

    @Test
    @Config(shadows = ServedInputMethod.class)
    public void switchingPagesHidesTheKeyboardAndReloadsThePageShownAgain() throws Exception {
        open();
        final RecyclerView.Adapter firstLoad = indexGrid(0).getAdapter();
        EditText search = (EditText) epg.findViewById(R.id.et_epgmainactivity_search);
        search.requestFocus();
        final InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        selectTab(1);
        // Moving to tab 1 hides the soft input that was visible.
        assertFalse(shadowOf(imm).isSoftInputVisible());
        selectTab(0);
        // Coming back to tab 0 must rebuild its grid with a new adapter of 13 posters, not reuse
        // the first one.
        waitFor("page 0 to load again", new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView.Adapter now = indexGrid(0).getAdapter();
                return now != firstLoad && now.getItemCount() == 13;
            }
        });
    }

    @Test
    public void searchBoxAndMineOpenTheirScreens() throws Exception {
        // Seeds a play record so the records screen has a row for 1001.
        epg("/epg/resume?ctype=2&hid=" + StandIns.CARD + "&mid=1001&fid=100101&sid=1&totalsid=1&title=t&playtime=60");
        open();
        ((EditText) epg.findViewById(R.id.et_epgmainactivity_search)).setText("故事");
        epg.findViewById(R.id.ib_epgmainactivity_search).performClick();
        // The search button passes the typed text as the "searchKeyword" extra.
        Intent search = shadowOf(epg).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("故事", search.getStringExtra("searchKeyword"));

        epg.findViewById(R.id.ib_epgmainactivity_mine).performClick();
        Intent mine = shadowOf(epg).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), mine.getComponent().getClassName());
        final RecordActivity records = Robolectric.buildActivity(RecordActivity.class, mine).setup().get();
        waitFor("the card's record", new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView.Adapter list = ((PullToRefreshRecyclerView) records.findViewById(R.id.rl_basefragment_content))
                        .getRecyclerView().getAdapter();
                // The first record shown must be the one seeded for programme 1001.
                return list != null && ((RecordAdapter) list).getRecords().get(0).getMid().equals("1001");
            }
        });
    }

    /** Robolectric's input method manager is never active; here it is while the soft input shows, as on a phone. */
    @Implements(InputMethodManager.class)
    public static class ServedInputMethod extends ShadowInputMethodManager {
        @Implementation
        @Override
        protected boolean isActive() {
            // Active exactly while the soft input is shown, so a hide issued on tab change can be
            // observed.
            return isSoftInputVisible();
        }
    }

    /** Starts the screen and waits for the first page's index. */
    private void open() throws Exception {
        epg = launch(YouPengEPGActivity.class);
        waitFor("the first page's index", new Callable<Boolean>() {
            public Boolean call() {
                // page(0) is checked first because it is null until the fragment has its view, and
                // indexGrid would fail on that null.
                return pager().getAdapter() != null && page(0) != null && indexGrid(0).getAdapter() != null;
            }
        });
    }

    private ViewPager pager() {
        return (ViewPager) epg.findViewById(R.id.vp_epgmainactivity_fragments);
    }

    private View page(int index) {
        // Returns the view of the fragment the adapter's getItem gives, or null while that
        // fragment has not made its view yet.
        return ((FragmentPagerAdapter) pager().getAdapter()).getItem(index).getView();
    }

    private RecyclerView indexGrid(int index) {
        return (RecyclerView) page(index).findViewById(R.id.rv_basefragment_content);
    }

    private ViewGroup tabStrip() {
        // The tab cells sit in the top bar's first child.
        return (ViewGroup) ((ViewGroup) epg.findViewById(R.id.stl_epgmainactivity_top)).getChildAt(0);
    }

    private List<String> tabTitles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabStrip().getChildCount(); i++) {
            titles.add(text(tabStrip().getChildAt(i), R.id.tv_slidingitem_title));
        }
        return titles;
    }

    /** Taps the tab and lets the pages scroll there, drawing frames as the screen would. */
    private void selectTab(final int index) throws Exception {
        tabStrip().getChildAt(index).performClick();
        final View screen = epg.getWindow().getDecorView();
        // The bitmap is sized from the window, so the decor view must already be laid out; a zero
        // width or height makes createBitmap throw.
        final Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor("tab " + index, new Callable<Boolean>() {
            public Boolean call() {
                // Each poll idles and draws a frame so the pager's scroll moves on; for index 1 on
                // a 480 px pager it stops at scrollX 480.
                idleFor(20);
                screen.draw(frame);
                return pager().getScrollX() == index * pager().getWidth() && page(index) != null;
            }
        });
    }

    private void pickFirstColumn() throws Exception {
        epg.findViewById(R.id.ib_epgmainactivity_secondarymenu).performClick();
        // The menu is the latest popup window the app showed, which the click above opens.
        final ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_popup_secondarymenu);
        waitFor("the columns", new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one column row is expected before the first is clicked.
                return menu.getAdapter() != null && menu.getChildCount() == 1;
            }
        });
        shadowOf(menu).performItemClick(0);
    }

    /** Scrolls the list to its end until it holds count items shown by an adapter other than old. */
    private static void scrollUntil(final RecyclerView list, final int count, final RecyclerView.Adapter old)
            throws Exception {
        waitFor(count + " items", new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView.Adapter adapter = list.getAdapter();
                // A missing adapter, the stale one, or an empty list counts as not loaded; the
                // empty check also avoids scrolling to position -1.
                if (adapter == null || adapter == old || adapter.getItemCount() == 0) {
                    return false;
                }
                // Scrolling to the last row asks for the next page, so a count of 7 is reached
                // through successive loads.
                list.scrollToPosition(adapter.getItemCount() - 1);
                return adapter.getItemCount() == count;
            }
        });
    }

    private static String posterName(RecyclerView list, int position) {
        return text(list.findViewHolderForAdapterPosition(position).itemView, R.id.tv_filmposter_name);
    }

    private static View currentSlide(ViewPager slides) {
        for (int i = 0; i < slides.getChildCount(); i++) {
            // The slide showing is the child whose left edge equals the pager's scroll offset;
            // none matching fails the test.
            if (slides.getChildAt(i).getLeft() == slides.getScrollX()) {
                return slides.getChildAt(i);
            }
        }
        throw new AssertionError("no slide shown");
    }

    private Intent assertDetailOpened(String mid) {
        // The intent is returned so callers can build the detail activity it started;
        // currentMovieId is checked as static state the detail screen holds.
        Intent detail = shadowOf(epg).getNextStartedActivity();
        assertEquals(VideoDetailedInformationActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(mid, VideoDetailedInformationActivity.currentMovieId);
        return detail;
    }
}
