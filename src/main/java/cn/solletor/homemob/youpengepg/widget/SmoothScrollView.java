/*
 * Scroll view that passes every scroll offset change to one optional listener, and measures its
 * single child with no height limit. The child therefore takes its whole content height, and the
 * view scrolls over it.
 */
package cn.solletor.homemob.youpengepg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll position change to a listener (the EPG page hides the soft
 * keyboard when its content scrolls). Its content is measured at its full height, as
 * NestedScrollView does, so that a RecyclerView inside lays out all its rows.
 */
public class SmoothScrollView extends ScrollView {

    private OnScrollChangedListener onScrollChangedListener;

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public SmoothScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ScrollView hands its content the viewport height as a hint of an unspecified height, and a
     * RecyclerView then lays out only the rows that fit in it: the hint is left out.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
        // The size part holds only the vertical margins, not the viewport height. A RecyclerView
        // child therefore sees no height to fill and lays out every row, and the scroll range
        // becomes the full content height.
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin,
                MeasureSpec.UNSPECIFIED);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    public void setOnScrollChanged(OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, scroll changes reach only ScrollView's own handling. Setting a new
        // listener replaces the previous one.
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
