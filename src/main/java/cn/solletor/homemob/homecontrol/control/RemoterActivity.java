/*
 * Remote-control screen that turns button presses, long presses, a numeric keypad, a channel list
 * and recognised speech into Android KeyEvent codes. Each code goes to sendKey, which optionally
 * vibrates and hands it to SOLLETORHttpRequest.sendSocketMessage with the shared socketClient.
 * onCreate opens that socket only when GlobalDef.curStbInfo has a non-empty IP and is online and
 * bound; it reconnects after each disconnect while the screen is alive, and the screen finishes
 * when a reply carries errorCode 2. Held direction, channel and volume buttons start a
 * RepeatKeyThread that posts codes to KeyHandler, whose handleMessage calls sendKey on the main
 * thread. When the box is online, initData loads the programme guide over HTTP into programs and
 * epgsByChannel, which the channel popup and voice search use to dial a channel number digit by
 * digit.
 */
package cn.solletor.homemob.homecontrol.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.BaseActivity;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.app.InjectView;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.model.Program;
import cn.solletor.homemob.homecontrol.model.ProgramEpg;
import cn.solletor.homemob.homecontrol.player.TimeShiftPopupWindowAdapter;
import cn.solletor.homemob.homecontrol.socketclient.SocketClient;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientAddress;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientDelegate;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketResponsePacket;
import cn.solletor.homemob.homecontrol.utils.DialogUtil;
import cn.solletor.homemob.homecontrol.utils.ShareManager;
import cn.solletor.homemob.homecontrol.utils.VibratorUtil;
import cn.solletor.homemob.homecontrol.widget.RecordButton;
import cn.solletor.homemob.homecontrol.widget.WarnDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qiu.niorgai.StatusBarCompat;

public class RemoterActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(click = "onClick")
    public ImageButton channelAddButton;
    @InjectView(click = "onClick")
    public ImageButton volumeAddButton;
    @InjectView(click = "onClick")
    public ImageButton channelReduceButton;
    @InjectView(click = "onClick")
    public ImageButton volumeReduceButton;
    @InjectView(click = "onClick")
    public RecordButton voiceButton;
    @InjectView
    public FrameLayout frameLayout;
    @InjectView(click = "onClick")
    public TextView vibrateToggle;
    @InjectView(click = "onClick")
    public TextView channelButton;
    @InjectView
    public ImageButton leftButton;
    @InjectView
    public ImageButton rightButton;
    @InjectView
    public ImageButton upButton;
    @InjectView
    public ImageButton downButton;
    @InjectView
    public ImageButton okButton;

    /**
     * Keypad digit buttons are looked up again each time the typebtn case builds a new keyboard
     * dialog, so they stay null until the keypad has been opened once.
     */
    public ImageButton number0Button;
    public ImageButton number1Button;
    public ImageButton number2Button;
    public ImageButton number3Button;
    public ImageButton number4Button;
    public ImageButton number5Button;
    public ImageButton number6Button;
    public ImageButton number7Button;
    public ImageButton number8Button;
    public ImageButton number9Button;

    /**
     * Created in onCreate on the main thread. RepeatKeyThread posts key codes to it as message
     * what values, and handleMessage turns them back into sendKey calls on that thread.
     */
    public KeyHandler handler;
    public DirectionTouchListener touchListener;
    /**
     * Set on every ACTION_DOWN of a repeatable button. Each running thread compares it with itself
     * to tell whether a newer press has replaced it.
     */
    volatile RepeatKeyThread repeatThread;
    /**
     * One flag shared by every repeat thread and read from those threads; only the latest thread
     * repeats. Only UP (or cancel), or a message with what 23, sets it false.
     */
    public volatile boolean repeating = false;
    /**
     * Stays null when the box has no IP or is offline or unbound. sendKey still passes it to
     * sendSocketMessage in that case.
     */
    public SocketClient socketClient;
    public SocketClientAddress socketAddress;
    private String stbIp = "";
    /**
     * Toggled by the isbtn case and only controls whether voiceButton is shown.
     */
    private boolean voicePanelVisible = false;
    /**
     * Defaults to false. It is stored as the strings "true" and "false" under "isVibrate", which
     * are the only values initData turns back into a flag.
     */
    private boolean vibrateEnabled = false;
    HashMap<String, String> epgParams = new HashMap<>();
    public List<HashMap<String, String>> epgRecords = new ArrayList<>();
    ImageView dirTipView;
    private ShareManager shareManager;
    private PopupWindow channelPopup;
    /**
     * Channel list, one Program per element of the guide response and in response order. It is
     * shared by the popup adapter, the voice search and updateCurrentEpgs. It stays empty until
     * the HTTP reply has been parsed, which the channelbtn case checks before showing the list.
     */
    private ArrayList<Program> programs;
    private TimeShiftPopupWindowAdapter programAdapter;
    public ListView epgListView;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Gives the yyyyMMdd string that is both a date parameter in the guide URL and the key of the
     * day's array inside each channel's programs object.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Gives 14 digits such as yyyyMMddHHmmss, so the current time can be compared with guide end
     * times as plain Long numbers in updateCurrentEpgs.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Maps a channel name to that day's programme entries in response order. A channel whose day
     * array is missing or empty gets no key, and a repeated name keeps the list of its last
     * occurrence.
     */
    private HashMap<String, ArrayList<ProgramEpg>> epgsByChannel;
    /**
     * Rebuilt for every channel while parsing, so afterwards it holds the list of the last channel
     * in the response.
     */
    private ArrayList<ProgramEpg> currentEpgs;
    /**
     * True while the channel popup is on screen. It is set after showChannelList returns and
     * cleared by the popup's dismiss listener, and showChannelList shows the popup only while it
     * is false.
     */
    private boolean channelListShowing = false;
    private DialogUtil dialogUtil;
    Dialog keyboardDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_layout1);
        // Tints the status bar with the remote's background colour only on API levels above 19.
        if (Build.VERSION.SDK_INT > 19) {
            int color = getResources().getColor(R.color.RemoterBackground);
            StatusBarCompat.setStatusBarColor(RemoterActivity.this, color, 112);
        }
        Window decorWindow = getWindow();
        WindowManager.LayoutParams attributes = decorWindow.getAttributes();
        // Hides the navigation bar in immersive mode for the activity window. The keypad dialog
        // and channel popup reapply similar flags when the system bars come back.
        attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorWindow.setAttributes(attributes);
        shareManager = new ShareManager(this);
        // When there is no current box info, stbIp stays "", so the connection test below stops at
        // the empty-string check and never reads the null object.
        if (GlobalDef.curStbInfo != null) {
            stbIp = GlobalDef.curStbInfo.getSTBIp();
        }

        handler = new KeyHandler();
        touchListener = new DirectionTouchListener();
        // All four conditions must hold before a socket is created: a non-null, non-empty IP, and
        // a box that is both online and bound. Otherwise the warning dialog is shown and
        // socketClient stays null.
        if (stbIp != null && !stbIp.equals("") && GlobalDef.curStbInfo.getStbOnline() && GlobalDef.curStbInfo.getStbBinded()) {
            socketAddress = new SocketClientAddress(
                    stbIp, GlobalDef.RemoterPort);
            socketClient = new SocketClient(socketAddress);
            // Allows 30 000 ms for the connection attempt.
            socketClient.getAddress().setConnectionTimeout(30000);
            socketClient.setCharsetName("UTF-8");
            socketClient.getHeartBeatHelper().setHeartBeatInterval(30000L);
            socketClient.getHeartBeatHelper()
                    .setRemoteNoReplyAliveTimeout(60000L);
            // These two calls replace the 30 s interval and 60 s timeout set just above, so the
            // values left in the heartbeat helper are -1.
            socketClient.getHeartBeatHelper().setHeartBeatInterval(-1L);
            socketClient.getHeartBeatHelper()
                    .setRemoteNoReplyAliveTimeout(-1L);
            socketClient.getSocketPacketHelper().setSegmentLength(4096);
            socketClient
                    .registerSocketClientDelegate(new SocketClientDelegate() {
                        @Override
                        public void onConnected(SocketClient client) {
                            Log.e("adasdaas", "连接成功");
                        }

                        @Override
                        public void onDisconnected(SocketClient client) {
                            Log.e("adasdaas", "断开连接回调");
                            // Reconnects on every disconnect, with no delay and no limit on
                            // attempts, until the screen is destroyed.
                            if (!isDestroyed()) {
                                socketClient.connect();// 断开链接 重连
                            }
                        }

                        @Override
                        public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                            responsePacket.getData();
                            String message = responsePacket.getMessage();
                            Log.e("add-res", "遥控器Socket回调" + message);
                            JSONObject obj = null;
                            try {
                                // The reply must be a JSON object with integer "errorCode" and
                                // "editable" fields. If either is missing, a JSONException skips
                                // straight to the catch, so even an errorCode of 2 is then
                                // ignored.
                                obj = new JSONObject(message);
                                int code = obj.getInt("errorCode");
                                obj.getInt("editable");
                                // errorCode 2 unbinds this phone: the shared box info is blanked,
                                // both stored preference objects are replaced with null, a toast
                                // is shown and the screen finishes.
                                if (code == 2) {
                                    GlobalDef.curStbInfo.setSTBIp("");
                                    GlobalDef.curStbInfo.setStbOnline(false);
                                    GlobalDef.curStbInfo.setStbBinded(false);
                                    GlobalDef.curStbInfo.setBindFlag(false);
                                    GlobalDef.curStbInfo.setStbICCard("");
                                    shareManager.storageObject(GlobalDef.SharePreferenceFileName,
                                            GlobalDef.ShareSTBInfo, null);
                                    shareManager.storageObject(GlobalDef.SharePreferenceFileName, GlobalDef.ShareUserAddressMG, null);
                                    Toast.makeText(
                                            getApplicationContext(),
                                            "该设备已被机顶盒移除", Toast.LENGTH_SHORT)
                                            .show();
                                    // Finishing leads to onDestroy, which disconnects the socket.
                                    // By then isDestroyed() is true, so onDisconnected does not
                                    // reconnect.
                                    finish();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

            socketClient.connect();

        } else {
            // Without a reachable box the screen stays open with socketClient null, and the guide
            // and button setup below still run.
            WarnDialog.show(RemoterActivity.this, "default", true, null).show();
        }

        dialogUtil = new DialogUtil(RemoterActivity.this);
        dirTipView = (ImageView) findViewById(R.id.imageView_dir);
        // The direction tip is shown when the "isFirst" preference is missing or true, and false
        // is then stored, so it appears on the first visit only. On later visits the stored false
        // hides it.
        if (shareManager.loadObject("isFirst", "isFirst") != null) {
            if ((boolean) shareManager.loadObject("isFirst", "isFirst")) {
                dirTipView.setVisibility(View.VISIBLE);
                dirTipView.setBackgroundResource(R.drawable.tips1);
                shareManager.storageObject("isFirst", "isFirst", false);
            } else {
                dirTipView.setVisibility(View.GONE);
            }
        } else {
            dirTipView.setVisibility(View.VISIBLE);
            dirTipView.setBackgroundResource(R.drawable.tips1);
            shareManager.storageObject("isFirst", "isFirst", false);
        }
        dirTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps within a second of the previous ClickGuard call are ignored, so one quick
                // double tap cannot skip the second tip image.
                if (ClickGuard.isRapidClick()) {
                    return;
                }
                // First accepted tap swaps tips1 for tips2, and the second hides the tip.
                // tipTapCount is never reset, so later taps only hide it again.
                if (tipTapCount < 1) {
                    tipTapCount++;
                    dirTipView.setBackgroundResource(R.drawable.tips2);
                } else {
                    dirTipView.setVisibility(View.GONE);
                }
            }
        });
        // initData must come first because initCenterView picks the vibrate toggle image from
        // vibrateEnabled, which initData loads.
        initData();
        initCenterView();
    }


    /**
     * Counts accepted taps on the first-run tip image; only the values 0 and 1 change what a tap
     * does.
     */
    private int tipTapCount = 0;

    /**
     * ClickGuard
     *
     * 防止一些比较两次按钮之间的点击时间来防止快速点击的工具类。
     */
    public static class ClickGuard {

        /**
         * Static, so one timestamp is shared by every caller in the process, not per button. It
         * starts at 0, so the first call is never treated as rapid.
         */
        private static long lastClickTime;

        private static int debounceInterval = 1000;

        /**
         * Returns true when this call comes within 1000 ms of the previous call, and records the
         * current time even when it does. For example, calls at 0, 800 and 2000 ms after a first
         * accepted tap give false, true and false. The third call is measured from 800, where the
         * gap is 1200 ms, not from 0.
         */
        public static boolean isRapidClick() {
            long currentTime = System.currentTimeMillis();
            boolean flag = currentTime - lastClickTime <= debounceInterval;
            lastClickTime = currentTime;
            return flag;
        }
    }

    private void initData() {
        programs = new ArrayList<>();
        epgsByChannel = new HashMap<>();
        currentEpgs = new ArrayList<>();
        // The guide is requested only for an online box. Otherwise programs stays empty, and the
        // channel button keeps answering with the loading toast.
        if (GlobalDef.curStbInfo.getStbOnline()) {
            loadEpgs();
        }
        // Only the exact strings "false" and "true" change the flag. A missing or other value
        // leaves the default of false.
        String vibrateValue = (String) shareManager.loadObject(GlobalDef.SharePreferenceFileName, "isVibrate");
        if (vibrateValue != null && vibrateValue.equals("false")) {
            vibrateEnabled = false;
        } else if (vibrateValue != null && vibrateValue.equals("true")) {
            vibrateEnabled = true;
        }
    }

    private void initCenterView() {
        View centerView = LayoutInflater.from(this).inflate(
                R.layout.control_layout_center, null);
        // Views are looked up here by id, and those values are the ones the rest of the class
        // uses.
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        voiceButton = (RecordButton) findViewById(R.id.voicebtn);
        vibrateToggle = (TextView) findViewById(R.id.checkbox);
        if (vibrateEnabled) {
            vibrateToggle.setBackgroundResource(R.drawable.remoter_34);
        } else {
            vibrateToggle.setBackgroundResource(R.drawable.remoter_33);
        }
        channelButton = (TextView) findViewById(R.id.channelbtn);
        channelAddButton = (ImageButton) findViewById(R.id.channel_addbtn);
        channelReduceButton = (ImageButton) findViewById(R.id.channel_reducebtn);
        volumeAddButton = (ImageButton) findViewById(R.id.volume_addbtn);
        volumeReduceButton = (ImageButton) findViewById(R.id.volume_reducebtn);
        frameLayout.addView(centerView);
        // Rotates the whole direction pad by 45 degrees.
        frameLayout.setRotation(45f);
        leftButton = (ImageButton) centerView.findViewById(R.id.leftbtn);
        rightButton = (ImageButton) centerView.findViewById(R.id.rightbtn);
        upButton = (ImageButton) centerView.findViewById(R.id.upbtn);
        downButton = (ImageButton) centerView.findViewById(R.id.downbtn);
        okButton = (ImageButton) centerView.findViewById(R.id.btn_ok);

        // For the four direction buttons, the touch listener below consumes every event, so
        // Android never reaches performClick and these click listeners do not fire. Their keys
        // come from RepeatKeyThread instead. okButton has no touch listener, so it is the only
        // view here that sends through onClick.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        leftButton.setOnTouchListener(touchListener);
        rightButton.setOnTouchListener(touchListener);
        upButton.setOnTouchListener(touchListener);
        downButton.setOnTouchListener(touchListener);
        // Channel and volume buttons also get the shared touch listener, which makes them repeat
        // while held. For the same reason as the direction pad, their onClick cases are not
        // reached by touch.
        channelAddButton.setOnTouchListener(touchListener);
        channelReduceButton.setOnTouchListener(touchListener);
        volumeAddButton.setOnTouchListener(touchListener);
        volumeReduceButton.setOnTouchListener(touchListener);
        rightButton.setOnTouchListener(touchListener);
        // Sets the recognition window: shorter than 2000 ms gives the toast below, and 20 s is the
        // longest recording.
        voiceButton.setMinIntervalTime(2000);
        voiceButton.setMaxIntervalTime(20 * 1000);
        voiceButton.setTooShortToastMessage("太短了！没听清，请重说");
        voiceButton.setOnFinishedRecordListener(new RecordButton.OnRecordFinishedListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onMove() {
            }

            @Override
            public void onTextReady(String text) {
                Log.e("完成录音", "录音结果" + text);
                // Matching uses voiceButton.getSpeekString(), not the text argument passed to this
                // callback.
                String key = voiceButton.getSpeekString();
                Log.e("录音抬起", "录音结果" + key + "---" + programs.size());
                if (null != programs && programs.size() > 0) {
                    for (int i = 0; i < programs.size(); i++) {
                        Log.e("当前节目关键字", "key:---" + programs.get(i).getSummary());
                        // Only the first program whose summary contains the spoken string is
                        // dialled, and no ENTER follows the digits, unlike a tap in the channel
                        // list.
                        if (programs.get(i).getSummary().contains(key)) {
                            Log.e("当前节目频道号", "key:---" + programs.get(i).getChannelNumber());
                            String channelNumber = programs.get(i).getChannelNumber();
                            char[] channelKeys = channelNumber.toCharArray();
                            for (int j = 0; j < channelNumber.length(); j++) {
                                // Each character is assumed to be a digit and is turned into a key
                                // code by its offset from '0'. Channel "15" gives KEYCODE_1 (8)
                                // and then KEYCODE_5 (12), since KEYCODE_0 is 7.
                                sendKey(channelKeys[j] + KeyEvent.KEYCODE_0 - '0');
                                try {
                                    // The 100 ms pause between digits blocks whichever thread
                                    // delivers this callback.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }
                } else {
                    return;
                }

            }

            @Override
            public void onReleaseToCancel() {
            }

            @Override
            public void onBackToSend() {
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause report the same activity to MobclickAgent as a pair, and each
        // resume also logs a "remoter" event.
        MobclickAgent.onResume(RemoterActivity.this);
        MobclickAgent.onEvent(this, "remoter");
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(RemoterActivity.this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // socketClient is null when onCreate never connected.
        if (socketClient != null) {
            socketClient.disconnect();
        }
    }

    @Override
    public void onClick(View v) {
        // Each case turns a view id into one Android KeyEvent code for sendKey or opens a panel.
        // Ids that are not listed do nothing.
        switch (v.getId()) {
            case R.id.channel_addbtn:
                sendKey(KeyEvent.KEYCODE_CHANNEL_UP);
                break;
            case R.id.volume_addbtn:
                sendKey(KeyEvent.KEYCODE_VOLUME_UP);
                break;
            case R.id.channel_reducebtn:
                sendKey(KeyEvent.KEYCODE_CHANNEL_DOWN);
                break;
            case R.id.volume_reducebtn:
                sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
                break;
            case R.id.checkbox:
                // The new state is saved as a string right away and restored by initData on the
                // next visit.
                if (vibrateEnabled) {
                    vibrateEnabled = false;
                    shareManager.storageObject(GlobalDef.SharePreferenceFileName, "isVibrate", "false");
                    vibrateToggle.setBackgroundResource(R.drawable.remoter_33);
                } else {
                    vibrateEnabled = true;
                    shareManager.storageObject(GlobalDef.SharePreferenceFileName, "isVibrate", "true");
                    vibrateToggle.setBackgroundResource(R.drawable.remoter_34);
                }
                break;
            case R.id.channelbtn:
                // The popup needs a parsed channel list. Current programme names are refreshed
                // first, so the list shows what is on now.
                if (programs.size() > 0) {
                    updateCurrentEpgs();
                    showChannelList(channelButton);
                    channelListShowing = true;
                    channelButton.setBackgroundResource(R.drawable.selector_btn_change1);
                } else {
                    Toast.makeText(getApplicationContext(), "正在加载频道列表，请稍后", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.shutdownbtn:
                showPowerDialog();
                break;
            case R.id.backbtn:
                sendKey(KeyEvent.KEYCODE_BACK);
                break;
            case R.id.isbtn:
                // Only shows or hides the voice button. No key is sent.
                if (!voicePanelVisible) {
                    voiceButton.setVisibility(View.VISIBLE);
                    voicePanelVisible = true;
                } else {
                    voicePanelVisible = false;
                    voiceButton.setVisibility(View.GONE);
                }
                break;
            case R.id.menubtn:
                sendKey(KeyEvent.KEYCODE_MENU);
                break;
            case R.id.typebtn:
                // Each tap builds a new keypad dialog and binds its ten digit buttons to KEYCODE_0
                // to KEYCODE_9, overwriting the number fields.
                keyboardDialog = dialogUtil.createAppDialog2(R.layout.keyboard, R.anim.dialog_anim_enter, Gravity.BOTTOM);
                number1Button = (ImageButton) keyboardDialog.findViewById(R.id.number_1);
                number2Button = (ImageButton) keyboardDialog.findViewById(R.id.number_2);
                number3Button = (ImageButton) keyboardDialog.findViewById(R.id.number_3);
                number4Button = (ImageButton) keyboardDialog.findViewById(R.id.number_4);
                number5Button = (ImageButton) keyboardDialog.findViewById(R.id.number_5);
                number6Button = (ImageButton) keyboardDialog.findViewById(R.id.number_6);
                number7Button = (ImageButton) keyboardDialog.findViewById(R.id.number_7);
                number8Button = (ImageButton) keyboardDialog.findViewById(R.id.number_8);
                number9Button = (ImageButton) keyboardDialog.findViewById(R.id.number_9);
                number0Button = (ImageButton) keyboardDialog.findViewById(R.id.number_0);
                number0Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendKey(KeyEvent.KEYCODE_0);
                    }
                });
                number1Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendKey(KeyEvent.KEYCODE_1);
                    }
                });
                number2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendKey(KeyEvent.KEYCODE_2);
                    }
                });
                number3Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendKey(KeyEvent.KEYCODE_3);
                    }
                });
                number4Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendKey(KeyEvent.KEYCODE_4);
                    }
                });
                number5Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendKey(KeyEvent.KEYCODE_5);
                    }
                });
                number6Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendKey(KeyEvent.KEYCODE_6);
                    }
                });
                number7Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendKey(KeyEvent.KEYCODE_7);
                    }
                });
                number8Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendKey(KeyEvent.KEYCODE_8);
                    }
                });
                number9Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendKey(KeyEvent.KEYCODE_9);
                    }
                });
                //保持隐藏
                keyboardDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                // When the system bars change, getWindow() in this listener resolves to the
                // activity, so the flags are reapplied to the activity window, not to the
                // dialog's. API 19 and above adds sticky immersive mode, and older versions use
                // low-profile mode instead.
                keyboardDialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        int uiFlags = 0;
                        if (Build.VERSION.SDK_INT >= 19) {
                            uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        } else {
                            uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
                        }
                        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
                    }
                });
                keyboardDialog.show();
                break;
            case R.id.llBack:
                finish();
                break;
            case R.id.titlebar:
                finish();
                break;
            case R.id.livebtn:
                // Live, select-play, lookback and time-shift map to the red, green, yellow and
                // blue programme keys in that order.
                sendKey(KeyEvent.KEYCODE_PROG_RED);
                break;
            case R.id.selectplaybtn:
                sendKey(KeyEvent.KEYCODE_PROG_GREEN);
                break;
            case R.id.lookbackbtn:
                sendKey(KeyEvent.KEYCODE_PROG_YELLOW);
                break;
            case R.id.timeshiftbtn:
                sendKey(KeyEvent.KEYCODE_PROG_BLUE);
                break;
            case R.id.btn_ok:
                sendKey(KeyEvent.KEYCODE_ENTER);
                break;
            case R.id.upbtn:
                sendKey(KeyEvent.KEYCODE_DPAD_UP);
                break;
            case R.id.leftbtn:
                sendKey(KeyEvent.KEYCODE_DPAD_LEFT);
                break;
            case R.id.rightbtn:
                sendKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            case R.id.downbtn:
                sendKey(KeyEvent.KEYCODE_DPAD_DOWN);
                break;
            case R.id.homepagebtn:
                sendKey(KeyEvent.KEYCODE_HOME);
                break;
        }
    }

    /**
     * DOWN shows the pressed image, starts a new repeat thread and sets repeating. UP clears
     * repeating. MOVE sets it true again, so sliding off the button keeps repeating until the
     * finger lifts. repeatThread is never reset to null, so the null checks only skip events that
     * come before the first press. Cancel counts as UP; other actions are ignored.
     */
    private void handleDirectionTouch(String direction, int action) {
        if (action == MotionEvent.ACTION_CANCEL) {
            action = MotionEvent.ACTION_UP;
        }
        if ("left".equals(direction)) {
            if (action == MotionEvent.ACTION_DOWN) {
                leftButton.setBackgroundResource(R.drawable.direction_left_noselect);
                repeatThread = new RepeatKeyThread(KeyEvent.KEYCODE_DPAD_LEFT);
                repeating = true;
                repeatThread.start();
            } else if (action == MotionEvent.ACTION_UP) {
                if (repeatThread != null) {
                    leftButton.setBackgroundResource(R.drawable.direction_left_select);
                    repeating = false;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (repeatThread != null) {
                    leftButton.setBackgroundResource(R.drawable.direction_left_noselect);
                    repeating = true;
                }
            }
        } else if ("right".equals(direction)) {
            if (action == MotionEvent.ACTION_DOWN) {
                rightButton.setBackgroundResource(R.drawable.direction_right_noselect);
                repeatThread = new RepeatKeyThread(KeyEvent.KEYCODE_DPAD_RIGHT);
                repeating = true;
                repeatThread.start();
            } else if (action == MotionEvent.ACTION_UP) {
                if (repeatThread != null) {
                    rightButton.setBackgroundResource(R.drawable.direction_right_select);
                    repeating = false;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (repeatThread != null) {
                    rightButton.setBackgroundResource(R.drawable.direction_right_noselect);
                    repeating = true;
                }
            }

        } else if ("up".equals(direction)) {
            if (action == MotionEvent.ACTION_DOWN) {
                upButton.setBackgroundResource(R.drawable.direction_up_noselect);
                repeatThread = new RepeatKeyThread(KeyEvent.KEYCODE_DPAD_UP);
                repeating = true;
                repeatThread.start();
            } else if (action == MotionEvent.ACTION_UP) {
                if (repeatThread != null) {
                    upButton.setBackgroundResource(R.drawable.direction_up_select);
                    repeating = false;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (repeatThread != null) {
                    upButton.setBackgroundResource(R.drawable.direction_up_noselect);
                    repeating = true;
                }
            }

        } else if ("down".equals(direction)) {
            if (action == MotionEvent.ACTION_DOWN) {
                downButton.setBackgroundResource(R.drawable.direction_down_noselect);
                repeatThread = new RepeatKeyThread(KeyEvent.KEYCODE_DPAD_DOWN);
                repeating = true;
                repeatThread.start();
            } else if (action == MotionEvent.ACTION_UP) {
                if (repeatThread != null) {
                    downButton.setBackgroundResource(R.drawable.direction_down_select);
                    repeating = false;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (repeatThread != null) {
                    downButton.setBackgroundResource(R.drawable.direction_down_noselect);
                    repeating = true;
                }
            }

        } else if ("channel_add".equals(direction)) {
            if (action == MotionEvent.ACTION_DOWN) {
                channelAddButton.setBackgroundResource(R.drawable.channel_add_select);
                repeatThread = new RepeatKeyThread(KeyEvent.KEYCODE_CHANNEL_UP);
                repeating = true;
                repeatThread.start();
            } else if (action == MotionEvent.ACTION_UP) {
                if (repeatThread != null) {
                    channelAddButton.setBackgroundResource(R.drawable.channel_add_noselect);
                    repeating = false;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (repeatThread != null) {
                    channelAddButton.setBackgroundResource(R.drawable.channel_add_select);
                    repeating = true;
                }
            }

        } else if ("channel_reduce".equals(direction)) {
            if (action == MotionEvent.ACTION_DOWN) {
                channelReduceButton.setBackgroundResource(R.drawable.channel_reduce_select);
                repeatThread = new RepeatKeyThread(KeyEvent.KEYCODE_CHANNEL_DOWN);
                repeating = true;
                repeatThread.start();
            } else if (action == MotionEvent.ACTION_UP) {
                if (repeatThread != null) {
                    channelReduceButton.setBackgroundResource(R.drawable.channel_reduce_noselect);
                    repeating = false;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (repeatThread != null) {
                    channelReduceButton.setBackgroundResource(R.drawable.channel_reduce_select);
                    repeating = true;
                }
            }

        } else if ("volume_add".equals(direction)) {
            if (action == MotionEvent.ACTION_DOWN) {
                volumeAddButton.setBackgroundResource(R.drawable.volume_add_select);
                repeatThread = new RepeatKeyThread(KeyEvent.KEYCODE_VOLUME_UP);
                repeating = true;
                repeatThread.start();
            } else if (action == MotionEvent.ACTION_UP) {
                if (repeatThread != null) {
                    volumeAddButton.setBackgroundResource(R.drawable.volume_add_noselect);
                    repeating = false;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (repeatThread != null) {
                    volumeAddButton.setBackgroundResource(R.drawable.volume_add_select);
                    repeating = true;
                }
            }

        } else if ("volume_reduce".equals(direction)) {
            if (action == MotionEvent.ACTION_DOWN) {
                volumeReduceButton.setBackgroundResource(R.drawable.volume_reduce_select);
                repeatThread = new RepeatKeyThread(KeyEvent.KEYCODE_VOLUME_DOWN);
                repeating = true;
                repeatThread.start();
            } else if (action == MotionEvent.ACTION_UP) {
                if (repeatThread != null) {
                    volumeReduceButton.setBackgroundResource(R.drawable.volume_reduce_noselect);
                    repeating = false;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (repeatThread != null) {
                    volumeReduceButton.setBackgroundResource(R.drawable.volume_reduce_select);
                    repeating = true;
                }
            }
        }
    }

    /**
     * Sends keyCode once straight away, then again every 100 ms after a 500 ms pause, until
     * repeating turns false or a newer press replaces this thread. A one second hold sends about
     * six keys, at roughly 0, 500, 600, 700, 800 and 900 ms. Keys go through handler, so sendKey runs on the thread that built it, which
     * is the main thread in onCreate.
     */
    class RepeatKeyThread extends Thread {
        /**
         * Fixed when the thread is created. The same code is posted on every pass, so a thread
         * never changes key.
         */
        public int keyCode = 0;

        public RepeatKeyThread(int keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public void run() {
            try {
                handler.sendEmptyMessage(keyCode);
                Thread.sleep(500);
                while (repeating && repeatThread == this) {
                    handler.sendEmptyMessage(keyCode);
                    Thread.sleep(100);
                    super.run();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }

    class DirectionTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Maps each repeatable button to the tag handleDirectionTouch branches on. Any other
            // view falls through to default and only has its event consumed.
            switch (v.getId()) {
                case R.id.channel_addbtn:
                    handleDirectionTouch("channel_add", event.getAction());
                    break;
                case R.id.volume_addbtn:
                    handleDirectionTouch("volume_add", event.getAction());
                    break;
                case R.id.upbtn:
                    handleDirectionTouch("up", event.getAction());
                    break;
                case R.id.leftbtn:
                    handleDirectionTouch("left", event.getAction());
                    break;
                case R.id.rightbtn:
                    handleDirectionTouch("right", event.getAction());
                    break;

                case R.id.downbtn:
                    handleDirectionTouch("down", event.getAction());
                    break;

                case R.id.channel_reducebtn:
                    handleDirectionTouch("channel_reduce", event.getAction());
                    break;
                case R.id.volume_reducebtn:
                    handleDirectionTouch("volume_reduce", event.getAction());
                    break;
                default:
                    break;
            }
            // Returning true for every event keeps DOWN, MOVE and UP coming to this listener and
            // stops the view's own click handling.
            return true;
        }
    }

    class KeyHandler extends Handler {
        /**
         * The no-argument constructor ties the handler to the Looper of the thread that creates
         * it.
         */
        public KeyHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("MyHandler", "handleMessage。。。。。。");
            super.handleMessage(msg);
            // msg.what carries a key code. Only the eight repeatable codes are resent as they are,
            // and any other value is dropped except the two special cases below.
            switch (msg.what) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    sendKey(KeyEvent.KEYCODE_DPAD_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    sendKey(KeyEvent.KEYCODE_DPAD_UP);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    sendKey(KeyEvent.KEYCODE_DPAD_DOWN);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    sendKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    sendKey(KeyEvent.KEYCODE_VOLUME_UP);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
                    break;
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    sendKey(KeyEvent.KEYCODE_CHANNEL_UP);
                    break;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    sendKey(KeyEvent.KEYCODE_CHANNEL_DOWN);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    Log.e("dasdasdasdas", "add-" + msg.obj.toString());
                    sendKey(KeyEvent.KEYCODE_DPAD_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    repeating = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every key path ends here. If enabled, the phone vibrates with an argument of 100 before each
     * key, so a held button vibrates on each repeat as well.
     */
    public void sendKey(int key) {
        if (vibrateEnabled) {
            VibratorUtil.Vibrate(RemoterActivity.this, 100);
        }
        SOLLETORHttpRequest.sendSocketMessage(getApplicationContext(), socketClient, GlobalDef.SOCKETDATA_TYPE_REMOTER, key);
    }

    private void showChannelList(View anchorView) {
        WindowManager windowManager = getWindowManager();
        // Sizes the popup from the display. A 1080 x 1920 display gives 1080*4/5 = 864 by 1920*2/3
        // = 1280.
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        View contentView = LayoutInflater.from(RemoterActivity.this).inflate(R.layout.epg_list, null);
        epgListView = (ListView) contentView.findViewById(R.id.listview);
        // A new adapter over the shared programs list is made on each open, so selection flags set
        // in programs survive between openings.
        programAdapter = new TimeShiftPopupWindowAdapter(RemoterActivity.this, programs, GlobalDef.TYPE_REMOTE);
        epgListView.setAdapter(programAdapter);
        // The final true makes the popup focusable, so it takes key and touch focus while shown.
        channelPopup = new PopupWindow(contentView, width * 4 / 5, height * 2 / 3, true);
        channelPopup.setTouchable(true);
        channelPopup.setOutsideTouchable(true);
        // Older Android versions dismiss a PopupWindow on an outside touch only when it has a
        // background, so an empty BitmapDrawable is set here.
        channelPopup.setBackgroundDrawable(new BitmapDrawable());
        epgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The channel is read from the adapter at position i while the selection check
                // uses programs at i, so both must list channels in the same order.
                String channelNumber = ((Program) programAdapter.getItem(i)).getChannelNumber();
                char[] channelKeys = channelNumber.toCharArray();
                // Tapping the channel that is already selected sends nothing. Any other channel is
                // dialled digit by digit with 100 ms pauses on the UI thread and then confirmed
                // with ENTER. For channel "15" that is keys 8, 12 and 66.
                if (!programs.get(i).getSelected()) {
                    for (int j = 0; j < channelNumber.length(); j++) {
                        sendKey(channelKeys[j] + KeyEvent.KEYCODE_0 - '0');
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    sendKey(KeyEvent.KEYCODE_ENTER);
                }
                // Exactly one program ends up selected, the tapped one, and notifyDataSetChanged
                // redraws the list so the mark shows.
                for (int k = 0; k < programs.size(); k++) {
                    if (k == i) {
                        programs.get(k).setSelected(true);
                    } else {
                        programs.get(k).setSelected(false);
                    }
                }
                programAdapter.notifyDataSetChanged();
            }
        });
        channelPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.i("popup_user", "onTouch : ");
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });
        int[] mLocation = new int[2];
        // The button's screen position is read just before showing, so the popup can sit right
        // above it.
        channelButton.getLocationOnScreen(mLocation);

        // When channelListShowing is already true, the popup is built but not shown.
        if (!channelListShowing) {
            channelPopup.getContentView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            channelPopup.getContentView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    int uiFlags = 0;
                    if (Build.VERSION.SDK_INT >= 19) {
                        uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    } else {
                        uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE;
                    }
                    RemoterActivity.this.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
                }
            });
            // The y offset puts the popup's bottom edge at the button's top. With the button top
            // at 1500 px and a popup height of 1280, y becomes 220.
            channelPopup.showAtLocation(channelButton, Gravity.TOP, 0, mLocation[1] - channelPopup.getHeight());
        }
        // Dismissal by an outside touch, back or anything else restores the button image and
        // clears the flag, so the next tap can open a new popup.
        channelPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                channelButton.setBackgroundResource(R.drawable.selector_btn_change);
                channelListShowing = false;
            }
        });
    }


    /**
     * Power is sent only after the user confirms, and cancelling only closes the dialog.
     */
    private void showPowerDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(RemoterActivity.this);
        dialog.setMessage("即将关闭机顶盒，你确认操作吗");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendKey(KeyEvent.KEYCODE_POWER);
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void loadEpgs() {
        // start is today's yyyyMMdd. The end date formats now plus 86 400 000 ms, which is the
        // same time tomorrow, so the request covers today and tomorrow.
        final String start = dateFormat.format(System.currentTimeMillis());
        String epgAddress = "http://203.0.113.66:78/GetEpgs?groupId=16&startDate=" + start + "&endDate=" + dateFormat.format(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
        SOLLETORHttpRequest.get(epgAddress, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                parseEpgs(response, id);
            }

            public void parseEpgs(String response, int id) {
                JsonArray currentEpgArray = null;
                Log.e("time-consuming", "epgRequestEnd--" + timeFormat.format(System.currentTimeMillis()));
                try {
                    // The response must be a JSON array of channel objects. Each needs
                    // channelName, channelNumber, summary and a programs object, or the Gson
                    // lookups fail.
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        Program program = new Program();
                        // Gson's toString keeps JSON quotes, and replace strips every double
                        // quote, so a JSON string "5" is stored as 5.
                        String channelName = new JsonParser().parse(array.get(i).toString()).getAsJsonObject().get("channelName").toString().replace("\"", "");
                        String channelNumber = new JsonParser().parse(array.get(i).toString()).getAsJsonObject().get("channelNumber").toString().replace("\"", "");
                        String summary = new JsonParser().parse(array.get(i).toString()).getAsJsonObject().get("summary").toString().replace("\"", "");
                        program.setProgramName(channelName);
                        program.setChannelNumber(channelNumber);
                        program.setSummary(summary);
                        program.setSelected(false);
                        // Channels are appended, so they keep the order they have in the response.
                        programs.add(program);
                        JsonObject obj = new JsonParser().parse(array.get(i).toString()).getAsJsonObject().get("programs").getAsJsonObject();
                        // The day's array is under today's yyyyMMdd key, the same string used as
                        // startDate; a channel without one gets no entry.
                        currentEpgArray = obj.getAsJsonArray(start);
                        // Each channel gets its own list, and the map keeps a reference to it, not
                        // a copy.
                        currentEpgs = new ArrayList<ProgramEpg>();
                        for (int j = 0; currentEpgArray != null && j < currentEpgArray.size(); j++) {
                            ProgramEpg programEpg = new ProgramEpg();
                            programEpg.setCurrEpgName(currentEpgArray.get(j).getAsJsonObject().get("programName").toString().replace("\"", ""));
                            programEpg.setStartTime(currentEpgArray.get(j).getAsJsonObject().get("startDateTime").toString().replace("\"", ""));
                            programEpg.setEndTime(currentEpgArray.get(j).getAsJsonObject().get("endDateTime").toString().replace("\"", ""));
                            currentEpgs.add(programEpg);
                            // The same list is put again on every entry. Only channels with at
                            // least one entry for today get a key.
                            epgsByChannel.put(channelName, currentEpgs);
                        }
                    }
                    epgRecords.add(epgParams);
                    // Fills in each channel's current programme name before the user can open the
                    // list.
                    updateCurrentEpgs();
                    programAdapter = new TimeShiftPopupWindowAdapter(getApplicationContext(), programs, GlobalDef.TYPE_REMOTE);
                    programAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void updateCurrentEpgs() {
        // Now as a 14-digit yyyyMMddHHmmss number. Guide end times must be in the same form, or
        // Long.valueOf fails.
        Long currentDate = Long.valueOf(dateTimeFormat.format(System.currentTimeMillis()));
        // Does nothing until the guide has been parsed and at least one channel has entries.
        if (epgsByChannel.size() > 0 && programs.size() > 0) {
            for (int i = 0; i < programs.size(); i++) {
                if (epgsByChannel.get(programs.get(i).getProgramName()) != null) {
                    for (int k = 0; k < epgsByChannel.get(programs.get(i).getProgramName()).size(); k++) {
                        // Entries are read in order, and every one that has ended moves the name
                        // to the next entry, so the name after the last ended entry wins. With
                        // entries ending at 08:00, 10:00 and 12:00 and now 09:30, only the first
                        // has ended and the second entry's name is set. After 12:00 the last name
                        // is kept. Before 08:00 nothing is set and the name stays as it was.
                        if (currentDate >= Long.valueOf(epgsByChannel.get(programs.get(i).getProgramName()).get(k).getEndTime())) {
                            if ((k + 1) < epgsByChannel.get(programs.get(i).getProgramName()).size()) {
                                programs.get(i).setCurrEpgName(epgsByChannel.get(programs.get(i).getProgramName()).get(k + 1).getCurrEpgName());
                            } else {
                                programs.get(i).setCurrEpgName(epgsByChannel.get(programs.get(i).getProgramName()).get(k).getCurrEpgName());
                            }
                        }
                    }
                }
            }
        }
    }
}
