/*
 * Shows one of two paged lists of programme records for the current set-top box, lets the user
 * delete one entry or all entries, and opens a detail screen for a tapped entry. onCreateView
 * reads the list type and starts loadRecords, which sends a paged GET request. Its callback
 * appends the items to the shared records list, grouped by creation day and padded with
 * placeholder items whose mid is "0" so that each new day group starts at an even index. Scrolling
 * to the end posts a delayed handler message that fetches the next page until pageCount is
 * reached. Deletes go through deleteRecord and then refreshList, which rebuilds the grouping from
 * scratch.
 */
package cn.solletor.homemob.youpengepg.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.utils.ThreeDesUtil;
import cn.solletor.homemob.youpengepg.constant.UrlConstants;
import cn.solletor.homemob.youpengepg.adapter.RecordAdapter;
import cn.solletor.homemob.youpengepg.control.VideoDetailedInformationActivity;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;
import cn.solletor.homemob.youpengepg.widget.SearchLoadMoreFooter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lhh.ptrrv.library.PullToRefreshRecyclerView;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;


/**
 * Acts as the click listener for its own toolbar and dialog buttons, and as the item listener for
 * every RecordAdapter it creates, so all user actions come back through onClick and onRecordClick.
 */
public class RecordFragment extends Fragment implements View.OnClickListener, RecordAdapter.OnRecordClickListener {
    /**
     * One-based page number sent as "page"; the load-more handler raises it, and each parsed item
     * in list type 1 records it in its type field.
     */
    public int page = 1;
    /**
     * Sent as "pagesize" on every list request.
     */
    public int pageSize = 50;
    public ImageButton deleteButton;
    TextView selectAllButton;
    public TextView cancelButton;
    public TextView pageCountText;
    Button deleteAllButton;
    /**
     * Total page count taken from the "pagetotal" field of the latest non-empty reply; it stays 1
     * until the first such reply arrives, so the load-more handler cannot go past page 1 before
     * then.
     */
    public int pageCount = 1;
    public String encodedCard;
    private PullToRefreshRecyclerView recyclerView;
    private ImageView reconnectImage;
    private RelativeLayout loadingLayout;
    private TextView emptyText;
    public RelativeLayout topLayout;
    /**
     * Boolean object rather than a primitive so that toString() gives the "true" or "false" string
     * passed to OnEditModeListener.
     */
    private Boolean editMode = false;
    /**
     * Mids already placed in the list. An item from a later page whose mid is in this list is
     * dropped, so an entry repeated across page boundaries appears once.
     */
    private ArrayList<String> seenMids;
    /**
     * Backing list for the adapter. It holds real items plus placeholders with mid "0", layout
     * type 3 and selected false, and refreshList replaces it with the rebuilt list.
     */
    private ArrayList<ProgramInfo> records;
    private RecordAdapter adapter;
    /**
     * 1 or 2 from the "type" argument, choosing which request and delete URLs are used; 0 if the
     * fragment has no arguments.
     */
    private int listType;
    private LinearLayout bottomLayout;
    /**
     * Adapter position of the last item before the next page is requested; list type 2 uses it to
     * scroll back near the join point after appending.
     */
    public int lastItemIndex = 0;
    /**
     * Position of the item last tapped in edit mode. deleteRecord removes records at this index on
     * success, and the list scrolls near it after a rebuild.
     */
    public int selectedIndex = 0;
    private boolean loading = false;
    private int selectedCount = 0;
    OnEditModeListener editListener;//用来通知宿主Activity切换编辑状态
    /**
     * Parses only the date part, so every time from one day parses to the same millisecond value,
     * and the grouping code can compare days with a plain getTime() equality.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * One map reused by every loadRecords call; each call overwrites datetime, page, pagesize and
     * hid before sending.
     */
    private HashMap<String, String> requestParams = new HashMap<>();
    /**
     * Creation day of the item being parsed, compared with lastDate, the day of the group
     * currently open, to decide whether a new day group starts.
     */
    private Date currentDate = new Date();
    private Date lastDate = new Date();
    public GridLayoutManager layoutManager;
    /**
     * Epoch milliseconds of the most recent loadRecords call.
     */
    public long lastRequestTime;

    @TargetApi(23)
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a bundle listType stays 0, which matches no case in loadRecords, so no list
        // request is sent.
        Bundle bundle = getArguments();
        if (bundle != null) {
            listType = bundle.getInt("type", 1);
        }
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        recyclerView = (PullToRefreshRecyclerView) view.findViewById(R.id.rl_basefragment_content);
        seenMids = new ArrayList<>();
        records = new ArrayList<>();
        initViews(view);
        // The first load starts before the pull-to-refresh footer and paging listener are
        // installed; the reply arrives on a later callback, so those are in place by the time it
        // is handled.
        loadRecords(listType);
        recyclerView = (PullToRefreshRecyclerView) view.findViewById(R.id.rl_basefragment_content);
        recyclerView.removeHeader();
        SearchLoadMoreFooter footer = new SearchLoadMoreFooter(getActivity(), recyclerView.getRecyclerView());
        recyclerView.setLoadMoreFooter(footer);
        recyclerView.setLoadmoreString("加载中");
        // When the user scrolls to the end, the paging listener posts message 1 with a one-second
        // delay, and the handler decides whether another page exists.
        recyclerView.setPagingableListener(new PullToRefreshRecyclerView.PagingableListener() {
            @Override
            public void onLoadMoreItems() {
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        });
        return view;
    }

    /**
     * Looks up the toolbar, bottom bar, empty-state and loading views, and routes the reconnect,
     * delete, cancel and delete-all buttons to onClick. It must run before loadRecords, whose
     * callbacks change the visibility of these views.
     */
    public void initViews(View view) {
        bottomLayout=(LinearLayout)view.findViewById(R.id.bottom_layout);
        pageCountText = (TextView) view.findViewById(R.id.num);
        cancelButton = (TextView) view.findViewById(R.id.cancel);
        deleteButton = (ImageButton) view.findViewById(R.id.delete);
        selectAllButton = (Button) view.findViewById(R.id.select_all);
        deleteAllButton = (Button) view.findViewById(R.id.btn_delete);
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottom_layout);
        topLayout = (RelativeLayout) view.findViewById(R.id.top);

        emptyText = (TextView) view.findViewById(R.id.nodata);
        reconnectImage = (ImageView) view.findViewById(R.id.iv_basefragment_reconnect);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_connecting);
        selectAllButton.setOnClickListener(this);
        reconnectImage.setOnClickListener(this);
        deleteAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Runs on the thread whose Looper it was created with. Message 0 refreshes the adapter and
     * ends the pull-to-refresh state; message 1 is the load-more request from the paging listener.
     */
    Handler handler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                adapter.notifyDataSetChanged();
                recyclerView.setOnRefreshComplete();
            } else if (msg.what == 1) {
                // Example: with pageCount 3 and page 2 the page becomes 3 and is loaded; at page 3
                // the footer is finished with no further request.
                if (page < pageCount) {
                    page++;
                    // Saved before loadRecords, because the reply will append items after this
                    // position.
                    lastItemIndex = adapter.getItemCount() - 1;
                    loadRecords(listType);
                } else{
                    recyclerView.onFinishLoading(false, false);
                }
            }
        }
    };

    /**
     * Builds the request from the current page and the box's card number, pads the list if needed,
     * then sends the request for the chosen list type. Everything after the send happens in the
     * callbacks, which mutate records, seenMids, lastDate and pageCount on the fragment.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void loadRecords(int listType) {
        lastRequestTime=new Date().getTime();
        try {
            // A failure here is only printed; the request below still goes ahead with the raw card
            // value as "hid".
            encodedCard = ThreeDesUtil.encode(GlobalDef.curStbInfo.getStbICCard());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The current time is sent as "datetime" on every request.
        requestParams.put("datetime", "" + new Date().getTime());
        requestParams.put("page", "" + page);
        requestParams.put("pagesize", "" + pageSize);
        String stbHid = GlobalDef.curStbInfo.getStbICCard();
        // A box without a card number gets no request, and deletion is switched off instead.
        if (stbHid != null) {
            try {
                requestParams.put("hid", stbHid);
                // 列表项数为奇数时补一个空占位项，保持两列对齐
                if (records.size() > 0) {
                    // Example: with 7 items, a placeholder becomes index 7, so the next page
                    // starts at index 8. If the next page continues the same day, the list type 1
                    // handler removes this placeholder again.
                    if (records.size() % 2 != 0) {
                        ProgramInfo programInfo = new ProgramInfo();
                        programInfo.setMid("0");
                        programInfo.setCreateTime(records.get(records.size() - 1).getCreateTime());
                        programInfo.setLayoutType(3);
                        programInfo.selected = false;
                        records.add(programInfo);
                    }
                }
                // Hidden again in both callbacks, on error and at the end of handleResponse.
                loadingLayout.setVisibility(View.VISIBLE);
                switch (listType) {
                    case 1:
                        // List type 1. A failed request swaps the list for the reconnect image,
                        // which calls loadRecords again when tapped.
                        SOLLETORHttpRequest.get(UrlConstants.resumeCtype3Url, requestParams,new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e,int id) {
                                reconnectImage.setBackgroundResource(R.drawable.epgnoconnection);
                                reconnectImage.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.GONE);
                            }
                            @Override
                            public void onResponse(String response, int id) {
                                handleResponse(response, id);
                            }
                            public void handleResponse(String json, int id) {
                                JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
                                // A total of 0 or less shows the empty-state text and skips
                                // parsing entirely.
                                if (jsonObject.get("total").getAsInt() > 0) {
                                    try {
                                        // The reply is parsed again for each field; all of the
                                        // parses read the same json string.
                                        pageCount = new JsonParser().parse(json).getAsJsonObject().get("pagetotal").getAsInt();
                                        JsonArray contentsArray = new JsonParser().parse(json).getAsJsonObject().get("contentlist").getAsJsonObject().get("content").getAsJsonArray();
                                        for (int i = 0; i < contentsArray.size(); i++) {
                                            Boolean isNew = true;
                                            ProgramInfo record = new ProgramInfo();
                                            record.setImgUrl(contentsArray.get(i).getAsJsonObject().get("imgurl").toString().replace("\"",
                                                    ""));
                                            record.setTitle(contentsArray.get(i).getAsJsonObject().get("title").toString().replace("\"",
                                                    ""));
                                            // mid is stored with its quote characters stripped,
                                            // and the same stripped value is used for the
                                            // duplicate check below. fid keeps the raw JSON text,
                                            // quotes included.
                                            record.setMid(contentsArray.get(i).getAsJsonObject().get("mid").toString().replace("\"", ""));
                                            record.setFid(contentsArray.get(i).getAsJsonObject().get("fid").toString());
                                            record.setSid(contentsArray.get(i).getAsJsonObject().get("sid").getAsInt());
                                            record.setTotalSid(contentsArray.get(i).getAsJsonObject().get("totalsid").getAsInt());
                                            record.setPlayTime(contentsArray.get(i).getAsJsonObject().get("playtime").getAsLong());
                                            // Stores the page the item came from in the record's
                                            // public type field.
                                            record.type = page;
                                            // A createtime that does not parse throws
                                            // ParseException, which sends control to the
                                            // single-object catch branch below.
                                            currentDate = dateFormat.parse(contentsArray.get(i).getAsJsonObject().get("createtime").toString().replace("\"", ""));
                                            record.setCreateTime(currentDate.getTime());
                                            record.selected = true;
                                            Log.e("时间", currentDate.getTime() + "");
                                            // The very first item of page 1 opens the first day
                                            // group with layout type 1 and sets lastDate. Every
                                            // other item goes through the duplicate check and the
                                            // day comparison.
                                            if (i == 0 && page == 1) {
                                                record.setLayoutType(1);
                                                records.add(record);
                                                seenMids.add(record.getMid());
                                                lastDate = currentDate;
                                            } else {
                                                // Linear scan over seenMids. A match stops the scan
                                                // with isNew false, and an item that matches nothing
                                                // stays isNew true.
                                                for (int j = 0; j < seenMids.size(); j++) {
                                                    if (seenMids.get(j).equals(contentsArray.get(i).getAsJsonObject().get("mid").toString().replace("\"", ""))) {
                                                        isNew = false;
                                                        break;
                                                    } else {
                                                        isNew = true;
                                                    }
                                                }
                                                if (isNew) {
                                                    // A new day: if the list length is odd, a
                                                    // placeholder carrying the previous day's time is
                                                    // added first, then the item is added as type 1 at
                                                    // an even index.
                                                    if (currentDate.getTime() != lastDate.getTime()) {
                                                        if (records.size() % 2 != 0) {
                                                            ProgramInfo programInfo = new ProgramInfo();
                                                            programInfo.setMid("0");
                                                            programInfo.setCreateTime(lastDate.getTime());
                                                            programInfo.setLayoutType(3);
                                                            programInfo.selected = false;
                                                            records.add(programInfo);
                                                        }
                                                        lastDate = currentDate;
                                                        record.setLayoutType(1);
                                                        records.add(record);
                                                    } else {
                                                        // Same day as the open group: a trailing
                                                        // placeholder, such as the one added by loadRecords
                                                        // before a page request, is removed first so the day
                                                        // continues without a gap.
                                                        if (records.get(records.size() - 1).getMid().equals("0")) {
                                                            records.remove(records.get(records.size() - 1));
                                                        }
                                                        // Example: after [A(type 1), B(type 3)], the next
                                                        // same-day item C lands at even index 2 as type 2
                                                        // and D at odd index 3 as type 3.
                                                        if (records.size() % 2 == 0) {
                                                            record.setLayoutType(2);
                                                            records.add(record);
                                                            seenMids.add(record.getMid());
                                                        } else {
                                                            record.setLayoutType(3);
                                                            records.add(record);
                                                        }
                                                    }
                                                    // Runs for every new item, whatever its layout type,
                                                    // so later pages skip its mid.
                                                    seenMids.add(record.getMid());
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // content 只有一条时为对象而非数组
                                        JsonObject contentsObject = new JsonParser().parse(json).getAsJsonObject().get("contentlist").getAsJsonObject().get("content").getAsJsonObject();
                                            // The single-object record has no layout type set, no
                                            // duplicate check and no day comparison, and it leaves
                                            // lastDate unchanged.
                                            ProgramInfo record = new ProgramInfo();
                                            record.setImgUrl(contentsObject.get("imgurl").toString().replace("\"",""));
                                            record.setTitle(contentsObject.get("title").toString().replace("\"", ""));
                                            record.setMid(contentsObject.get("mid").toString().replace("\"", ""));
                                        record.setFid(contentsObject.get("fid").toString());
                                        record.setSid(contentsObject.get("sid").getAsInt());
                                        record.setTotalSid(contentsObject.get("totalsid").getAsInt());
                                        record.setPlayTime(contentsObject.get("playtime").getAsLong());
                                            record.selected = true;
                                            Date date = null;
                                            try {
                                                date = dateFormat.parse(contentsObject.get("createtime").toString().replace("\"", ""));
                                            } catch (ParseException e1) {
                                                e1.printStackTrace();
                                            }
                                        // If createtime fails to parse, date stays null and
                                        // getTime() throws.
                                        record.setCreateTime(date.getTime());
                                        records.add(record);
                                        }
                                    // The top bar is hidden only when parsing left no items at
                                    // all.
                                    if (records.size() == 0) {
                                        topLayout.setVisibility(View.GONE);
                                    }

                                // The adapter and two-column grid are created only for page 1;
                                // later pages only add to records and refresh the existing
                                // adapter.
                                if (page == 1) {
                                    adapter = new RecordAdapter(HomeApplication.appContext, records);
                                    adapter.setOnItemClickListener(RecordFragment.this);
                                    recyclerView.setAdapter(adapter);
                                    layoutManager=new GridLayoutManager(HomeApplication.appContext, 2);
                                    recyclerView.setLoadMoreCount(adapter.getItemCount()-1);
                                    recyclerView.setLayoutManager(layoutManager);
                                }
                                // Each reply re-applies the current edit mode, so items appended
                                // while editing appear selectable too.
                                if (editMode)
                                    adapter.setSelectMode(1);
                                else
                                    adapter.setSelectMode(0);
                                // Shows the total page count and the current page.
                                pageCountText.setText("共" + pageCount + "页:当前页数" + page);
                                adapter.notifyDataSetChanged();
                                // Marks the footer load as finished so the paging listener can
                                // fire again.
                                recyclerView.onFinishLoading(true, false);
                            } else {
                                // Reached when total is 0 or less; the top bar is hidden together
                                // with the list.
                                recyclerView.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                                topLayout.setVisibility(View.GONE);
                            }
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
                        break;
                    case 2:
                        // List type 2 follows the same flow with its own URL. It parses only
                        // image, title, mid and createtime, shows the list again (a reconnect may
                        // have hidden it), and rebuilds the layout manager and scroll position on
                        // every page.
                        SOLLETORHttpRequest.get(UrlConstants.favoriteCtype2Url, requestParams,new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e,int id) {
                                reconnectImage.setBackgroundResource(R.drawable.epgnoconnection);
                                reconnectImage.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                loadingLayout.setVisibility(View.GONE);
                            }
                            @Override
                            public void onResponse(String response, int id) {
                                handleResponse(response, id);
                            }
                            public void handleResponse(String json, int id) {
                                Log.e("jsonError", json);
                                JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
                                if (jsonObject.get("total").getAsInt() > 0) {
                                    try {
                                        // Undoes the hidden list left by an earlier onError once
                                        // data arrives.
                                        recyclerView.setVisibility(View.VISIBLE);
                                        pageCount = new JsonParser().parse(json).getAsJsonObject().get("pagetotal").getAsInt();
                                        JsonArray contentsArray = new JsonParser().parse(json).getAsJsonObject().get("contentlist").getAsJsonObject().get("content").getAsJsonArray();
                                        for (int i = 0; i < contentsArray.size(); i++) {
                                            Boolean isNew = true;
                                            ProgramInfo record = new ProgramInfo();
                                            record.setImgUrl(contentsArray.get(i).getAsJsonObject().get("imgurl").toString().replace("\"",
                                                    ""));
                                            record.setTitle(contentsArray.get(i).getAsJsonObject().get("title").toString().replace("\"",
                                                    ""));
                                            record.setMid(contentsArray.get(i).getAsJsonObject().get("mid").toString().replace("\"", ""));
                                            currentDate = dateFormat.parse(contentsArray.get(i).getAsJsonObject().get("createtime").toString().replace("\"", ""));
                                            record.setCreateTime(currentDate.getTime());
                                            record.selected = true;
                                            if (i == 0 && page == 1) {
                                                record.setLayoutType(1);
                                                records.add(record);
                                                seenMids.add(record.getMid());
                                                lastDate = currentDate;
                                            } else {
                                                // Same linear duplicate scan as list type 1: any
                                                // match in seenMids makes isNew false.
                                                for (int j = 0; j < seenMids.size(); j++) {
                                                    if (seenMids.get(j).equals(contentsArray.get(i).getAsJsonObject().get("mid").toString().replace("\"", ""))) {
                                                        isNew = false;
                                                        break;
                                                    } else {
                                                        isNew = true;
                                                    }
                                                }
                                                if (isNew) {
                                                    if (currentDate.getTime() != lastDate.getTime()) {
                                                        if (records.size() % 2 != 0) {
                                                            ProgramInfo programInfo = new ProgramInfo();
                                                            programInfo.setMid("0");
                                                            // In this list the placeholder carries the new day's
                                                            // time rather than the previous day's.
                                                            programInfo.setCreateTime(currentDate.getTime());
                                                            programInfo.setLayoutType(3);
                                                            programInfo.selected = false;
                                                            records.add(programInfo);
                                                        }
                                                        lastDate = currentDate;
                                                        record.setLayoutType(1);
                                                        records.add(record);
                                                    } else if (records.size() % 2 == 0) {
                                                        record.setLayoutType(2);
                                                        records.add(record);
                                                    } else {
                                                        record.setLayoutType(3);
                                                        records.add(record);
                                                    }
                                                }
                                                // Added for every item except the first on page 1,
                                                // whether or not it was new.
                                                seenMids.add(record.getMid());
                                            }
                                        }
                                    } catch (Exception e) {
                                        // content 只有一条时为对象而非数组
                                        JsonObject contentsObject = new JsonParser().parse(json).getAsJsonObject().get("contentlist").getAsJsonObject().get("content").getAsJsonObject();
                                        // The single-object record carries only image, title, mid
                                        // and createtime; sid, play time, fid, totalsid and layout
                                        // type keep their defaults.
                                        ProgramInfo record = new ProgramInfo();
                                        record.setImgUrl(contentsObject.get("imgurl").toString().replace("\"",
                                                ""));
                                        record.setTitle(contentsObject.get("title").toString().replace("\"",
                                                ""));
                                        record.setMid(contentsObject.get("mid").toString().replace("\"", ""));
                                        record.selected = true;
                                        Date date=null;
                                        try {
                                            date = dateFormat.parse(contentsObject.get("createtime").toString().replace("\"", ""));
                                        } catch (ParseException e1) {
                                            e1.printStackTrace();
                                        }
                                        record.setCreateTime(date.getTime());
                                        records.add(record);

                                    }
                                // The adapter is created once on page 1; later pages keep it and
                                // only the backing list grows.
                                if (page == 1) {

                                    adapter = new RecordAdapter(HomeApplication.appContext, records);
                                    adapter.setOnItemClickListener(RecordFragment.this);
                                    recyclerView.setAdapter(adapter);
                                }
                                // Re-applies edit mode so newly appended items follow the current
                                // selection mode.
                                if (editMode)
                                    adapter.setSelectMode(1);
                                else
                                    adapter.setSelectMode(0);
                                pageCountText.setText("共" + pageCount + "页:当前页数" + page);
                                recyclerView.setLoadMoreCount(adapter.getItemCount() - 1);
                                // A new two-column grid manager is set on every reply, so the
                                // scroll position is restored by hand below.
                                layoutManager = new GridLayoutManager(HomeApplication.appContext, 2);
                                recyclerView.setLayoutManager(layoutManager);
                                adapter.notifyDataSetChanged();
                                recyclerView.onFinishLoading(true, false);
                                    // Example: if page 2 was requested when the adapter held 20
                                    // items, lastItemIndex is 19 and the view scrolls to position
                                    // 17. On page 1, a tapped position of 6 scrolls to 5.
                                    if (lastItemIndex > 5 && page != 1) {
                                        layoutManager.scrollToPosition(lastItemIndex - 2);
                                    }
                                    else if (page == 1 && selectedIndex >0) {
                                        layoutManager.scrollToPosition(selectedIndex - 1);
                                    }
                            } else {
                                // No items: the list and top bar are hidden and the empty-state
                                // text is shown.
                                recyclerView.setVisibility(View.GONE);
                                topLayout.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                                }
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a card number the list is never requested and deletion is switched off.
            deleteButton.setEnabled(false);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getActivity() already returns the attached activity here, and a host that does not
        // implement the interface makes this cast throw ClassCastException.
        editListener = (OnEditModeListener) getActivity();//宿主Activity需实现OnEditModeListener
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        if(v==null)return;
        switch (v.getId()) {
            // Restores the list and requests the current page again; page is not reset, so the
            // retry asks for the same page that failed.
            case R.id.iv_basefragment_reconnect:
                recyclerView.setVisibility(View.VISIBLE);
                reconnectImage.setVisibility(View.GONE);
                loadRecords(listType);
                break;
            case R.id.delete:
                // Dims the list while edit mode is on. The host is told "true" even when there is
                // nothing to select, but the adapter's select mode and the bottom bar change only
                // if the list has records.
                recyclerView.setAlpha((float) 0.7);
                deleteButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                editMode = true;
                editListener.onEditModeChanged(editMode.toString());
                // The adapter is null until the first page-1 reply arrives, so edit mode can be
                // entered before any list exists.
                if (adapter != null) {
                    if (adapter.getRecords().size() > 0) {
                        adapter.setSelectMode(1);
                    bottomLayout.setVisibility(View.VISIBLE);}
                }
                break;
            // Leaves edit mode: full opacity, the delete button comes back, the bottom bar is
            // hidden and the host is told "false".
            case R.id.cancel:
                recyclerView.setAlpha(1f);
                cancelButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                editMode = false;
                bottomLayout.setVisibility(View.GONE);
                editListener.onEditModeChanged(editMode.toString());
                if (adapter != null){
                    if(adapter.getRecords().size()>0){
                        adapter.setSelectMode(0);
                    }
                }

                break;
            // The empty ProgramInfo is only a placeholder argument; with selectAll true,
            // deleteRecord sends no item fields for it.
            case R.id.btn_delete:
                showDeleteDialog(new ProgramInfo(), true);

                break;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRecordClick(int position, List<ProgramInfo> records) {
        // In edit mode a tap asks whether to delete that one entry and remembers its position for
        // the removal after a successful reply.
        if (editMode) {
            ProgramInfo record = records.get(position);
            selectedIndex = position;
            showDeleteDialog(record, false);
            adapter.notifyDataSetChanged();
        } else {
            // records here is the list passed in by the adapter, indexed by the same adapter
            // position.
            ProgramInfo record = records.get(position);
            //如果是空的separator点击没反应
            if (!record.getMid().equals("0")) {
                openDetail(record);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void openDetail(ProgramInfo record) {
        Intent intent = new Intent(getActivity(), VideoDetailedInformationActivity.class);
        intent.putExtra("time", record.getPlayTime());
        intent.putExtra("episode", record.getSid());
        VideoDetailedInformationActivity.currentMovieId = record.getMid();
        VideoDetailedInformationActivity.isVariety = false;
        startActivity(intent);
    }

    /**
     * Shows a confirmation dialog built from R.layout.pop_user. For a single entry the confirm
     * button deletes that record from the current list type; for delete-all it uses ctype 3 or 4.
     */
    private void showDeleteDialog(final ProgramInfo record, final boolean selectAll) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();// 创建对话框
        // The dialog is shown before its window content is replaced, and a null window leaves the
        // default dialog shown with no handlers set.
        dialog.show();
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setContentView(R.layout.pop_user);
        TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
        Button btn_cancle = (Button) dialog.findViewById(R.id.btn_cancle);
        Button btn_sure = (Button) dialog.findViewById(R.id.btn_sure);
        // If the layout lacks any of the three views, the dialog stays up with no buttons wired.
        if (tv_msg != null && btn_cancle != null && btn_sure != null) {
            if (!selectAll)
                tv_msg.setText("删除后不可恢复，是否删除该条目？");
            else
                tv_msg.setText("删除后不可恢复，是否删除全部条目？");
            btn_cancle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            btn_sure.setOnClickListener(new View.OnClickListener() {

                @Override
                @SuppressLint("NewApi")
                public void onClick(View v) {
                    // Delete-all maps list type 1 to ctype 3 and list type 2 to ctype 4. A single
                    // delete passes the list type itself as ctype 1 or 2.
                    if (selectAll) {
                        if (listType == 1) {
                            deleteRecord(record, 3);
                        } else {
                            deleteRecord(record, 4);
                        }
                    } else{
                        deleteRecord(record, listType);
                    }
                    // Resets the selection count after a confirmed delete, whether or not the
                    // delete succeeds.
                    selectedCount = 0;
                    resetEditState(selectedCount);
                    // Runs right after the request is sent, before any reply, so it sees the list
                    // as it was at confirmation.
                    if (adapter != null) {
                        if (adapter.getRecords().size() == 0) {
                            bottomLayout.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Sends a delete request. ctype 1 and 2 remove one item from the list type 1 or list type 2
     * endpoint, and 3 and 4 clear those lists entirely. A successful single delete removes records
     * at selectedIndex and rebuilds through refreshList.
     */
    public void deleteRecord(final ProgramInfo record, final int ctype) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("datetime", "" + System.currentTimeMillis());
            params.put("hid", GlobalDef.curStbInfo.getStbICCard());
            // Only single deletes carry the item's mid, title and image URL, each URL-encoded as
            // UTF-8.
            if(ctype!=3&& ctype!=4){
            params.put("mid", URLEncoder.encode(record.getMid(),"utf-8"));
            params.put("title", URLEncoder.encode(record.getTitle(),"utf-8"));
            params.put("imgurl", URLEncoder.encode(record.getImgUrl(),"utf-8"));
            }
            loadingLayout.setVisibility(View.VISIBLE);

            // The switch only starts asynchronous requests; every list change happens later in the
            // callbacks.
            switch (ctype) {
                case 1:
                    // Single delete for list type 1. A network error only hides the spinner and
                    // shows a toast, and the list stays as it was.
                    SOLLETORHttpRequest.get(UrlConstants.resumeCtype4Url, params,new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e,int id) {
                            loadingLayout.setVisibility(View.GONE);
                            Toast.makeText(getActivity(),
                                    "删除失败,请检查网络状态", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        @Override
                        @SuppressLint("NewApi")
                        public void onResponse(String response, int id) {
                            handleResponse(response, id);
                        }
                        @SuppressLint("NewApi")
                        public void handleResponse(String json, int id) {
                            // The reply is parsed twice, once for the numeric result and once for
                            // the error text; a missing field throws out of the callback.
                            int result = new JsonParser().parse(json).getAsJsonObject().get("result").getAsInt();
                            String error = new JsonParser().parse(json).getAsJsonObject().get("error").getAsString();
                            // Success requires result 0 and an exact match on the error string,
                            // including its spacing; any other reply leaves the list unchanged.
                            if (result == 0 && error.equals("delete  success")) {
                                // Removes by the position saved in onRecordClick, then refreshList
                                // drops placeholders and regroups the remaining items by day.
                                records.remove(selectedIndex);
                                refreshList(records);
                            }
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
                    break;
                case 2:
                    // Single delete for list type 2: same success test and local removal as ctype
                    // 1, against the favoriteCtype3Url endpoint.
                    SOLLETORHttpRequest.get(UrlConstants.favoriteCtype3Url, params,new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e,int id) {
                            loadingLayout.setVisibility(View.GONE);
                            Toast.makeText(HomeApplication.appContext,
                                    "删除失败,请检查网络状态", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        @Override
                        @SuppressLint("NewApi")
                        public void onResponse(String response, int id) {
                            handleResponse(response, id);
                        }
                        @SuppressLint("NewApi")
                        public void handleResponse(String json, int id) {
                            int result = new JsonParser().parse(json).getAsJsonObject().get("result").getAsInt();
                            String error = new JsonParser().parse(json).getAsJsonObject().get("error").getAsString();
                            if (result == 0 && error.equals("delete  success")) {
                                records.remove(selectedIndex);
                                refreshList(records);
                            }
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
                    break;
                // Delete-all for list type 1 on the same URL as the single delete, with only
                // datetime and hid in the parameters.
                case 3:
                    params.remove("mid");
                    SOLLETORHttpRequest.get(UrlConstants.resumeCtype4Url, params,new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e,int id) {
                            loadingLayout.setVisibility(View.GONE);
                            Toast.makeText(getActivity(),
                                    "删除失败,请检查网络状态", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        @Override
                        @RequiresApi(api = Build.VERSION_CODES.M)
                        public void onResponse(String response, int id) {
                            handleResponse(response, id);
                        }
                        @RequiresApi(api = Build.VERSION_CODES.M)
                        public void handleResponse(String json, int id) {
                            // Delete-all clears the local list only on a reply with result 0;
                            // a failure reply or onError keeps it.
                            if (new JsonParser().parse(json).getAsJsonObject().get("result").getAsInt() == 0) {
                                // Clears records directly and swaps to the empty state without
                                // rebuilding the adapter. The host is told "false", while the
                                // editMode field stays as it was.
                                records.clear();
                                recyclerView.setVisibility(View.GONE);
                                bottomLayout.setVisibility(View.GONE);
                                topLayout.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                                editListener.onEditModeChanged("false");
                            }
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
                    break;
                case 4:

                    params.remove("mid");
                    // Delete-all for list type 2, handled the same way as ctype 3.
                    SOLLETORHttpRequest.get(UrlConstants.favoriteCtype3Url, params,new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e,int id) {
                            loadingLayout.setVisibility(View.GONE);
                            Toast.makeText(getActivity(),
                                    "删除失败,请检查网络状态", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        @Override
                        public void onResponse(String response, int id) {
                            handleResponse(response, id);
                        }
                        public void handleResponse(String json, int id) {
                            if (new JsonParser().parse(json).getAsJsonObject().get("result").getAsInt() == 0) {
                                records.clear();
                                recyclerView.setVisibility(View.GONE);
                                bottomLayout.setVisibility(View.GONE);
                                topLayout.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                                editListener.onEditModeChanged("false");
                            }
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
                    break;
                default:
                    break;
            }
            // Runs as soon as a request is queued, before its reply; the list change itself comes
            // from the callback.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list with the same day grouping and placeholder rules used when loading. Old
     * placeholders are dropped and a new adapter replaces the old one. Image URL, title, mid, sid,
     * play time and creation time are copied into the rebuilt items (a tapped item hands sid and
     * play time to the detail); fid and totalsid, which nothing reads from the list, are not.
     */
    public void refreshList(ArrayList<ProgramInfo> recordInfos) {
        // The rebuilt items go into a new local list, so the list passed in is only read.
        ArrayList<ProgramInfo> records = new ArrayList<>();
        // An empty input shows the empty state and tells the host "false", but keeps the old
        // adapter and this.records.
        if (recordInfos.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            editListener.onEditModeChanged("false");
        } else {
            // Creation time of the day group currently open. It starts at 0, so when page is not 1
            // the first real item always looks like a new day.
            long lastTime=0L;
            for (int i = 0; i < recordInfos.size(); i++) {
                ProgramInfo record = new ProgramInfo();
                record.setImgUrl(recordInfos.get(i).getImgUrl());
                record.setTitle(recordInfos.get(i).getTitle());
                record.setMid(recordInfos.get(i).getMid());
                record.setSid(recordInfos.get(i).getSid());
                record.setPlayTime(recordInfos.get(i).getPlayTime());
                long time=recordInfos.get(i).getCreateTime();
                record.setCreateTime(time);
                record.selected = true;
                // 跳过原有的空占位项，重新按日期分组
                if(!recordInfos.get(i).getMid().equals("0")) {
                    // On page 1 the first input item opens the first group. Placeholders never
                    // reach this point, since mid "0" items are skipped.
                    if (i == 0 && page == 1) {
                        record.setLayoutType(1);
                        records.add(record);
                        lastTime=record.getCreateTime();
                    } else if (time != lastTime) {
                        if (records.size() % 2 != 0) {
                            ProgramInfo programInfo = new ProgramInfo();
                            programInfo.setMid("0");
                            programInfo.setCreateTime(lastTime);
                            programInfo.setLayoutType(3);
                            programInfo.selected = false;
                            records.add(programInfo);
                        }
                        record.setLayoutType(1);
                        records.add(record);
                        lastTime=time;
                    } else if (records.size() % 2 == 0) {
                        record.setLayoutType(2);
                        records.add(record);
                    } else {
                        record.setLayoutType(3);
                        records.add(record);
                    }
                }
            }
            if (records.size() == 0) {
                topLayout.setVisibility(View.GONE);
            }
            // A fresh adapter replaces the old one, so the current edit mode must be applied to it
            // again below.
            adapter = new RecordAdapter(HomeApplication.appContext, records);
            adapter.setOnItemClickListener(this);
            recyclerView.setLoadMoreCount(adapter.getItemCount()-2);
            recyclerView.setAdapter(adapter);
            // From here on, the list in use is the rebuilt one; later page loads and deletes add
            // to and remove from it.
            this.records=records;

            if (editMode)
                adapter.setSelectMode(1);
            else
                adapter.setSelectMode(0);
            // Example: deleting at position 10 scrolls to 8. This uses the layout manager created
            // by loadRecords, which stays unset until list type 1 reaches page 1 or a list type 2
            // reply arrives.
            if(selectedIndex>3){
                layoutManager.scrollToPosition(selectedIndex-2);
            }
            recyclerView.onFinishLoading(true, false);
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives "true" or "false" as a string whenever this fragment enters or leaves edit mode,
     * and "false" after the list becomes empty.
     */
    public interface OnEditModeListener {
        public void onEditModeChanged(String editMode);
    }

    private void resetEditState(int selectedCount) {
    }

}
