/*
 * Shows keyword search results in a list that fetches pages as the user scrolls, counting ten
 * results per page. The keyword comes from the intent; page 1 is requested on creation and again
 * from the retry image, and the load-more listener asks for later pages until totalPages is
 * reached. Page 1 fills a new backing list and builds the adapter over it, while later pages go
 * through addItem on that adapter. Tapping a result sets static fields on
 * VideoDetailedInformationActivity and then opens it.
 */
package cn.solletor.homemob.youpengepg.control;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.service.WifiBroadcastReceiver;
import cn.solletor.homemob.youpengepg.constant.UrlConstants;
import cn.solletor.homemob.youpengepg.adapter.SearchResultAdapter;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;
import cn.solletor.homemob.youpengepg.widget.SearchLoadMoreFooter;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.lhh.ptrrv.library.PullToRefreshRecyclerView;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;

public class SearchResultActivity extends AppCompatActivity implements SearchResultAdapter.OnItemClickListener{

    /**
     * The total count divided by 10, rounded up: a count of 35 gives 4.
     */
    private int totalPages;
    /**
     * Starts at 1, is advanced by the load-more listener and goes back to 1 with page 1.
     */
    private int currentPage = 1;
    /**
     * Rebuilt on every loadPage call with pg and keyword.
     */
    private HashMap<String, String> params;
    private String keyword;

    private TextView resultCountText;
    private PullToRefreshRecyclerView resultList;

    private SearchResultAdapter resultAdapter;
    /**
     * Backs the adapter from page 1 and is indexed by onItemClick.
     */
    private ArrayList<ProgramInfo> results;
    private ImageView errorImage;
    private RelativeLayout loadingLayout;
    private WifiBroadcastReceiver wifiReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchresult_youengrpg);
        initViews();
        initLoadMore();
        loadFirstPage();
    }

    private void initViews() {
        resultCountText = (TextView) findViewById(R.id.tv_epgsearchactivity_resultnum);
        resultList = (PullToRefreshRecyclerView) findViewById(R.id.lv_epgsearchactivity_result);
        errorImage = (ImageView) findViewById(R.id.iv_epgsearchactivity_recon);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_epgsearchactivity_connecting);
        // The loading overlay is up before the first request, and handleResponse hides it.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void initLoadMore() {
        SearchLoadMoreFooter loadMoreFooter = new SearchLoadMoreFooter(getApplicationContext(), resultList.getRecyclerView());
        // With the header removed and swiping off, there is no pull-to-refresh; only load-more at
        // the bottom fetches data.
        resultList.removeHeader();
        resultList.setLoadMoreFooter(loadMoreFooter);
        resultList.setSwipeEnable(false);
        resultList.setLoadmoreString("加载中...");

        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {

                // With totalPages 4, successive calls load pages 2, 3 and 4 and then tell the
                // footer to stop; before the first reply totalPages is 0, so nothing more loads.
                if (currentPage < totalPages) {
                    currentPage += 1;
                    loadPage(currentPage);
                } else {
                    resultList.onFinishLoading(false, false);
                }
            }
        });
    }

    private void loadFirstPage() {
        // Starts a new backing list before page 1 is requested, and page 1 then builds its adapter
        // over it.
        results = new ArrayList<>();
        resultAdapter = null;
        currentPage = 1;
        loadPage(1);
    }

    private void loadPage(int page) {
        params = new HashMap<>();
        // The keyword is read from the intent again on each call, so every page uses the same
        // term.
        keyword = getIntent().getStringExtra("searchKeyword");
        params.put("pg", "" + page);
        params.put("keyword", keyword);
        Log.e("search", UrlConstants.searchUrl + "&pg" + page + "&keyword" + keyword);
        SOLLETORHttpRequest.get(UrlConstants.searchUrl, params, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Shows the no-connection image; tapping it, handled in onClick, reloads page 1.
                errorImage.setVisibility(View.VISIBLE);
                errorImage.setBackgroundResource(R.drawable.epgnoconnection);
            }

            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            public void handleResponse(String result, int id) {
                try {
                    loadingLayout.setVisibility(View.GONE);
                    // count is read as text with quotes stripped, so both "35" and 35 parse.
                    totalPages = (Integer.parseInt(new JsonParser().parse(result)
                            .getAsJsonObject().get("count").toString().replace("\"", "")) + 9) / 10;
                    // The body is parsed again for each field that is read.
                    JsonArray array = new JsonParser().parse(result).getAsJsonObject()
                            .get("data").getAsJsonArray();
                    // Here count is read with getAsInt, which also converts a JSON string made of
                    // digits.
                    resultCountText.setText(new JsonParser().parse(result).getAsJsonObject()
                            .get("count").getAsInt() + "条搜索记录");
                    for (int i = 0; i < array.size(); i++) {
                        ProgramInfo itemInfo = new ProgramInfo();
                        // Each field is taken through toString with its quotes removed; a missing
                        // key makes get return null and the loop throws into the catch, while a
                        // JSON null becomes the text null.
                        itemInfo.setProgramId(array.get(i).getAsJsonObject().get("mid").toString().replace("\"", ""));
                        itemInfo.setName(array.get(i).getAsJsonObject().get("cnname").toString().replace("\"", ""));
                        itemInfo.setPosterUrl(array.get(i).getAsJsonObject().get("smallposterurl").toString().replace("\"", ""));
                        itemInfo.setTag(array.get(i).getAsJsonObject().get("genre").toString().replace("\"", ""));
                        itemInfo.setDirectors(array.get(i).getAsJsonObject().get("director").toString().replace("\"", ""));
                        itemInfo.setActors(array.get(i).getAsJsonObject().get("actor").toString().replace("\"", ""));
                        // stype is stored in the shareUrl slot, and onItemClick treats "1" as a
                        // variety show.
                        itemInfo.setShareUrl(array.get(i).getAsJsonObject().get("stype").toString().replace("\"", ""));

                        // Items go straight into results only while the adapter is unbuilt, which
                        // is during page 1.
                        if(resultAdapter != null){
                            resultAdapter.addItem(itemInfo);
                        } else {
                            results.add(itemInfo);
                        }
                        // After the loop, this holds the number of items in the page just read.
                        resultList.setLoadMoreCount(array.size());
                    }

                    if(resultAdapter == null){
                        resultAdapter = new SearchResultAdapter(SearchResultActivity.this, results);
                        resultList.setAdapter(resultAdapter);
                        resultAdapter.setOnItemClickListener(SearchResultActivity.this);
                    }

                    // Ends the footer's loading state after a page is read without error.
                    resultList.onFinishLoading(true, false);
                } catch (Exception e) {
                    // Only a failure on page 1 tells the user nothing was found; a later page that
                    // fails shows nothing.
                    if (currentPage == 1) {
                        Toast.makeText(getApplicationContext(), "抱歉，未搜索到相关内容，请重新搜索", Toast.LENGTH_SHORT).show();
                        resultCountText.setText("未查询到信息");
                    }
                }
            }
        });
    }

    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.rl_epgsearchactivity_back:
                finish();
                break;
            case R.id.iv_epgsearchactivity_recon:
                // Retry hides the error image, shows the overlay and starts over from page 1 with
                // a new list.
                errorImage.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                loadFirstPage();
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The choice reaches the detail screen through static fields, not intent extras.
        VideoDetailedInformationActivity.currentMovieId = results.get(position).getProgramId();
        VideoDetailedInformationActivity.isVariety = results.get(position).getShareUrl().equals("1");
        startActivity(new Intent(this, VideoDetailedInformationActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Registered once per instance across resumes, and onDestroy unregisters it.
        if(wifiReceiver == null){
            wifiReceiver = new WifiBroadcastReceiver(null);
            IntentFilter filter = new IntentFilter();
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(wifiReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(wifiReceiver != null){
            unregisterReceiver(wifiReceiver);
        }
    }
}
