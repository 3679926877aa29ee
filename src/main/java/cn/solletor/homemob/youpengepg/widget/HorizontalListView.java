/*
 * Creates every adapter item as a child at once and scrolls the whole row through scrollX, with no
 * view recycling. Data changes only set dataChanged and request a layout. onLayout then rebuilds
 * the children, measures and places them, and records rowWidth. maxScroll and clamp use rowWidth
 * to keep scrollX between 0 and rowWidth minus the visible width. Every touch event goes to a
 * GestureDetector that drags directly or starts a Scroller fling. onInterceptTouchEvent takes the
 * gesture from a child once the finger passes the touch slop, and computeScroll moves a fling
 * forward frame by frame.
 */
package cn.solletor.homemob.youpengepg.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * List that lays its adapter's views out in one row, left to right, and scrolls sideways (drag and
 * fling). Tapping an item calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Set by setAdapter and by the data observer, cleared in onLayout. Children are rebuilt only
     * while it is set.
     */
    private boolean dataChanged;
    /** Width of all the items together. */
    private int rowWidth;

    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    /**
     * Horizontal finger travel, in pixels, needed before a touch counts as a drag.
     */
    private final int touchSlop;
    /**
     * x of the last ACTION_DOWN, which every later move of the gesture is measured from.
     */
    private float downX;
    /**
     * Reset only on ACTION_DOWN, so once set it stays set for the rest of that gesture.
     */
    private boolean dragging;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The rebuild waits for the next layout pass, so several changes within one frame
            // cause a single rebuild.
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final OnClickListener childClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The child index equals the adapter position because onLayout adds the child for item
            // i at index i, with no recycling or offset.
            int position = indexOfChild(v);
            performItemClick(v, position, adapter.getItemId(position));
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling at once. Returning true lets the detector report
                // the later scroll and fling of this gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Keeps an enclosing scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is the travel since the previous onScroll and is positive when the
                // finger moves left. Example: scrollX 100 and a 30 px move to the left give 130,
                // then clamped to maxScroll.
                scrollTo(clamp(getScrollX() + Math.round(distanceX)), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A leftward fling has a negative velocityX but must increase scrollX, so the
                // velocity is negated. The 0..maxScroll bounds stop the fling at the ends of the
                // row.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
                // Schedules the next frame, whose computeScroll moves the fling on.
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            // Detaches from the old adapter so its changes no longer trigger layouts here.
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        adapter.registerDataSetObserver(dataObserver);
        scroller.forceFinished(true);
        // New data starts at the left edge.
        scrollTo(0, 0);
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Not used: no item is selected. */
    @Override
    public void setSelection(int position) {
    }

    /** Makes a child per item when the data changed, measures the children and places them in a row. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (dataChanged) {
            dataChanged = false;
            // The InLayout variants add and remove views without requesting another layout from
            // inside onLayout.
            removeAllViewsInLayout();
            for (int i = 0; i < adapter.getCount(); i++) {
                // No convertView is ever passed, so every item gets a fresh view on each rebuild.
                View child = adapter.getView(i, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Children without layout params get their natural width and the full height.
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, i, params, true);
                // Replaces any click listener the adapter set on the item's root view.
                child.setOnClickListener(childClickListener);
            }
        }
        // Height inside the padding, the most any child is given.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // A width in pixels is used exactly. MATCH_PARENT and WRAP_CONTENT both become
            // UNSPECIFIED, so the child takes its natural width.
            int widthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // A fixed pixel height is exact, MATCH_PARENT gets exactly the inner height, and
            // WRAP_CONTENT may use up to it. Example: a 120 px tall view with 10 px top and bottom
            // padding gives a MATCH_PARENT child a height of 100.
            int heightSpec = params.height >= 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(height, params.height == ViewGroup.LayoutParams.MATCH_PARENT
                    ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            child.measure(widthSpec, heightSpec);
            // Children sit at unscrolled positions; scrollX shifts the whole row when it is drawn.
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Example: children 80, 100 and 80 wide with a left padding of 8 end at x = 268, so
        // rowWidth is 260.
        rowWidth = x - getPaddingLeft();
        // Clamps again because the row or the view may have shrunk, which could leave scrollX
        // beyond the new end.
        scrollTo(clamp(getScrollX()), 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event of the gesture, whichever view ends up handling it.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** Takes the gesture from the child under the finger once it is a sideways drag, so it is no click. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                // A down during a running fling is taken at once, so touching a moving row stops
                // it without clicking the item under the finger.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point rather than the last move, so a slow drag still
                // counts once its total travel passes the slop.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        // Once this returns true, the child gets ACTION_CANCEL and the rest of the gesture goes to
        // this view's onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Scrolling is done by the detector fed in dispatchTouchEvent; keep receiving the gesture.
        return true;
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false when the fling has ended, which stops the chain of
        // invalidations.
        if (scroller.computeScrollOffset()) {
            // Clamped because rowWidth can change while a fling is running.
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    private int maxScroll() {
        // Example: rowWidth 260 and a width of 200 with 8 px padding on each side leave 184
        // visible, so the maximum is 76. A row narrower than the visible width gives 0, so it does
        // not scroll.
        return Math.max(0, rowWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int clamp(int scrollX) {
        return Math.max(0, Math.min(scrollX, maxScroll()));
    }
}
