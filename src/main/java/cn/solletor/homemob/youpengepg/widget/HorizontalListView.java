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

import java.util.ArrayList;
import java.util.List;

/**
 * List that lays its adapter's views out in one row, left to right, and scrolls sideways (drag and
 * fling). Only the views in sight exist; views that scroll out are handed back to the adapter as
 * convert views. Tapping an item calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private boolean dataChanged;
    /** Adapter position of the leftmost child. */
    private int firstPosition;
    /** Left edge of the leftmost child, from the left padding (0 or less once scrolled). */
    private int firstLeft;
    /** Views handed back for reuse, one list per view type. */
    private List<List<View>> scrap = new ArrayList<List<View>>();

    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    private final int touchSlop;
    private int lastFlingX;
    private float downX;
    private boolean dragging;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            firstPosition = 0;
            firstLeft = 0;
            requestLayout();
            invalidate();
        }
    };

    private final OnClickListener childClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = indexOfChild(v);
            if (index >= 0 && adapter != null) {
                int position = firstPosition + index;
                performItemClick(v, position, adapter.getItemId(position));
            }
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                scrollContent(Math.round(distanceX));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastFlingX = 0;
                scroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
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
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        scrap.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
            for (int i = 0; i < adapter.getViewTypeCount(); i++) {
                scrap.add(new ArrayList<View>());
            }
        }
        scroller.forceFinished(true);
        removeAllViewsInLayout();
        firstPosition = 0;
        firstLeft = 0;
        dataChanged = false;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the given position is the leftmost item (as far as the row allows).
     */
    @Override
    public void setSelection(int position) {
        scroller.forceFinished(true);
        recycleAllChildren();
        firstPosition = Math.max(0, position);
        firstLeft = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (dataChanged) {
            // Old views may no longer match their positions: drop them rather than reuse them.
            dataChanged = false;
            removeAllViewsInLayout();
        }
        fillAndLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event of the gesture, whichever view ends up handling it.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Take the gesture from the child under the finger once it becomes a sideways drag, so the
        // child does not also take it as a click.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Scrolling is done by the detector fed in dispatchTouchEvent; keep receiving the gesture.
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            boolean atEdge = scrollContent(x - lastFlingX);
            lastFlingX = x;
            if (atEdge) {
                scroller.forceFinished(true);
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Moves the row by dx pixels (positive shows items further right).
     *
     * @return true when the row stopped at one of its ends
     */
    private boolean scrollContent(int dx) {
        if (adapter == null || dx == 0) {
            return false;
        }
        firstLeft -= dx;
        boolean atEdge = fillAndLayout();
        invalidate();
        return atEdge;
    }

    /**
     * Drops the children out of sight, adds the ones coming into sight, keeps the row within its
     * ends and lays the children out.
     *
     * @return true when the row had to be held at one of its ends
     */
    private boolean fillAndLayout() {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            removeAllViewsInLayout();
            firstPosition = 0;
            firstLeft = 0;
            return true;
        }
        if (firstPosition >= count) {
            removeAllViewsInLayout();
            firstPosition = count - 1;
            firstLeft = 0;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        boolean atEdge = false;

        // Children that went out past the left edge.
        while (getChildCount() > 0) {
            int w = getChildAt(0).getMeasuredWidth();
            if (firstLeft + w > 0) {
                break;
            }
            recycleChild(0);
            firstLeft += w;
            firstPosition++;
        }
        if (firstPosition >= count) {
            firstPosition = count - 1;
            firstLeft = 0;
        }
        if (fillLeft()) {
            atEdge = true;
        }

        // Fill to the right edge.
        int right = firstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        int last = firstPosition + getChildCount() - 1;
        while (right < width && last + 1 < count) {
            last++;
            right += addChild(last, getChildCount());
        }

        // The row ends before the right edge: move it back right, unless it all fits already.
        if (last == count - 1 && right < width && !(firstPosition == 0 && firstLeft == 0)) {
            firstLeft += width - right;
            fillLeft();
            atEdge = true;
        }

        // Children past the right edge, then place the rest.
        int x = firstLeft;
        int keep = 0;
        while (keep < getChildCount() && x < width) {
            x += getChildAt(keep).getMeasuredWidth();
            keep++;
        }
        while (getChildCount() > keep) {
            recycleChild(getChildCount() - 1);
        }
        x = getPaddingLeft() + firstLeft;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        return atEdge;
    }

    /**
     * Adds items on the left while there is room before the first child.
     *
     * @return true when the first item reached the left edge and the row was held there
     */
    private boolean fillLeft() {
        while (firstLeft > 0 && firstPosition > 0) {
            firstPosition--;
            firstLeft -= addChild(firstPosition, 0);
        }
        if (firstPosition == 0 && firstLeft > 0) {
            firstLeft = 0;
            return true;
        }
        return false;
    }

    /**
     * Gets the view of a position from the adapter, adds it at the given child index and measures
     * it.
     *
     * @return its measured width
     */
    private int addChild(int position, int index) {
        int type = adapter.getItemViewType(position);
        View convertView = null;
        if (type >= 0 && type < scrap.size() && !scrap.get(type).isEmpty()) {
            List<View> views = scrap.get(type);
            convertView = views.remove(views.size() - 1);
        }
        View child = adapter.getView(position, convertView, this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);
        child.setOnClickListener(childClickListener);

        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int widthSpec = params.width >= 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        if (params.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
        return child.getMeasuredWidth();
    }

    private void recycleChild(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        int type = adapter == null ? -1 : adapter.getItemViewType(firstPosition + index);
        if (type >= 0 && type < scrap.size()) {
            scrap.get(type).add(child);
        }
    }

    private void recycleAllChildren() {
        while (getChildCount() > 0) {
            recycleChild(getChildCount() - 1);
        }
    }
}
