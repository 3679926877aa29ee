/*
 * Stand-in for the PullToRefreshRecyclerView library (com.lhh.ptrrv.library): base of a load-more
 * footer, drawn under the list's last item while more items may be loaded.
 */
package com.lhh.ptrrv.library.footer.loadmore;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

/**
 * A footer the list draws in the space it reserves below its last item (getLoadMorePadding
 * pixels). Subclasses draw it in onDrawLoadMore, showing getLoadmoreString().
 */
public abstract class BaseLoadMoreView {
    private final Context context;
    private final RecyclerView recyclerView;
    private String loadmoreString = "";

    public BaseLoadMoreView(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    /** Draws the footer under the last child of parent. */
    public abstract void onDrawLoadMore(Canvas c, RecyclerView parent);

    /** The footer's text; the list is redrawn to show it. */
    public void setLoadmoreString(String text) {
        loadmoreString = text;
        recyclerView.invalidate();
    }

    public String getLoadmoreString() {
        return loadmoreString;
    }

    /** Pixels reserved below the list's last item for the footer: 48dp. */
    public int getLoadMorePadding() {
        return (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
