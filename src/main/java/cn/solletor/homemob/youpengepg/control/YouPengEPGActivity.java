/*
 * Shows film categories as swipeable tabs, each backed by a ContentFragment, and lets the user
 * narrow a category through a popup list of sub-categories. onCreate binds the views and then
 * requests the category list. A successful response fills filmClasses and fragments in matching
 * order, and these feed the pager adapter and the tab strip. Selecting a tab stores the category
 * id that showSecondaryMenu sends with its sub-category request; picking a sub-category posts a
 * message to ContentFragment's static handler. The loading layout and reconnect image toggle with
 * each request's outcome, and a wifi-state receiver lives from the first onResume until onDestroy.
 */
package cn.solletor.homemob.youpengepg.control;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.service.WifiBroadcastReceiver;
import cn.solletor.homemob.homecontrol.utils.DensityUtils;
import cn.solletor.homemob.homecontrol.utils.InputSoftUtils;
import cn.solletor.homemob.youpengepg.constant.UrlConstants;
import cn.solletor.homemob.youpengepg.adapter.EPGMainViewPagerAdapter;
import cn.solletor.homemob.youpengepg.adapter.SelectableTextAdapter;
import cn.solletor.homemob.youpengepg.model.TextItem;
import cn.solletor.homemob.youpengepg.fragment.ContentFragment;
import cn.solletor.homemob.youpengepg.widget.SlidingTabLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;

import qiu.niorgai.StatusBarCompat;

public class YouPengEPGActivity extends AppCompatActivity {

    private EditText searchEdit;   //搜索的编辑框
    private ImageButton searchButton;   //搜索的按钮
    private ImageButton mineButton;   //用于跳转到记录界面
    private ImageButton secondaryMenuButton;   //二级菜单的按钮
    private RelativeLayout loadingLayout;   //加载界面

    private SlidingTabLayout tabLayout;

    /**
     * Assigned only in onPageSelected from the selected category's detail value, and appended to
     * the sub-category request URL.
     */
    private String currentClassId;   //当前电影分类的ID

    private PopupWindow secondaryMenuPopup;   //二级菜单窗口

    private ViewPager viewPager;

    private EPGMainViewPagerAdapter pagerAdapter;

    private ArrayList<ContentFragment> fragments;   //fragment列表

    /**
     * Rebuilt on every loadFilmClasses call; entry i lines up with fragments entry i and with tab
     * position i.
     */
    private ArrayList<TextItem> filmClasses;   //根据电影分类的名字联网刷新后的电影分类列表

    /**
     * Replaced by a new list each time the popup opens; item clicks read the sub-category id from
     * it by list position.
     */
    private ArrayList<TextItem> secondaryMenuClasses;   //二级菜单请求完后赋的值

    /**
     * Shared with SelectableTextAdapter as per-row flags: onPageSelected sets every entry to false
     * while keeping the size, and an item click rebuilds it with exactly one true entry.
     */
    private ArrayList<Boolean> menuItemSelected;   //记录二级菜单的当前选中项，不是唯一。
    private SelectableTextAdapter secondaryMenuAdapter;

    private ImageView reconnectImage;   //网络有问题显示的图片

    /**
     * Static, so other classes can read the current category name without a reference to this
     * activity; updated on each page selection.
     */
    public static String currentFilmClassName;   //当前电影分类的名字

    private WifiBroadcastReceiver wifiReceiver;

    /**
     * Scratch slot used by both parsers; every loop pass assigns a fresh TextItem before adding
     * it, so the list entries are distinct objects.
     */
    private TextItem tempFilmClass;   //用于从网络请求获得JSON进行解析，赋值中间变量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_you_peng_epg);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE, 112);
        // Views must be bound before the request starts, because its callbacks change
        // loadingLayout and reconnectImage.
        initViews();
        loadFilmClasses();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session start, paired with the onPause call below.
        MobclickAgent.onResume(this);
        // When the activity comes back into view, the search box is emptied and unfocused; losing
        // focus makes the listener from initViews restore the plain search icon.
        if (searchEdit != null && !searchEdit.getText().equals("")) {   //如果编辑框不为空且不为空字符串
            searchEdit.setText("");
            searchEdit.clearFocus();   //清除编辑框的内容并且使其失去焦点
        }
        // The null check registers the receiver at most once per activity instance, because the
        // field is never cleared; onDestroy unregisters it.
        if (wifiReceiver == null) {   //如果没有注册监控网络状态的广播接收者
            wifiReceiver = new WifiBroadcastReceiver(null);
            IntentFilter filter = new IntentFilter();
            filter.setPriority(Integer.MAX_VALUE);   //filter的优先级设置为Integer的最大值
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);   //添加了监控行为的Filter
            registerReceiver(wifiReceiver, filter);   //注册了一个监听网络状态的BroadcastReceiver
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Dispatches on view id; a view whose id matches no case is ignored.
     */
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.ib_epgmainactivity_back:
                    finish();
                    break;
                case R.id.ib_epgmainactivity_secondarymenu:
                    showSecondaryMenu();
                    break;
                case R.id.ib_epgmainactivity_search:
                    Intent searchIntent = new Intent();
                    Log.e("urlError", "" + searchEdit.getText().toString());
                    // The typed text goes to the search screen under the key searchKeyword, passed
                    // as-is even when it is empty.
                    searchIntent.putExtra("searchKeyword", searchEdit.getText().toString());
                    searchIntent.setClass(YouPengEPGActivity.this, SearchResultActivity.class);
                    startActivity(searchIntent);
                    break;
                case R.id.ib_epgmainactivity_mine:
                    Intent recordIntent = new Intent();
                    // The record screen receives the current search text under the same key.
                    recordIntent.putExtra("searchKeyword", searchEdit.getText().toString());
                    recordIntent.setClass(YouPengEPGActivity.this, RecordActivity.class);   //跳转到记录界面
                    startActivity(recordIntent);
                    break;
                case R.id.iv_epgmainactivity_reconnect:
                    // The retry calls loadFilmClasses, which recreates every list, so earlier
                    // categories, fragments and selection flags are dropped.
                    loadFilmClasses();   //重新连接网络
                    reconnectImage.setVisibility(View.GONE);   //重连图片消失，loading界面出现
                    loadingLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void initViews() {
        tabLayout = (SlidingTabLayout)findViewById(R.id.stl_epgmainactivity_top);
        viewPager = (ViewPager)findViewById(R.id.vp_epgmainactivity_fragments);   //实例化了相应的对象
        searchEdit = (EditText)findViewById(R.id.et_epgmainactivity_search);
        searchButton = (ImageButton)findViewById(R.id.ib_epgmainactivity_search);
        mineButton = (ImageButton)findViewById(R.id.ib_epgmainactivity_mine);
        secondaryMenuButton = (ImageButton)findViewById(R.id.ib_epgmainactivity_secondarymenu);
        reconnectImage = (ImageView)findViewById(R.id.iv_epgmainactivity_reconnect);
        loadingLayout = (RelativeLayout)findViewById(R.id.rl_epgmainactivity_loading);
        // Visible from the start; the request callbacks hide it.
        loadingLayout.setVisibility(View.VISIBLE);
        // Swaps the search button's background between the active and idle drawables as the box
        // gains or loses focus.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {   //焦点改变的时候会触发此方法
                if (hasFocus) {   //有焦点的状态
                    searchButton.setBackgroundResource(R.drawable.searching);   //设置自定义背景资源
                }else {   //无焦点的状态
                    searchButton.setBackgroundResource(R.drawable.search);
                }
            }
        });
    }

    /**
     * Starts with fresh lists each call; the request is asynchronous, so the lists stay empty
     * until a callback runs.
     */
    private void loadFilmClasses() {
        filmClasses = new ArrayList<TextItem>();   //实例化了对象
        fragments = new ArrayList<ContentFragment>();
        menuItemSelected = new ArrayList<>();
        SOLLETORHttpRequest.get(UrlConstants.filmListUrl, new StringCallback() {   //进行网络请求，这个网络请求就是向服务器请求电影的分类名字。
            @Override
            public void onError(Call call, Exception e, int id) {
                // The reconnect image replaces the loading layout; clicking it runs this method
                // again.
                reconnectImage.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                reconnectImage.setBackgroundResource(R.drawable.epgnoconnection);   //网络的请求如果失败，显示失败的图片信息
            }

            @Override
            public void onResponse(String response, int id) {
                parseFilmClasses(response, id);
            }

            public void parseFilmClasses(String response, int id) {
                // Both views are hidden before parsing; if parsing throws, only the reconnect
                // image is shown again.
                loadingLayout.setVisibility(View.GONE);
                reconnectImage.setVisibility(View.GONE);
                try {
                    JsonObject mainObject = new JsonParser().parse(response).getAsJsonObject();   //讲请求返回的JSON转换成json格式的对象
                    JsonArray subArray = mainObject.getAsJsonArray("filmClass");   //转换完json格式的对象后，从中获取JsonArray数组：filmClass
                    // Each array element gives name from filmClassName, detail from filmClassID
                    // and extra from icoID. toString returns JSON text, so string values keep
                    // their quotes, and replace strips every quote: "12" becomes 12. A missing
                    // array or key yields null and a NullPointerException, which the catch below
                    // handles.
                    for (int i = 0;i < subArray.size();i++) {   //可以根据这个数组的大小自动匹配
                        tempFilmClass = new TextItem();
                        tempFilmClass.setName(subArray.get(i).getAsJsonObject().get("filmClassName").toString().replace("\"", ""));
                        tempFilmClass.setDetail(subArray.get(i).getAsJsonObject().get("filmClassID").toString().replace("\"", ""));
                        tempFilmClass.setExtra(subArray.get(i).getAsJsonObject().get("icoID").toString().replace("\"", ""));
                        filmClasses.add(tempFilmClass);
                        // The fragment for a category is built from its icon id and appended at
                        // the same index as the category.
                        fragments.add((ContentFragment) ContentFragment.newInstance(filmClasses.get(i).getExtra()));     //根据图标ID为每个电影分类创建对应的fragment
                    }
                    // The adapter and pager are set up only after every entry has parsed; an
                    // exception part-way through never reaches setupViewPager.
                    pagerAdapter = new EPGMainViewPagerAdapter(getSupportFragmentManager(), YouPengEPGActivity.this, filmClasses, fragments);
                    setupViewPager();
                } catch (Exception e) {
                    reconnectImage.setVisibility(View.VISIBLE);
                    reconnectImage.setBackgroundResource(R.drawable.epgnoconnection);   //如果出现异常，则将显示图片设置为网络有问题的图片
                }
            }
        });
    }

    /**
     * Binds the adapter, styles the tab strip with its custom tab layout and title colors, and
     * listens for page changes through the tab strip.
     */
    private void setupViewPager() {   //控制fragment滑动的函数
        viewPager.setAdapter(pagerAdapter);   //为fragment滑动控制设置适配器
        tabLayout.setCustomTabView(R.layout.item_slidingtablayout, R.id.tv_slidingitem_title);
        tabLayout.setTabTitleTextSize(15);
        tabLayout.setTitleColors(Color.parseColor("#F39200"), Color.BLACK);  //设置标签标题的颜色
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {   //设置了滑动监听
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any swipe hides an open soft keyboard.
                if (InputSoftUtils.isInputMethodOpened(getApplicationContext())) {   //如果输入法开启着
                    InputSoftUtils.hidenInputMethod(viewPager.getRootView(),getApplicationContext());   //就关掉。
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 shows the record button and anchors the search box left of it; any other
                // page shows the sub-category button and anchors the box left of that instead.
                if (position == 0) {
                    mineButton.setVisibility(View.VISIBLE);
                    secondaryMenuButton.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams editParams = (RelativeLayout.LayoutParams)searchEdit.getLayoutParams();
                    editParams.addRule(RelativeLayout.LEFT_OF, R.id.ib_epgmainactivity_mine);
                } else {
                    // Clears the selection while keeping the list length, so a sub-category picked
                    // on one tab is not highlighted on another: [false, true, false] becomes
                    // [false, false, false].
                    if (menuItemSelected.size() > 0) {
                        int length = menuItemSelected.size();
                        menuItemSelected.clear();
                        for (int i = 0;i < length;i++) {
                            menuItemSelected.add(false);
                        }
                    }
                    mineButton.setVisibility(View.GONE);
                    secondaryMenuButton.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams editParams = (RelativeLayout.LayoutParams)searchEdit.getLayoutParams();
                    editParams.addRule(RelativeLayout.LEFT_OF, R.id.ib_epgmainactivity_secondarymenu);
                }
                // The position indexes filmClasses directly, because the adapter was built from
                // the same list in the same order.
                currentClassId = filmClasses.get(position).getDetail();
                currentFilmClassName = filmClasses.get(position).getName();
                // Every fragment's loadCount goes back to 0 on each page change, not just the
                // selected one's.
                for (int i = 0;i < fragments.size();i++) {
                    fragments.get(i).loadCount = 0;
                }
                // Marks the selected fragment as visible to the user if it is not marked already.
                if (!fragments.get(position).getUserVisibleHint()) {   //如果这个位置的fragment可见状态不为真
                    fragments.get(position).setUserVisibleHint(true);   //设置为真
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Each call builds a new popup, 200 by 350 dp converted to pixels, and shows it at once. Its
     * list is filled only when the asynchronous response arrives, so it stays empty until then.
     */
    private void showSecondaryMenu() {
        secondaryMenuClasses = new ArrayList<TextItem>();   //实例化对象
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);//获取系统提供的布局填充器
        View secondaryMenuView= inflater.inflate(R.layout.layout_secondarymenu, null);   //将一个填充器这种布局填充出一个视图，视图的根布局就是那个填充的布局
        final ListView listView = (ListView)secondaryMenuView.findViewById(R.id.lv_popup_secondarymenu);
        secondaryMenuPopup = new PopupWindow(secondaryMenuView, DensityUtils.dp2px(getApplicationContext(), 200), DensityUtils.dp2px(getApplicationContext(), 350));
        // The URL is pagedFilmListUrl followed by the id of the category last selected in
        // onPageSelected.
        SOLLETORHttpRequest.get(UrlConstants.pagedFilmListUrl + currentClassId, new StringCallback() {   //二级菜单的数据请求时需要向服务器发送一个电影分类的ID，此ID从currentClassId中获得。二级菜单的数据请求与EPG电影列表请求的步骤和内容是一样的。
            @Override
            public void onError(Call call, Exception e, int id) {
                // Dismissing also runs the dismiss listener below, which restores the window
                // alpha.
                secondaryMenuPopup.dismiss();
                reconnectImage.setVisibility(View.VISIBLE);
                reconnectImage.setBackgroundResource(R.drawable.epgnoconnection);
            }

            @Override
            public void onResponse(String response, int id) {
                parseSecondaryMenu(response, id);
            }

            public void parseSecondaryMenu(String response, int id) {   //二级菜单的解析函数
                try {
                    JsonObject mainObject = new JsonParser().parse(response).getAsJsonObject();
                    JsonArray subArray = mainObject.getAsJsonArray("filmClass");
                    Log.e("jsonError", response);
                    // Fields are read exactly as in the main parser, and each item appends one
                    // false flag to menuItemSelected.
                    for (int i = 0; i < subArray.size(); i++) {   //与主界面的解析大体一致
                        tempFilmClass = new TextItem();
                        tempFilmClass.setName(subArray.get(i).getAsJsonObject().get("filmClassName").toString().replace("\"", ""));
                        tempFilmClass.setDetail(subArray.get(i).getAsJsonObject().get("filmClassID").toString().replace("\"", ""));
                        tempFilmClass.setExtra(subArray.get(i).getAsJsonObject().get("icoID").toString().replace("\"", ""));
                        secondaryMenuClasses.add(tempFilmClass);
                        menuItemSelected.add(false);
                    }
                    // A new adapter is built for each response from the fresh item list and the
                    // shared flag list.
                    secondaryMenuAdapter = null;
                    secondaryMenuAdapter = new SelectableTextAdapter(secondaryMenuClasses, menuItemSelected);   //给适配器提供数据
                    listView.setAdapter(secondaryMenuAdapter);
                } catch (Exception e) {
                    secondaryMenuPopup.dismiss();   //如果抛出异常，可能服务器出问题了，取消二级菜单
                    reconnectImage.setVisibility(View.VISIBLE);
                    reconnectImage.setBackgroundResource(R.drawable.epgnoconnection);   //显示连接出现问题
                }
            }
        });
        // Together with the transparent background drawable set below, focusable and
        // outside-touchable let a touch outside the popup dismiss it.
        secondaryMenuPopup.setFocusable(true);
        secondaryMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {   //弹窗消失时将窗口透明度恢复为1
                WindowManager.LayoutParams popParams = getWindow().getAttributes();
                // Restores the activity window to full opacity whenever the popup closes, whether
                // by error, selection or an outside touch.
                popParams.alpha = 1f;   //1f表示完全不透明
                getWindow().setAttributes(popParams);   //重新设定窗口属性

            }
        });
        secondaryMenuPopup.setOutsideTouchable(true);
        secondaryMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Anchored directly under the sub-category button, with no offset.
        secondaryMenuPopup.showAsDropDown(secondaryMenuButton, 0, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The message carries the code 1001, the chosen sub-category id as obj, and an
                // icoID bundle entry taken from the current top-level category's extra. It is
                // delivered through the static messageHandler in ContentFragment.
                Message message = new Message();
                message.what = 1001;   //自定义的好识别的消息ID
                message.obj = secondaryMenuClasses.get(position).getDetail();   //消息体是二级电影分类的ID
                Bundle bundle = new Bundle();   //你用来传数据的包
                bundle.putString("icoID", filmClasses.get(viewPager.getCurrentItem()).getExtra());   //往包里装了一个图片ID，取自当前主页面电影分类的extra。
                message.setData(bundle);   //把包装在你将要传递的消息里。
                message.setTarget(ContentFragment.messageHandler);  //把这个消息交给ContentFragment中定义的messageHandler处理。
                message.sendToTarget();   //转到目标
                // Rebuilds the flags with only the clicked row set: four items and a click on
                // position 2 give [false, false, true, false].
                menuItemSelected.clear();   //把当前的选中状态表放空
                for (int i = 0;i < secondaryMenuClasses.size();i++) {
                    if (i == position) {   //被选中项为位置项
                        menuItemSelected.add(true);   //被选中项设为选中状态
                    }else {
                        menuItemSelected.add(false);
                    }
                }
                // Closing here also triggers the dismiss listener's alpha reset.
                secondaryMenuPopup.dismiss();   //菜单项的选中结束，关闭窗口
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the wifi receiver registered in onResume.
        unregisterReceiver(wifiReceiver);   //取消网络状态的广播接收者注册
    }

}
