/*
 * Plays a live TV channel full-screen and lets the user shift playback back by up to six hours.
 * onCreate checks that a set-top box is bound and online, then calls the user-check URL. A
 * successful check, or a failed request, runs initData (channel list and EPG requests, each
 * raising loadCount), initViews and startPlayer. Once loadCount reaches 2, the popup opens with
 * the channel list, play/pause and a 0–1000 seek bar where 1000 is live and 0 is six hours ago.
 * onResume starts the heartbeat socket, an EPG poll and an auth refresh timer, and onPause cancels
 * them all.
 */
package cn.solletor.homemob.homecontrol.control;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.app.LifeControlActivity;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.model.Program;
import cn.solletor.homemob.homecontrol.model.ProgramEpg;
import cn.solletor.homemob.homecontrol.player.CustomMediaController;
import cn.solletor.homemob.homecontrol.player.MediaPlayerView;
import cn.solletor.homemob.homecontrol.player.TimeShiftPopupWindowAdapter;
import cn.solletor.homemob.homecontrol.service.WifiBroadcastReceiver;
import cn.solletor.homemob.homecontrol.socketclient.SocketClient;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientAddress;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientDelegate;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketResponsePacket;
import cn.solletor.homemob.homecontrol.utils.DensityUtils;
import cn.solletor.homemob.homecontrol.utils.ShareManager;
import cn.solletor.homemob.homecontrol.widget.WarnDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qiu.niorgai.StatusBarCompat;

/**
 * 时移界面
 */

public class TimeShiftActivity extends LifeControlActivity implements DialogInterface.OnDismissListener {

    /**
     * Inflated layout used as the content view and handed to every MediaPlayerView; its system UI
     * flags switch between fullscreen and visible as the popup is hidden or shown.
     */
    private View rootView;
    private MediaPlayerView playerView;

    /**
     * Come from GlobalDef.curProgram in onCreate, or from the channel numbered "1" in
     * loadChannels; programId is the channel's list index as a string, used to preselect the popup
     * row.
     */
    private String programUrl, timeShiftUrl, programId;

    private PopupWindow popupWindow;
    private RelativeLayout videoLayout;
    private ListView popupListView;
    private TimeShiftPopupWindowAdapter popupAdapter;
    /**
     * Rebuilt by loadChannels before its request returns and filled in its callback; the adapter
     * built in initViews holds this same list, so notifyDataSetChanged shows later edits.
     */
    private ArrayList<Program> programs;
    /**
     * Scratch object while parsing channels; after parsing it refers to the last channel added.
     */
    private Program tempProgram;

    private Button backButton, dismissButton;

    private ImageButton playButton;
    private CustomMediaController seekController;
    private TextView startTimeView, dragTimeView;
    /**
     * isDragging pauses the progress loop while the bar is touched; isPlaying mirrors the
     * play/pause icon; wasPaused tells onResume to resume or rebuild the player.
     */
    private boolean isDragging = false;
    private boolean isPlaying = true;
    private boolean wasPaused = false;
    /**
     * nowTime is the wall-clock time in ms last read for the time labels; timeShiftOffset is the
     * dragged offset in ms counted forward from the six-hours-ago point, where null or 0 means
     * none.
     */
    private Long nowTime, timeShiftOffset;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Yields a 14-digit number that updateCurrentEpg compares numerically with EPG end times.
     */
    private SimpleDateFormat fullFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Maps a channelId to that channel's EPG entries for today, filled by loadEpg.
     */
    private HashMap<String, ArrayList<ProgramEpg>> epgMap;
    private ArrayList<ProgramEpg> epgList;

    /**
     * Once a user drag sets this, the bar follows the player's position instead of staying at
     * 1000; nothing in this class sets it back to false.
     */
    private boolean isSeeking = false;
    /**
     * False from onPause until onResume; gates heartbeat sends, socket reconnects and the
     * stop-on-miss handling.
     */
    private boolean isActive = true;

    /**
     * Raised once by each successful channel and EPG response, so 2 means both lists are ready;
     * onError callbacks leave it unchanged, which keeps taps and the EPG poll waiting.
     */
    private int loadCount = 0;

    /**
     * onPause cancels these timers and sets them to null, and the start methods create new ones,
     * because a cancelled Timer cannot schedule again.
     */
    private Timer heartbeatTimer = new Timer(), epgTimer, refreshTimer = new Timer();
    private TimerTask heartbeatTask, epgTask, refreshTask;
    /**
     * Assigned only inside the user-check callback, so it is null until that request completes.
     */
    private Handler messageHandler;

    private WifiBroadcastReceiver wifiReceiver;

    private ShareManager shareManager;

    private SocketClient socketClient;

    //心跳包相关变量
    private int missCount, heartbeatMissCount;
    /**
     * Fraction 0.0–1.0 of the last dragged position, used to work out how many seconds back to
     * play.
     */
    private float seekRatio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = LayoutInflater.from(this).inflate(R.layout.layout_videoplayer, null);
        // Hides the navigation bar before the layout is shown.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(rootView);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On API levels above 19 the status bar is made translucent and the root view goes
        // fullscreen.
        if (Build.VERSION.SDK_INT > 19) {
            StatusBarCompat.translucentStatusBar(this);
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // Playback only starts for a bound, online box; otherwise the dialog at the else branch
        // appears, and dismissing it sends the user to MainActivity through onDismiss.
        if (GlobalDef.curStbInfo.getStbBinded() && GlobalDef.curStbInfo.getStbOnline()) {

            Log.e("add-res-request4server", GlobalDef.UrlUserChecking + "&ICNo=" + GlobalDef.curStbInfo.getStbICCard() + "&PhoneId=" + GlobalDef.phoneIMEI);
            // The error callback runs the same setup as an authorized response, so a failed check
            // request still allows playback.
            SOLLETORHttpRequest.get(GlobalDef.UrlUserChecking + "&ICNo=" + GlobalDef.curStbInfo.getStbICCard() + "&PhoneId=" + GlobalDef.phoneIMEI, new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {

                    initData();
                    initViews();

                    if (GlobalDef.curProgram != null) {
                        programUrl = GlobalDef.curProgram.getProgramUrl();
                        programId = GlobalDef.curProgram.getProgramID();
                        timeShiftUrl = GlobalDef.curProgram.getTimeShiftUrl();
                    }
                    startPlayer(programUrl);

                    // Main-thread handler for heartbeat sends, the popup request posted by the EPG
                    // poll, and message 321, which the heartbeat code posts after more than two
                    // misses.
                    messageHandler = new Handler(getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case GlobalDef.MESSAGE_HEARTBEAT:
                                    if (isActive) {
                                        SOLLETORHttpRequest.sendSocketMessage(getApplicationContext(), socketClient, GlobalDef.SOCKETDATA_TYPE_HEARTBEAT, null);
                                    }
                                    break;
                                case GlobalDef.MESSAGE_REQUESTEND:
                                    showPopupWindow();
                                    break;
                                // Stops playback, cancels the heartbeat timer, marks the box
                                // offline and shows a dialog whose dismissal opens MainActivity;
                                // it is ignored while the activity is paused.
                                case 321:
                                    if (isActive) {
                                        playerView.stopPlay();
                                        heartbeatTimer.cancel();
                                        WarnDialog.show(TimeShiftActivity.this, "default", false, TimeShiftActivity.this).show();
                                        GlobalDef.curStbInfo.setStbOnline(false);
                                    }
                                default:
                                    break;
                            }
                        }

                    };
                }

                @Override
                public void onResponse(String response, int id) {
                    Log.e("add-res-request4server", response);

                    JsonElement data;
                    try {
                        // data.Auth is read only when the body contains "Auth"; a body without it,
                        // or one that fails to parse, counts as "1", so only an explicit non-1
                        // value blocks playback.
                        if (response.contains("Auth")) {
                            data = new JsonParser().parse(response).getAsJsonObject().get("data").getAsJsonObject().get("Auth");
                        } else {
                            data = new JsonParser().parse("1");
                        }
                    }catch (Exception e){
                        data = new JsonParser().parse("1");
                    }

                    // Compares JsonElement.toString(): a numeric 1 prints as 1 and passes, while a
                    // JSON string "1" prints with quotes and does not.
                    if (data.toString().equals("1")) {
                        initData();
                        initViews();

                        if (GlobalDef.curProgram != null) {
                            programUrl = GlobalDef.curProgram.getProgramUrl();
                            programId = GlobalDef.curProgram.getProgramID();
                            timeShiftUrl = GlobalDef.curProgram.getTimeShiftUrl();
                        }
                        startPlayer(programUrl);

                        messageHandler = new Handler(getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case GlobalDef.MESSAGE_HEARTBEAT:
                                        if (isActive) {
                                            SOLLETORHttpRequest.sendSocketMessage(getApplicationContext(), socketClient, GlobalDef.SOCKETDATA_TYPE_HEARTBEAT, null);
                                        }
                                        break;
                                    case GlobalDef.MESSAGE_REQUESTEND:
                                        showPopupWindow();
                                        break;
                                    case 321:
                                        if (isActive) {
                                            playerView.stopPlay();
                                            heartbeatTimer.cancel();
                                            WarnDialog.show(TimeShiftActivity.this, "default", false, TimeShiftActivity.this).show();
                                            GlobalDef.curStbInfo.setStbOnline(false);
                                        }
                                    default:
                                        break;
                                }
                            }

                        };
                    } else {
                        // Shown with a null listener, so dismissing this dialog does not route to
                        // MainActivity.
                        WarnDialog.show(TimeShiftActivity.this, "\u5df2\u8fbe\u5230\u89c2\u770b\u4eba\u6570\u4e0a\u9650", true, null).show();
                    }

                }
            });
        } else {
            WarnDialog.show(this, "default", false, this).show();
        }


    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Must exist before loadEpg runs, because the EPG callback writes into it.
        epgMap = new HashMap<>();

        shareManager = new ShareManager(this);

        // Both requests are asynchronous; each success callback raises loadCount, and the order in
        // which they finish does not matter.
        loadChannels();
        loadEpg();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // A tap on the video does nothing until both lists have loaded; the first tap builds the
        // popup, and later taps refresh EPG names and show the same popup again.
        videoLayout = (RelativeLayout) findViewById(R.id.rl_videoplayer);
        popupAdapter = new TimeShiftPopupWindowAdapter(this, programs, GlobalDef.TYPE_TIMESHIFT);
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (loadCount == 2) {
                    if (popupWindow == null) {
                        updateCurrentEpg();
                        showPopupWindow();
                    } else {
                        updateCurrentEpg();
                        popupAdapter.notifyDataSetChanged();
                        // A freshly inflated layout serves only as the parent argument for
                        // showAtLocation.
                        View view = getLayoutInflater().inflate(R.layout.activity_timeshift, null);
                        popupWindow.showAtLocation(view, Gravity.LEFT, 0, 0);
                        if (Build.VERSION.SDK_INT > 19) {
                            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                    }
                }
            }
        });

    }

    /**
     * 开始播放指定url的播放源
     *
     * @param url 播放源url
     */
    private void startPlayer(String url) {
        // Creates a new MediaPlayerView on the same root view every call; touch is turned off so
        // that playback is controlled only through the popup.
        playerView = new MediaPlayerView(this, rootView);
        playerView.hideAllUI();

        // Full-screen-only mode is used on API 19 and below, or on devices whose Build.BRAND
        // contains the checked brand string.
        if ((Build.VERSION.SDK_INT > 19 && Build.BRAND.contains("samsung")) || Build.VERSION.SDK_INT <= 19) {
            playerView.setOnlyFullScreen(true);
        }
        playerView.forbidTouch(true);
        playerView.setPlaySource(url);

        // A null url happens when no current program was known in onCreate; loadChannels sets the
        // source and starts playback once its channel list arrives.
        if (url != null) {
            playerView.startPlay();
        }


        // The previous receiver is unregistered first, so only one is registered at a time and it
        // always refers to the newest player.
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        wifiReceiver = new WifiBroadcastReceiver(playerView);
        IntentFilter intentFilter = new IntentFilter();
        // Maximum priority with only the Wi-Fi state action, so the receiver hears Wi-Fi on/off
        // changes for the player.
        intentFilter.setPriority(Integer.MAX_VALUE);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, intentFilter);
    }

    /**
     * 弹窗控件点击事件
     *
     * @param v 对应的点击View
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onClick(View v) {
        // Dispatches popup button clicks by view id; the back button also finishes the activity.
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_popup_back:
                    popupWindow.dismiss();
                    finish();
                    break;
                case R.id.ib_popup_play:
                    // Toggles between pause and play, swaps the icon, and hides the buffering
                    // indicator when resuming.
                    if (isPlaying) {
                        playerView.pausePlay();
                        playButton.setBackgroundResource(R.drawable.play);
                        isPlaying = false;
                    } else {
                        playerView.startPlay();
                        playButton.setBackgroundResource(R.drawable.pause);
                        playerView.hideBuffering();
                        isPlaying = true;
                    }
                    break;
                case R.id.btn_popup_dismiss:
                    popupWindow.dismiss();
                    // Restores fullscreen after the popup closes, matching the visible flag set
                    // when it was shown.
                    if (Build.VERSION.SDK_INT > 19) {
                        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Message 1 drives the progress loop; message 5 restarts playback, and message 3 does nothing.
     */
    private Handler playbackHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    playerView.startPlay();
                    break;
                case 3:

                    break;
                case 1:
                    long pos = updateProgress();
                    // Reschedules on the next whole second of player position: pos 12345 ms gives
                    // a delay of 1000 − 345 = 655 ms. The loop stops while dragging, and
                    // onStopTrackingTouch restarts it.
                    if (!isDragging) {
                        msg = obtainMessage(1);
                        sendMessageDelayed(msg,
                                1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    /**
     * 用于处理更新进度条的内容
     */
    private long updateProgress() {
        // Returns 0 while the bar is held, so the drag position is not overwritten.
        if (isDragging) {
            return 0;
        }
        long position = playerView.getCurrentPosition();
        long duration = playerView.getDuration();

        nowTime = System.currentTimeMillis();

        if (seekController != null) {
            if (duration > 0) {
                //设置进度条进度
                long pos = 1000 * position / duration;
                // Until the first user drag the bar stays at 1000, the live end.
                if (isSeeking) {
                    seekController.setProgress((int) pos);
                } else {
                    seekController.setProgress(1000);
                }

            }
        }

        // The popup views are looked up before showPopupWindow sends the first message 1, so they
        // exist here. The start label is now minus six hours: at 14:00:00 it shows 08:00:00.
        startTimeView.setText(timeFormat.format(nowTime - (long) 6 * 3600 * 1000));
        dragTimeView.setText(timeFormat.format(nowTime));
        // With a recorded offset, the drag label becomes start plus offset: at 14:00:00 with a 3 h
        // offset it shows 11:00:00.
        if (dragTimeView != null && timeShiftOffset != null && timeShiftOffset != 0) {
            dragTimeView.setText(timeFormat.format(nowTime - (long) 6 * 3600 * 1000 + timeShiftOffset));
        }

        return position;
    }

    /**
     * 显示时移弹窗
     */
    protected void showPopupWindow() {
        // Builds the popup only once; when it already exists this method does nothing, and the tap
        // handler re-shows it instead.
        if (popupWindow == null) {
            View popupView = getLayoutInflater().inflate(R.layout.layout_popupwindow_timeshift, null);
            if (Build.BRAND.contains("samsung")) {
                popupView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setFocusable(true);
            popupWindow.setTouchable(true);
            popupWindow.setAnimationStyle(R.style.AnimationLeftFade);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // Returning false lets touches reach the list, buttons and seek bar.
            popupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            backButton = (Button) popupView.findViewById(R.id.btn_popup_back);
            playButton = (ImageButton) popupView.findViewById(R.id.ib_popup_play);
            // Syncs the icon with isPlaying, which may have changed before the popup existed.
            updatePlayButton(playButton);
            dismissButton = (Button) popupView.findViewById(R.id.btn_popup_dismiss);
            popupListView = (ListView) popupView.findViewById(R.id.lv_popup_timeshift);
            seekController = (CustomMediaController) popupView.findViewById(R.id.sb_popup_controller);
            startTimeView = (TextView) popupView.findViewById(R.id.tv_controller_starttime);
            dragTimeView = (TextView) popupView.findViewById(R.id.tv_popup_dragtime);

            // Starts the once-per-second progress loop in playbackHandler.
            playbackHandler.sendEmptyMessage(1);

            popupListView.setAdapter(popupAdapter);
            // The bar works in thousandths of the six-hour window and opens at the live end.
            seekController.setMax(1000);
            seekController.setProgress(1000);

            // programId is the list index assigned in loadChannels, so it maps straight to a row
            // once quotes are stripped.
            popupListView.setSelection(Integer.parseInt(programId.replaceAll("\"", "")));

            popupWindow.showAtLocation(getLayoutInflater().inflate(R.layout.activity_timeshift, null), Gravity.LEFT, 0, 0);

            seekController.setOnSeekBarChangeListener(seekBarListener);

            // Switching channel: destroys the current player, clears the offset, moves the
            // selected flag to the tapped row, makes it the global current program and starts its
            // live URL.
            popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    playerView.onDestroy();
                    timeShiftOffset = 0l;

                    // The channel-specific request's callbacks are empty, so its response has no
                    // effect here.
                    SOLLETORHttpRequest.get(GlobalDef.UrlTimeShiftList + "&channelId=" + programs.get(position).getChannelId(), new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }

                        @Override
                        public void onResponse(String response, int id) {

                        }
                    });

                    for (int i = 0; i < programs.size(); i++) {
                        programs.get(i).setSelected(false);
                    }
                    programs.get(position).setSelected(true);
                    popupAdapter.notifyDataSetChanged();

                    GlobalDef.curProgram = programs.get(position);

                    programUrl = programs.get(position).getProgramUrl();
                    timeShiftUrl= programs.get(position).getTimeShiftUrl();

                    startPlayer(programs.get(position).getProgramUrl());

                    //进度条回到最右端（直播位置）
                    seekController.setProgress(1000);
                    // Places the drag label at the bar's right end, using the same 255 dp offset
                    // as onProgressChanged.
                    dragTimeView.setX((float) (seekController.getWidth() + DensityUtils.dp2px(getApplicationContext(), 255)));
                    dragTimeView.setText(timeFormat.format(nowTime));

                }
            });
        }
    }

    /**
     * 更新播放暂停按钮
     *
     * @param playButton 播放按钮
     */
    private void updatePlayButton(ImageButton playButton) {
        // A null button, before the popup exists, is skipped.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setBackgroundResource(R.drawable.pause);
            } else {
                playButton.setBackgroundResource(R.drawable.play);
            }
        }
    }

    /**
     * 获取频道信息
     */
    private void loadChannels() {
        // A new list is created before the request, so the adapter built later in initViews holds
        // the list this callback fills.
        programs = new ArrayList<>();

        Log.e("time-consuming", "programRequestStart--" + timeFormat.format(System.currentTimeMillis()));

        SOLLETORHttpRequest.get(GlobalDef.UrlTimeShiftList, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                Log.e("time-consuming", "programRequestEnd--" + timeFormat.format(System.currentTimeMillis()));

                // Each channel field is read with toString() and its quotes stripped; programID is
                // the loop index, so it equals the row position.
                JsonObject root = new JsonParser().parse(response).getAsJsonObject();
                try {
                    for (int i = 0; i < root.getAsJsonArray("channels").size(); i++) {
                        tempProgram = new Program();
                        tempProgram.setChannelId(root.getAsJsonArray("channels").get(i).getAsJsonObject().get("channelId").toString().replace("\"", ""));
                        tempProgram.setProgramID(i + "");
                        tempProgram.setChannelNumber(root.getAsJsonArray("channels").get(i).getAsJsonObject().get("channelNumber").toString().replace("\"", ""));
                        tempProgram.setProgramName(root.getAsJsonArray("channels").get(i).getAsJsonObject().get("channelName").toString().replaceAll("\"", ""));
                        tempProgram.setProgramUrl(root.getAsJsonArray("channels").get(i).getAsJsonObject().get("channelUrl").toString().replaceAll("\"", ""));
                        tempProgram.setTimeShiftUrl(root.getAsJsonArray("channels").get(i).getAsJsonObject().get("timeShiftUrl").toString().replaceAll("\"", ""));

                        // The selected flag goes to the channel whose index matches the current
                        // program's ID.
                        if (GlobalDef.curProgram != null && tempProgram.getProgramID().equals(GlobalDef.curProgram.getProgramID())) {
                            tempProgram.setSelected(true);
                        } else {
                            tempProgram.setSelected(false);
                        }

                        //默认进入1号频道
                        if (tempProgram.getChannelNumber().equals("1") && GlobalDef.curProgram == null) {
                            programUrl = tempProgram.getProgramUrl();
                            timeShiftUrl = tempProgram.getTimeShiftUrl();
                            programId = tempProgram.getProgramID();
                            tempProgram.setSelected(true);
                            GlobalDef.curProgram = tempProgram;
                        }

                        programs.add(tempProgram);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Starts playback with programUrl, which came either from the current program in
                // onCreate or from the default channel chosen above.
                playerView.setPlaySource(programUrl);
                playerView.startPlay();
                // Counted only on a successful response; onError leaves loadCount below 2.
                loadCount++;
            }
        });

    }

    /**
     * 获取当天EPG节目单信息
     */
    private void loadEpg() {
        // Requests a window from today's date to tomorrow's, both in yyyyMMdd form.
        String startTime = dateFormat.format(System.currentTimeMillis());
        String endTime = dateFormat.format(System.currentTimeMillis() + (long) 3600 * 24 * 1000);

        Log.e("time-consuming", "epgRequestStart--" + timeFormat.format(System.currentTimeMillis()));

        SOLLETORHttpRequest.get(GlobalDef.UrlPhoneProgramEpg + "&startDate=" + startTime + "&endDate=" + endTime, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {

                Log.e("time-consuming", "epgRequestEnd--" + timeFormat.format(System.currentTimeMillis()));
                try {
                    // The response is an array of channel objects whose "programs" object is keyed
                    // by date; only today's key is read.
                    JSONArray root = new JSONArray(response);

                    for (int i = 0; i < root.length(); i++) {

                        String channelId = new JsonParser().parse(root.get(i).toString()).getAsJsonObject().get("channelId").toString().replace("\"", "");
                        JsonArray epgArray = new JsonParser().parse(root.get(i).toString()).getAsJsonObject().get("programs").getAsJsonObject().getAsJsonArray(startTime);
                        epgList = new ArrayList<>();

                        // A channel with no entry for today yields a null array and is skipped.
                        for (int j = 0; epgArray != null && j < epgArray.size(); j++) {
                            ProgramEpg epg = new ProgramEpg();

                            epg.setCurrEpgName(epgArray.get(j).getAsJsonObject().get("programName").toString().replace("\"", ""));
                            epg.setStartTime(epgArray.get(j).getAsJsonObject().get("startDateTime").toString().replace("\"", ""));
                            epg.setEndTime(epgArray.get(j).getAsJsonObject().get("endDateTime").toString().replace("\"", ""));
                            epgList.add(epg);
                            // The put happens inside the inner loop, so channels with no entries
                            // for today get no map key.
                            epgMap.put(channelId, epgList);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Counted even when the array fails to parse, so the popup can still open without
                // EPG data.
                loadCount++;

            }
        });

    }

    /**
     * 刷新epg节目信息
     */
    private void updateCurrentEpg() {
        // Current time as a yyyyMMddHHmmss number, which compares numerically with the EPG end
        // times.
        long currTime = Long.parseLong(fullFormat.format(System.currentTimeMillis()));
        try {
            if (epgMap != null && programs != null && epgMap.size() > 0 && programs.size() > 0) {
                for (int i = 0; i < programs.size(); i++) {
                    if (epgMap.get(programs.get(i).getChannelId()) == null) {
                        continue;
                    }
                    // Every finished entry copies the next entry's name, or its own if it is last,
                    // and later entries overwrite earlier ones. With entries ending 09:00, 10:00
                    // and 11:00, at 10:30 the result is the third entry, the one airing. If none
                    // has ended, the name is left as it was.
                    for (int j = 0; j < epgMap.get(programs.get(i).getChannelId()).size(); j++) {

                        if (currTime >= Long.parseLong(epgMap.get(programs.get(i).getChannelId()).get(j).getEndTime())) {
                            if ((j + 1) < epgMap.get(programs.get(i).getChannelId()).size()) {
                                programs.get(i).setCurrEpgName(epgMap.get(programs.get(i).getChannelId()).get(j + 1).getCurrEpgName());
                            } else {
                                programs.get(i).setCurrEpgName(epgMap.get(programs.get(i).getChannelId()).get(j).getCurrEpgName());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TimeShiftActivity", e.toString());
        }
    }


    /**
     * 进度条拖动监听
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Ignores changes made by setProgress in code.
            if (!fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            nowTime = System.currentTimeMillis();
            isSeeking = true;
            long seekOffset = seekController.getProgress();
            long newPosition = seekOffset;

            // Label x = bar width × progress/1000 + 255 dp, so the label follows the thumb.
            float currentX = (float) (seekBar.getWidth() * seekOffset / 1000.0 + DensityUtils.dp2px(getApplicationContext(), 255));
            startTimeView.setText(timeFormat.format(nowTime - (long) 6 * 3600 * 1000));

            // Maps progress onto six hours in ms: 500 gives 500 × 21,600,000 / 1000 = 10,800,000
            // ms (3 h).
            seekOffset = seekOffset * 6 * 3600 * 1000 / 1000;
            String newTime = timeFormat.format(nowTime - (long) 6 * 3600 * 1000 + seekOffset);
            timeShiftOffset = seekOffset;

            // Saved for onStopTrackingTouch, which builds the time-shift request from it.
            seekRatio = (float) newPosition / 1000;

            dragTimeView.setText(newTime);
            dragTimeView.setVisibility(View.VISIBLE);
            dragTimeView.setX(currentX);

        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Stops the progress loop so that updateProgress does not move the bar during the
            // drag.
            isDragging = true;
            playbackHandler.removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Below 1000 the player restarts on the time-shift URL with the seconds back: progress
            // 750 gives (1 − 0.75) × 21600 = 5400 s. At 1000 it restarts on the current channel's
            // live URL.
            if (bar.getProgress() < 1000) {
                playerView.stopPlay();
                startPlayer(timeShiftUrl + "&timeshift=" + (long) ((1.0 - seekRatio) * (6 * 3600)));
                Log.e("timeShift", timeShiftUrl + "&timeshift=" + (long) ((1.0 - seekRatio) * (6 * 3600)));
            } else {
                playerView.stopPlay();
                startPlayer(GlobalDef.curProgram.getProgramUrl().replace("\"",""));
            }
            // Clears pending ticks before the single delayed restart, so only one loop runs.
            playbackHandler.removeMessages(1);
            isDragging = false;
            playbackHandler.sendEmptyMessageDelayed(1, 1000);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
        MobclickAgent.onEvent(this, "live");

        // Playback is assumed to resume, so the icon shows pause.
        isActive = true;
        isPlaying = true;

        // The heartbeat socket is started only when the box has an IP address and is online.
        if (GlobalDef.curStbInfo.getSTBIp() != null && GlobalDef.curStbInfo.getStbOnline()) {
            startHeartbeat();
        }

        // A paused player resumes; if none exists after a pause, a new one is built from
        // programUrl.
        if (playerView != null && wasPaused) {
            playerView.startPlay();
            playerView.hideBuffering();
        } else if (playerView == null && wasPaused) {
            startPlayer(programUrl);
        }

        // Polls every 2 s after a 2 s delay until both lists have loaded, then refreshes EPG
        // names, asks messageHandler to open the popup, and cancels itself.
        epgTimer = new Timer();
        epgTask = new TimerTask() {
            @Override
            public void run() {
                Log.e("endc", loadCount + "");
                if (loadCount == 2) {
                    updateCurrentEpg();

                    Message msg = new Message();
                    msg.what = GlobalDef.MESSAGE_REQUESTEND;
                    msg.setTarget(messageHandler);
                    msg.sendToTarget();

                    epgTimer.cancel();
                }
            }
        };
        epgTimer.schedule(epgTask, 2000, 2000);

        // Schedules the periodic user-check request.
        startRefreshTask();

    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);

        // isActive is cleared before the socket disconnects, so onDisconnected does not reconnect.
        isActive = false;
        if (playerView != null) {
            playerView.pausePlay();
            wasPaused = true;
        }
        if (socketClient != null) {
            socketClient.disconnect();
        }

        // Each timer is cancelled and set to null; the start methods create new ones on the next
        // onResume.
        if (heartbeatTimer != null && heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
            heartbeatTimer.cancel();
            heartbeatTimer.purge();
            heartbeatTimer = null;
        }

        if (epgTimer != null && epgTask != null) {
            epgTask.cancel();
            epgTask = null;
            epgTimer.cancel();
            epgTimer.purge();
            epgTimer = null;
        }

        if (refreshTimer != null && refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending progress ticks so that none arrive after the player is destroyed.
        playbackHandler.removeMessages(1);
        if (playerView != null) {
            playerView.onDestroy();
        }
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reached when a WarnDialog created with this listener closes; it opens MainActivity with
        // the autoBind extra.
        Intent intent = new Intent();
        intent.putExtra("bind", "autoBind");
        intent.setClass(TimeShiftActivity.this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * 启动心跳
     */
    private void startHeartbeat() {
        // Socket client to the box's IP on RemoterPort with a 30 s connection timeout and UTF-8
        // text.
        SocketClientAddress address = new SocketClientAddress(GlobalDef.curStbInfo.getSTBIp(), GlobalDef.RemoterPort);
        socketClient = new SocketClient(address);
        socketClient.setCharsetName("UTF-8");
        socketClient.getAddress().setConnectionTimeout(30 * 1000);
        socketClient.getHeartBeatHelper().setRemoteNoReplyAliveTimeout(-1L);

        socketClient.registerSocketClientDelegate(new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
            }

            @Override
            public void onDisconnected(SocketClient client) {
                Log.e("\u65ad\u4e86", "\u83ab\u540d\u5176\u5999\u65ad\u4e86");
                // Reconnects only while the activity is in the foreground.
                if (isActive) {
                    socketClient.connect();
                }
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                Log.e("add-res", "\u65f6\u79fb\u5fc3\u8df3\uff1a" + responsePacket.getMessage());

                if (isActive) {
                    try {
                        JSONObject root = new JSONObject(responsePacket.getMessage());
                        // An errorCode of "0" clears both miss counters; any other code raises
                        // missCount, and a third such reply posts message 321.
                        if (root.get("errorCode").toString().equals("0")) {
                            missCount = 0;
                            heartbeatMissCount = 0;
                            Log.e("add-res-misscount", "\u5931\u53bb\u8fde\u63a5-\u56de\u8c03\u540e\uff1a" + heartbeatMissCount);
                        } else {
                            missCount++;
                        }
                        if (missCount > 2) {
                            // Handled on the main thread, where playback is stopped and the dialog
                            // is shown.
                            Message msg = messageHandler.obtainMessage();
                            msg.what = 321;
                            messageHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e("misscount", missCount + "");
                }
            }

        });

        if (GlobalDef.curStbInfo.getSTBIp() != null) {
            socketClient.connect();

            heartbeatTask = new TimerTask() {
                @Override
                public void run() {
                    // Each send raises heartbeatMissCount, and only an errorCode-0 reply resets
                    // it, so a third unanswered send posts message 321.
                    if (isActive) {
                        Log.e("add-res-misscount", "\u5931\u53bb\u8fde\u63a5-\u5fc3\u8df3\u524d\uff1a" + heartbeatMissCount);
                        SOLLETORHttpRequest.sendSocketMessage(getApplicationContext(), socketClient, GlobalDef.SOCKETDATA_TYPE_HEARTBEAT, null);
                        heartbeatMissCount++;
                        if (heartbeatMissCount > 2) {
                            Message msg = messageHandler.obtainMessage();
                            msg.what = 321;
                            messageHandler.sendMessage(msg);
                        }
                        Log.e("add-res-misscount", "\u5931\u53bb\u8fde\u63a5-\u5fc3\u8df3\u540e\uff1a" + heartbeatMissCount);
                    }
                }
            };
            // Needed after onPause has cancelled the timer and set it to null.
            if (heartbeatTimer == null) {
                heartbeatTimer = new Timer();
            }
            // First run and period are both 24 × 3600 × 1000 ms, one day.
            heartbeatTimer.schedule(heartbeatTask, 24 * 3600 * 1000, 24 * 3600 * 1000);
        }
    }

    /**
     * 定时请求直播鉴权接口
     */
    private void startRefreshTask() {
        // Re-sends the user-check request every 10 minutes after a 10-minute delay, on the Timer
        // thread; both callbacks are empty, so the result is not acted on.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                SOLLETORHttpRequest.get(GlobalDef.UrlUserChecking + "&ICNo=" + GlobalDef.curStbInfo.getStbICCard() + "&PhoneId=" + GlobalDef.phoneIMEI, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {

                    }
                });
            }
        };
        // Recreated when onPause has cancelled it and set it to null.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }
        refreshTimer.schedule(refreshTask, 10 * 60 * 1000, 10 * 60 * 1000);
    }

}
