/*
 * ListView that appends a loading footer and, when the list is scrolled to its last row and comes
 * to rest, raises a loading flag and calls LoadMoreListener.onLoadMore once. onScroll records
 * where the visible window ends and how many rows exist, and onScrollStateChanged compares the two
 * when scrolling stops. The caller clears the flag with finishLoading when its data arrives, which
 * allows the next request.
 */
package cn.solletor.homemob.homecontrol.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.solletor.homemob.homecontrol.R;

/**
 * ListView that shows a loading footer and asks its listener for more data
 * when it is scrolled to the end and comes to rest.
 */

public class LoadListView extends ListView implements AbsListView.OnScrollListener{
    /**
     * Row count from the last onScroll, including the footer, since the list counts headers and
     * footers among its items.
     */
    int totalCount;
    int visibleEnd;
    boolean loading; //是否正在加载
    LoadMoreListener loadMoreListener;
    
    private View footerView;
    
    public LoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initView(context);
    }
    
    public LoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadListView(Context context) {
        super(context);
        initView(context);
    }
    
	private void initView(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.layout_loadingmore, null);
        footerView.setVisibility(View.GONE);
        addFooterView(footerView);
        
        setOnScrollListener(this);
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires only when the last row is visible: first visible 10 plus 5 visible rows gives 15,
        // equal to 15 in total. The loading flag blocks repeat calls until finishLoading.
        if (totalCount == visibleEnd && scrollState == SCROLL_STATE_IDLE && !loading) {
            loading = true;
            footerView.findViewById(R.id.rl_loadingmore).setVisibility(VISIBLE);
            
            // Expects setInterface to have been called before the list can reach its end at rest.
            loadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        visibleEnd = firstVisibleItem + visibleItemCount;
        totalCount = totalItemCount;
    }
    
    public void setInterface(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
    
    public void finishLoading() {
        loading = false;
        footerView.findViewById(R.id.rl_loadingmore).setVisibility(GONE);
    }
    
    public interface LoadMoreListener {
        void onLoadMore();
    }

}
