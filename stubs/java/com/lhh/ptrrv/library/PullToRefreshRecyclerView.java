/*
 * Stand-in for the PullToRefreshRecyclerView library (com.lhh.ptrrv.library): a RecyclerView in a
 * SwipeRefreshLayout, with scroll callbacks, paging (load more at the end of the list) and a
 * load-more footer.
 */
package com.lhh.ptrrv.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lhh.ptrrv.library.footer.loadmore.BaseLoadMoreView;

/**
 * A list that asks its PagingableListener for more items when its last item comes into view (on
 * any onScrolled of the RecyclerView, including the one after a layout that changes which items
 * show), provided that more items may exist (the last onFinishLoading said so, or none came yet),
 * no load is in progress (from that call until the next onFinishLoading) and the list holds at
 * least the load-more count of items. The footer, if set, is drawn under the last item while more
 * items may exist.
 */
public class PullToRefreshRecyclerView extends SwipeRefreshLayout {

    /** Scroll events of the inner RecyclerView. */
    public interface OnScrollListener {
        void onScrollStateChanged(RecyclerView recyclerView, int newState);

        void onScrolled(RecyclerView recyclerView, int dx, int dy);

        /** After each onScrolled: first visible position, number of visible items, item count. */
        void onScroll(RecyclerView recyclerView, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /** Asked for the next page; it answers with onFinishLoading. */
    public interface PagingableListener {
        void onLoadMoreItems();
    }

    private final RecyclerView recyclerView;
    private BaseLoadMoreView loadMoreView;
    private PagingableListener pagingableListener;
    private boolean hasMore = true;
    private boolean loading;
    private int loadMoreCount;

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.addItemDecoration(new FooterDecoration());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                checkLoadMore();
            }
        });
        // No caller listens for a pull, so a pull ends at once.
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                setRefreshing(false);
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** This list shows no header, so there is none to remove. */
    public void removeHeader() {
    }

    public void setLoadMoreFooter(BaseLoadMoreView loadMoreView) {
        this.loadMoreView = loadMoreView;
        invalidateFooter();
    }

    /** Text of the load-more footer (set after the footer). */
    public void setLoadmoreString(String text) {
        loadMoreView.setLoadmoreString(text);
    }

    /** Whether a pull down starts a refresh. */
    public void setSwipeEnable(boolean enable) {
        setEnabled(enable);
    }

    /** Ends a pull-to-refresh in progress. */
    public void setOnRefreshComplete() {
        setRefreshing(false);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void addOnScrollListener(final OnScrollListener listener) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                listener.onScrollStateChanged(rv, newState);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                listener.onScrolled(rv, dx, dy);
                int first = firstVisiblePosition();
                int last = lastVisiblePosition();
                int visible = first < 0 ? 0 : last - first + 1;
                listener.onScroll(rv, first, visible, itemCount());
            }
        });
    }

    public void setPagingableListener(PagingableListener pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    /** Paging starts only once the list holds at least count items. */
    public void setLoadMoreCount(int count) {
        loadMoreCount = count;
    }

    /**
     * Ends the current load. hasMore: whether more items may follow (keeps paging and the footer
     * on). The list keeps its position (no caller asks for needSetSelection).
     */
    public void onFinishLoading(boolean hasMore, boolean needSetSelection) {
        this.hasMore = hasMore;
        loading = false;
        invalidateFooter();
    }

    private void checkLoadMore() {
        if (pagingableListener == null || loading || !hasMore) {
            return;
        }
        int total = itemCount();
        if (total == 0 || total < loadMoreCount || lastVisiblePosition() < total - 1) {
            return;
        }
        loading = true;
        // Asked after the scroll callback returns, so the listener may change the list freely.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                pagingableListener.onLoadMoreItems();
            }
        });
    }

    private int itemCount() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The callers' layout managers are all LinearLayoutManagers (GridLayoutManager included). */
    private int firstVisiblePosition() {
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private int lastVisiblePosition() {
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
    }

    private boolean footerShown() {
        return loadMoreView != null && hasMore && itemCount() > 0;
    }

    private void invalidateFooter() {
        if (!recyclerView.isComputingLayout()) {
            recyclerView.invalidateItemDecorations();
        }
    }

    /** Reserves the footer's space below the last row and draws the footer there. */
    private class FooterDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, 0);
            int position = parent.getChildAdapterPosition(view);
            int total = itemCount();
            if (!footerShown() || position == RecyclerView.NO_POSITION || !inLastRow(position, total)) {
                return;
            }
            outRect.bottom = loadMoreView.getLoadMorePadding();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            if (footerShown() && lastVisiblePosition() == itemCount() - 1) {
                loadMoreView.onDrawLoadMore(c, parent);
            }
        }

        private boolean inLastRow(int position, int total) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager grid = (GridLayoutManager) layoutManager;
                GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
                int spans = grid.getSpanCount();
                return lookup.getSpanGroupIndex(position, spans) == lookup.getSpanGroupIndex(total - 1, spans);
            }
            return position == total - 1;
        }
    }
}
