/*
 * Shows one program-guide page. It fetches a JSON document keyed by the "data" argument and fills
 * an auto-playing banner and a three-column poster grid. A separate paged channel list loads when
 * a column name arrives through the static handler as message 1001. Both loads share the films
 * list, and onItemClick indexes into it, so a tapped position always refers to the list filled
 * last. A one-shot seven-second timer posts message 1002 to retry while the loading layout is
 * still showing. Network errors replace all content with a reconnect button, and tapping it reruns
 * the home-page load.
 */
package cn.solletor.homemob.youpengepg.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.utils.InputSoftUtils;
import cn.solletor.homemob.youpengepg.constant.UrlConstants;
import cn.solletor.homemob.youpengepg.adapter.FilmPosterAdapter;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;
import cn.solletor.homemob.youpengepg.control.VideoDetailedInformationActivity;
import cn.solletor.homemob.youpengepg.widget.SmoothScrollView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lhh.ptrrv.library.PullToRefreshRecyclerView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

/**
 * Acts as the poster click listener for both adapters it builds, so clicks from the home grid and
 * from the channel list both end in onItemClick.
 */
public class ContentFragment extends Fragment implements FilmPosterAdapter.OnPosterClickListener {

    //View声明
    private Banner banner;
    private RecyclerView recyclerView;
    private SmoothScrollView scrollView;
    public PullToRefreshRecyclerView refreshLayout;
    //对象和变量声明
    private FilmPosterAdapter gridAdapter;
    /**
     * Argument string read from the fragment arguments on every loadData call, URL-encoded as
     * UTF-8 and appended to the index URL.
     */
    private String data;
    /**
     * Holds the poster items of whichever list was filled last, either the home grid or the
     * current channel; parseFilmPage replaces it with a new list, while message 1001 and page 1 of
     * a channel clear it in place.
     */
    private ArrayList<ProgramInfo> films = new ArrayList<>();
    /**
     * Parallel lists filled together in parseFilmPage: index i of imageUrls, bannerTitles,
     * filmIds, subTypes and mediaTypes all describe the same banner slide, which is why a banner
     * click position can index filmIds and subTypes directly.
     */
    private ArrayList<String> imageUrls, bannerTitles;
    private ArrayList<String> filmIds, subTypes, mediaTypes;
    private RelativeLayout bottomLoading;
    private View rootView;
    //频道页变量
    private FilmPosterAdapter listAdapter;
    private ImageView reconnectButton;
    private RelativeLayout loadingLayout;
    private TextView loadText;
    private ProgressBar loadingProgress;
    private Timer timer;
    /**
     * pageCount comes from each channel response; paging continues only while currentPage is below
     * it, and message 1001 resets currentPage to 1.
     */
    private int currentPage = 1, pageCount;
    /**
     * Channel name taken from message 1001 and sent as the column query parameter, so loadPage
     * must not run before that message has set it.
     */
    private String column;
    /**
     * Rebuilt on every setUserVisibleHint call, so the instance that received the latest call owns
     * the static reference and receives messages 1001 and 1002 sent to it.
     */
    public static Handler messageHandler;
    /**
     * Incremented by each loadData call; setUserVisibleHint starts a first load only while it is
     * still zero, so later visibility changes do not refetch.
     */
    public int loadCount = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_base, container, false);
        banner = (Banner) rootView.findViewById(R.id.vp_basefragment_sliding);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_basefragment_content);
        refreshLayout = (PullToRefreshRecyclerView) rootView.findViewById(R.id.prv_basefragment_content);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_epgmainactivity_loading);
        scrollView = (SmoothScrollView) rootView.findViewById(R.id.sv_basefragment_scroll);
        bottomLoading = (RelativeLayout) rootView.findViewById(R.id.rl_basefragment_bottom);
        loadText = (TextView) rootView.findViewById(R.id.tv_Load);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        reconnectButton = (ImageView) rootView.findViewById(R.id.iv_basefragment_reconnect);
        // When the fragment is already visible as its view is created, the load starts here;
        // otherwise setUserVisibleHint starts it once the fragment becomes visible.
        if (getUserVisibleHint()) {
            initViews();
            loadData();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retry resets the screen to the loading state and reruns only the home-page request;
        // initViews is not called again, so the listeners set earlier stay in place.
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reconnectButton.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                bottomLoading.setVisibility(View.GONE);
                loadData();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Bound to the main looper so that messages posted from the timer thread change views on
        // the UI thread.
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 切换到指定栏目，加载第一页
                    case 1001:
                        // Switches to channel mode: hides the home content, clears films, takes
                        // the column from msg.obj (it must be a String) and requests page 1.
                        loadingLayout.setVisibility(View.VISIBLE);
                        banner.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        films.clear();
                        column = (String) msg.obj;
                        currentPage = 1;
                        loadPage(1);
                        break;
                    // 加载超时，重新加载
                    case 1002:
                        // Timeout retry: rebuilds the views and reloads the home page, then
                        // cancels the timer so the retry runs only once.
                        initViews();
                        loadData();
                        timer.cancel();
                        break;
                    default:
                        break;
                }
            }
        };
        // A new timer replaces the previous reference on each call; its task checks visibility on
        // the timer thread and only posts to the handler.
        timer = new Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (loadingLayout.getVisibility() == View.VISIBLE) {
                    Message reloadMessage = new Message();
                    reloadMessage.what = 1002;
                    reloadMessage.setTarget(messageHandler);
                    reloadMessage.sendToTarget();
                } else {
                    cancel();
                }
            }
        };
        // Scheduled once, with no repeat. loadData cancels the timer at its start, so when this
        // call goes on to load (loadCount zero) the timeout is disarmed at once, and it stays
        // armed only when no load starts here.
        timer.schedule(timerTask, 7000);

        // isVisible() is false before the view exists, so an early visibility call takes the else
        // branch and leaves the first load to onCreateView.
        if (isVisibleToUser && isVisible()) {
            if (loadCount == 0) {
                initViews();
                loadData();
            }
        } else {
            // While the fragment is hidden, the pending timeout is dropped and the carousel stops;
            // banner is still null if this runs before onCreateView.
            timer.cancel();
            if (banner != null) {
                banner.stopAutoPlay();
            }
        }
    }

    /**
     * 初始化外部控件
     */
    private void initViews() {
        // Everything stays hidden until a response is parsed, so only the loading layout shows
        // meanwhile.
        scrollView.setVisibility(View.GONE);
        banner.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        //banner样式
        banner.setBannerStyle(5);
        // Each slide stays for 10000 ms before the carousel advances.
        banner.setDelayTime(10000);
        banner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                loadImage(context, path, imageView);
            }

            public void loadImage(Context context, Object path, ImageView imageView) {
                // Skips the memory cache for both reading and writing and decodes as RGB_565, two
                // bytes per pixel instead of four. fit() with centerCrop scales each image to the
                // ImageView bounds.
                Picasso.with(context)
                        .load((String) path)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.slide_default)
                        .fit()
                        .centerCrop()
                        .into(imageView);
            }
        });
        //频道页
        refreshLayout.removeHeader();
        refreshLayout.setSwipeEnable(false);
        refreshLayout.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(), 3));
        refreshLayout.addOnScrollListener(new PullToRefreshRecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any change in scroll state closes an open soft keyboard; the home scroll view
                // does the same below.
                if (InputSoftUtils.isInputMethodOpened(HomeApplication.appContext))//判断输入法是否打开状态
                {
                    InputSoftUtils.hidenInputMethod(recyclerView, HomeApplication.appContext);//隐藏输入法
                }
            }

            @Override
            public void onScroll(RecyclerView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        refreshLayout.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                // For example, with pageCount 3, the first two callbacks load pages 2 and 3; the
                // next one finds currentPage equal to pageCount and ends loading with no more
                // pages.
                if (currentPage < pageCount) {
                    bottomLoading.setVisibility(View.VISIBLE);
                    currentPage++;
                    loadPage(currentPage);
                } else {
                    bottomLoading.setVisibility(View.GONE);
                    refreshLayout.onFinishLoading(false, false);
                }
            }
        });
        scrollView.setOnScrollChanged(new SmoothScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                if (InputSoftUtils.isInputMethodOpened(HomeApplication.appContext))//判断输入法是否打开状态
                {
                    InputSoftUtils.hidenInputMethod(rootView, HomeApplication.appContext);//隐藏输入法
                }
            }
        });
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // The position indexes the parallel banner lists; a subtype of "1" marks the
                // program as variety before the detail activity opens with these static fields
                // set.
                VideoDetailedInformationActivity.currentMovieId = filmIds.get(position);
                VideoDetailedInformationActivity.isVariety = subTypes.get(position).equals("1");
                getActivity().startActivity(new Intent(getActivity(), VideoDetailedInformationActivity.class));
            }
        });
    }

    /**
     * 访问服务器获取Json数据并解析
     */
    private synchronized void loadData() {
        // Drops any pending timeout, because a new request is starting; synchronized on the
        // fragment, so overlapping calls increment loadCount in turn.
        if (timer != null) {
            timer.cancel();
        }
        loadCount++;
        // Requires the arguments to carry "data", as newInstance stores them.
        data = (String) getArguments().get("data");
        String url;
        try {
            url = UrlConstants.indexUrl + URLEncoder.encode(data, "utf-8");
            SOLLETORHttpRequest.get(url, new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    parseFilmPage(response, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    // Hides every content view, including the channel list, and shows the
                    // no-connection image on the reconnect button.
                    loadingLayout.setVisibility(View.GONE);
                    banner.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.GONE);
                    reconnectButton.setBackgroundResource(R.drawable.epgnoconnection);
                    bottomLoading.setVisibility(View.GONE);
                    reconnectButton.setVisibility(View.VISIBLE);
                }

                public void parseFilmPage(String response, int id) {
                    reconnectButton.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    banner.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);

                    // Fresh lists on each parse, so a reload replaces earlier results instead of
                    // appending to them.
                    films = new ArrayList<>();
                    imageUrls = new ArrayList<>();
                    bannerTitles = new ArrayList<>();
                    filmIds = new ArrayList<>();
                    mediaTypes = new ArrayList<>();
                    subTypes = new ArrayList<>();

                    // The response must have a content array. Element 0 holds the banner films,
                    // element 1 holds hot films used to fill the banner, and element 2 holds the
                    // grid. toString() of a JSON string keeps its quotes, and replace strips them.
                    JsonArray bannerFilms = new JsonParser().parse(response).getAsJsonObject()
                            .get("content").getAsJsonArray().get(0).getAsJsonObject()
                            .get("film").getAsJsonArray();
                    for (int i = 0; i < bannerFilms.size(); i++) {
                        imageUrls.add(bannerFilms.get(i).getAsJsonObject()
                                .get("imgUrlOriginal").toString().replace("\"", ""));
                        bannerTitles.add(bannerFilms.get(i).getAsJsonObject()
                                .get("watchFocus").toString().replace("\"", ""));
                        filmIds.add(bannerFilms.get(i).getAsJsonObject()
                                .get("mid").toString().replace("\"", ""));
                        subTypes.add(bannerFilms.get(i).getAsJsonObject()
                                .get("stype").toString().replace("\"", ""));
                        mediaTypes.add(bannerFilms.get(i).getAsJsonObject()
                                .get("mtype").toString().replace("\"", ""));
                    }
                    try {
                        JsonArray hotFilms = new JsonParser().parse(response)
                                .getAsJsonObject().get("content").getAsJsonArray()
                                .get(1).getAsJsonObject().get("film").getAsJsonArray();
                        // Fills the banner up to ten slides. For example, 4 banner films take hot
                        // films 0 to 5, giving 10. With 10 or more banner films the loop does not
                        // run. Hot slides use filmName as their title, not watchFocus.
                        for (int j = 0; j < 10 - bannerFilms.size(); j++) {
                            imageUrls.add(hotFilms.get(j).getAsJsonObject()
                                    .get("imgUrlOriginal").toString().replace("\"", ""));
                            bannerTitles.add(hotFilms.get(j).getAsJsonObject()
                                    .get("filmName").toString().replace("\"", ""));
                            filmIds.add(hotFilms.get(j).getAsJsonObject()
                                    .get("mid").toString().replace("\"", ""));
                            subTypes.add(hotFilms.get(j).getAsJsonObject()
                                    .get("stype").toString().replace("\"", ""));
                            mediaTypes.add(hotFilms.get(j).getAsJsonObject()
                                    .get("mtype").toString().replace("\"", ""));
                        }
                    } catch (Exception e) {
                        // If the hot-film section is missing or too short, the slides added so far
                        // are kept and the banner still starts with them.
                        e.printStackTrace();
                    }
                    // Images and titles must be set before start(), which begins display and
                    // autoplay.
                    banner.setImages(imageUrls);
                    banner.setBannerTitles(bannerTitles);
                    banner.start();

                    // The grid reuses the stype value through setShareUrl, and onItemClick later
                    // compares it with "1".
                    JsonArray filmArray = new JsonParser().parse(response).getAsJsonObject()
                            .get("content").getAsJsonArray().get(2).getAsJsonObject()
                            .get("film").getAsJsonArray();
                    for (int k = 0; k < filmArray.size(); k++) {
                        ProgramInfo programInfo = new ProgramInfo();
                        programInfo.setPosterUrl(filmArray.get(k).getAsJsonObject()
                                .get("imgUrl").toString().replace("\"", ""));
                        programInfo.setName(filmArray.get(k).getAsJsonObject()
                                .get("filmName").toString().replace("\"", ""));
                        programInfo.setSubtitle(filmArray.get(k).getAsJsonObject()
                                .get("mtype").toString().replace("\"", ""));
                        programInfo.setProgramId(filmArray.get(k).getAsJsonObject()
                                .get("mid").toString().replace("\"", ""));
                        programInfo.setShareUrl(filmArray.get(k).getAsJsonObject()
                                .get("stype").toString().replace("\"", ""));
                        films.add(programInfo);
                    }
                    // A new adapter is built on every successful home load, with this fragment as
                    // its click listener.
                    gridAdapter = new FilmPosterAdapter(getContext(), films);
                    gridAdapter.setListener(ContentFragment.this);
                    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(gridAdapter);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 频道页分页加载数据
     */
    private void loadPage(final int pageNum) {
        try {
            // The column is URL-encoded here before it is handed to the request helper, and the
            // page number is sent as text.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("column", URLEncoder.encode(column, "utf-8"));
            params.put("page", pageNum + "");
            SOLLETORHttpRequest.get(UrlConstants.filmListCtype3Url, params, new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    parseFilmList(response, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    loadingLayout.setVisibility(View.GONE);
                    banner.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.GONE);
                    reconnectButton.setBackgroundResource(R.drawable.epgnoconnection);
                    bottomLoading.setVisibility(View.GONE);
                    reconnectButton.setVisibility(View.VISIBLE);
                }

                public void parseFilmList(String response, int id) {
                    reconnectButton.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);

                    JsonArray filmArray;
                    try {
                        // film usually comes as an array, but a single result arrives as an
                        // object, so the catch wraps it in a one-element array to keep the loop
                        // below uniform.
                        filmArray = new JsonParser().parse(response).getAsJsonObject()
                                .get("film").getAsJsonArray();
                    } catch (Exception e) {
                        // 只有一条数据时 film 为对象而非数组
                        JsonObject filmObject = new JsonParser().parse(response).getAsJsonObject()
                                .get("film").getAsJsonObject();
                        filmArray = new JsonArray();
                        filmArray.add(filmObject);
                    }
                    // Stripping quotes lets pageCount be parsed whether the server sends it as a
                    // number or as a string, for example 5 or "5".
                    pageCount = Integer.parseInt(new JsonParser().parse(response).getAsJsonObject()
                            .get("pageCount").toString().replace("\"", ""));
                    // Page 1 starts the channel from empty: it clears films, drops the old adapter
                    // and shows the channel list.
                    if (pageNum == 1) {
                        films.clear();
                        listAdapter = null;
                        loadingLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < filmArray.size(); i++) {
                        ProgramInfo programInfo = new ProgramInfo();
                        programInfo.setSubtitle(filmArray.get(i).getAsJsonObject()
                                .get("mtype").toString().replace("\"", ""));
                        programInfo.setPosterUrl(filmArray.get(i).getAsJsonObject()
                                .get("imgUrl").toString().replace("\"", ""));
                        programInfo.setName(filmArray.get(i).getAsJsonObject()
                                .get("filmName").toString().replace("\"", ""));
                        programInfo.setProgramId(filmArray.get(i).getAsJsonObject()
                                .get("mid").toString().replace("\"", ""));
                        programInfo.setShareUrl(filmArray.get(i).getAsJsonObject()
                                .get("stype").toString().replace("\"", ""));
                        films.add(programInfo);
                    }
                    refreshLayout.setLoadMoreCount(filmArray.size() - 1);
                    // An adapter is created only for page 1. Later pages append to films and rely
                    // on notifyDataSetChanged below, so a later page needs page 1 to have
                    // succeeded first, or listAdapter is still null.
                    if (pageNum == 1) {
                        listAdapter = new FilmPosterAdapter(getContext(), films);
                        refreshLayout.setAdapter(listAdapter);
                        listAdapter.setListener(ContentFragment.this);
                    }
                    refreshLayout.onFinishLoading(true, false);
                    listAdapter.notifyDataSetChanged();
                    // The footer spinner shown by onLoadMoreItems is hidden once the page has been
                    // appended.
                    bottomLoading.setVisibility(View.GONE);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the carousel while the fragment is paused; setUserVisibleHint stops it the same
        // way when the fragment is hidden.
        banner.stopAutoPlay();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Stores data under the key that loadData reads, so fragments should be created here rather
     * than with the bare constructor.
     */
    public static Fragment newInstance(String data) {
        Fragment contentFragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        contentFragment.setArguments(args);
        return contentFragment;
    }

    @Override
    public void onItemClick(View v, int position) {
        // The position is read from films, so it must come from the adapter built on the current
        // list. The static fields must be set before startActivity, because the detail activity
        // opens with no extras.
        VideoDetailedInformationActivity.currentMovieId = films.get(position).getProgramId();
        VideoDetailedInformationActivity.isVariety = films.get(position).getShareUrl().equals("1");
        getActivity().startActivity(new Intent(getActivity(), VideoDetailedInformationActivity.class));
    }
}
