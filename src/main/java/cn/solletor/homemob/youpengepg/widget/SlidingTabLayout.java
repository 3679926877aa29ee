/*
 * Keeps a horizontally scrolling row of tab views in step with a ViewPager. The tab layout, text
 * id and text size are only stored and take effect in setViewPager, so they must be set before it.
 * Title colours reach the titles at the next setViewPager or page selection. setViewPager inflates
 * the tabs and registers InternalPageListener. As the pager scrolls, that listener moves the
 * TabStrip underline, keeps the tab being reached centred, recolours the titles on selection and
 * then passes each event on to the user's listener.
 */
package cn.solletor.homemob.youpengepg.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable tab strip over a ViewPager: one tab per page, titled with the page title, inflated
 * from a custom tab layout. The selected tab's title takes the selected colour and an underline
 * of that colour follows the pager; tapping a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener userListener;
    /**
     * One instance is kept so it can be removed from a previous pager.
     */
    private final InternalPageListener pageListener = new InternalPageListener();

    /**
     * Zero until setCustomTabView is called; setViewPager inflates every tab with it.
     */
    private int tabLayoutId;
    private int tabTextViewId;
    private int tabTextSizeSp;
    private int selectedColor;
    private int normalColor;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches a strip narrower than this view to the view's width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        // A WRAP_CONTENT width lets the strip grow wider than this view, so it can scroll.
        addView(tabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Layout inflated for each tab, and the id of the TextView in it that shows the title.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabLayoutId = layoutResId;
        tabTextViewId = textViewId;
    }

    /**
     * Title size in sp, for the tabs setViewPager builds.
     */
    public void setTabTitleTextSize(int size) {
        tabTextSizeSp = size;
    }

    /**
     * Title colours of the selected and the other tabs (the underline takes the selected one), for
     * the tabs setViewPager builds.
     */
    public void setTitleColors(int selected, int normal) {
        selectedColor = selected;
        normalColor = normal;
        // Only the underline paint changes here; the titles get their colours in
        // updateTitleColors.
        tabStrip.indicatorPaint.setColor(selected);
    }

    /**
     * Builds the tabs from the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Detaches from the previous pager so it no longer moves this strip.
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        // Tabs are rebuilt from scratch, so calling this again after the adapter changes gives a
        // fresh set.
        tabStrip.removeAllViews();
        pager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = pager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            // The strip is passed only for layout params; the tab is added separately.
            View tab = inflater.inflate(tabLayoutId, tabStrip, false);
            TextView title = (TextView) tab.findViewById(tabTextViewId);
            title.setText(adapter.getPageTitle(i));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSizeSp);
            // A final copy of i for the anonymous listener, since i keeps changing.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the viewPager field at tap time, so the tab acts on whichever pager
                    // was set last.
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        // An offset of 0 places the underline fully under the current page's tab before any scroll
        // event arrives.
        tabStrip.onPageScrolled(pager.getCurrentItem(), 0f);
        updateTitleColors();
    }

    /**
     * Listener told of the pager's page changes after the tab strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        userListener = listener;
    }

    private void updateTitleColors() {
        // Reads the pager's current item, so every tab is recoloured, not only the one just
        // selected.
        int selected = viewPager.getCurrentItem();
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView title = (TextView) tabStrip.getChildAt(i).findViewById(tabTextViewId);
            title.setTextColor(i == selected ? selectedColor : normalColor);
        }
    }

    /**
     * Scrolls so that the given tab, moved on by offset of the way to the next one, is centred.
     */
    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Example: a tab at left 200 and 100 wide has its centre at 250; the next tab at left 300
        // and 140 wide centres at 370. An offset of 0.5 gives 310, which scrolls to 130 in a
        // 360-wide view. HorizontalScrollView.scrollTo clamps the value, so the first and last
        // tabs stay pinned to the edges.
        int x = tab.getLeft() + tab.getWidth() / 2;
        View next = tabStrip.getChildAt(position + 1);
        if (next != null) {
            x += (int) ((next.getLeft() + next.getWidth() / 2 - x) * offset);
        }
        scrollTo(x - getWidth() / 2, 0);
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 to 1 on the way from position to position + 1.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (userListener != null) {
                userListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            updateTitleColors();
            if (userListener != null) {
                userListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling stops, the underline and the strip snap to the current page with
            // offset 0, so no fractional offset from the last scroll event is left.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
                scrollToTab(viewPager.getCurrentItem(), 0f);
            }
            if (userListener != null) {
                userListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Row of tabs that draws the underline under the selected tab.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * Package-visible so setTitleColors can set its colour; a new Paint is black until then.
         */
        final Paint indicatorPaint = new Paint();
        /**
         * 2 dp converted to pixels.
         */
        private final int indicatorHeight;
        /**
         * Index of the tab the underline starts from; offset is the fraction of the way to the
         * next tab.
         */
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // A LinearLayout skips onDraw by default, so without this the underline would never be
            // drawn.
            setWillNotDraw(false);
            indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    context.getResources().getDisplayMetrics());
        }

        void onPageScrolled(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            // Left and right are interpolated separately, so the underline changes width between
            // tabs of different sizes. Example: a tab spanning 0 to 100, a next tab spanning 100
            // to 240 and an offset of 0.25 give an underline from 25 to 135.
            if (next != null && offset > 0f) {
                left += (next.getLeft() - left) * offset;
                right += (next.getRight() - right) * offset;
            }
            // The underline fills the bottom indicatorHeight pixels of the strip.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
