/*
 * Runs the home screen that finds a set-top box on the Wi-Fi network, binds the phone to it and
 * shows whether it is online. UPnP discovery posts each found device to MessageHandler, which
 * waits briefly so other boxes can answer, offers a choice dialog when several do, and otherwise
 * opens a SocketClient to the device's IP. Replies then arrive in onResponse and either mark the
 * box online and bound or wipe its binding, refreshing the login button and status icon. State is
 * shared through the static GlobalDef.curStbInfo, HomeApplication.deviceMap and the bindMode
 * string taken from the launching intent, and named ScheduleUtil timeouts report failure when no
 * accepted reply cancels them in time. onResume rebuilds UPnP and requests permissions each time
 * the screen shows, onPause disconnects sockets and clears discovered devices, and once
 * permissions are granted local videos and large images are published into a shared content tree
 * served by a local media server.
 */
package cn.solletor.homemob.homecontrol.control;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.app.LifeControlActivity;
import cn.solletor.homemob.homecontrol.device.DeviceInfo;
import cn.solletor.homemob.homecontrol.dlna.dmp.DeviceItem;
import cn.solletor.homemob.homecontrol.dlna.dms.ContentNode;
import cn.solletor.homemob.homecontrol.dlna.dms.ContentTree;
import cn.solletor.homemob.homecontrol.dlna.dms.MediaServer;
import cn.solletor.homemob.homecontrol.dlna.util.ImageUtil;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.model.AppUpdate;
import cn.solletor.homemob.homecontrol.model.StbInfo;
import cn.solletor.homemob.homecontrol.registry.HandlerRegistryListener;
import cn.solletor.homemob.homecontrol.service.WifiBroadcastReceiver;
import cn.solletor.homemob.homecontrol.socketclient.SocketClient;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientAddress;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientDelegate;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketResponsePacket;
import cn.solletor.homemob.homecontrol.upnp.UpnpServiceBiz;
import cn.solletor.homemob.homecontrol.utils.DialogUtil;
import cn.solletor.homemob.homecontrol.utils.NetUtils;
import cn.solletor.homemob.homecontrol.utils.OsUtil;
import cn.solletor.homemob.homecontrol.utils.PermissionUtils;
import cn.solletor.homemob.homecontrol.utils.RandomUtil;
import cn.solletor.homemob.homecontrol.utils.ScheduleUtil;
import cn.solletor.homemob.homecontrol.utils.ShareManager;
import cn.solletor.homemob.homecontrol.utils.StringTools;
import cn.solletor.homemob.homecontrol.widget.CircularProgress;
import cn.solletor.homemob.homecontrol.widget.WarnDialog;
import cn.solletor.homemob.homecontrol.zxing.activity.CaptureActivity;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.WriteStatus;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.VideoItem;
import org.json.JSONObject;
import org.seamless.util.MimeType;

import qiu.niorgai.StatusBarCompat;

/**
 * Implements SocketClientDelegate so every socket opened in connectSocket reports connect,
 * disconnect and reply events back to this activity. onDismiss starts a new device search whenever
 * a dialog that has this activity as its dismiss listener is closed.
 */
public class MainActivity extends LifeControlActivity implements
        DialogInterface.OnDismissListener, View.OnClickListener, SocketClientDelegate {

    /**
     * Bound to the main looper, so messages posted from discovery, timer and broadcast threads are
     * handled on the UI thread; onResume recreates it if it is null because
     * HandlerRegistryListener is built around it.
     */
    protected MessageHandler handler;
    private ShareManager shareManager;
    /**
     * One socket per box IP. connectSocket replaces and disconnects any earlier client for the
     * same IP; onPause disconnects every client but leaves the entries in the map.
     */
    private HashMap<String, SocketClient> socketClients;
    private ImageView connectionStatusIcon;
    private TextView connStatusText;
    private Button loginButton;
    private CircularProgress connectingProgress;
    private RelativeLayout connectingLayout;
    private TextView connectingText;
    /**
     * Read from the "bind" extra on every resume and set to null on pause and stop. The values
     * compared are "autoBind", "scanBind" and "enterBind", and startDeviceSearch forces
     * "autoBind".
     */
    private String bindMode;
    /**
     * True only between onResume and onPause. It gates socket creation, the device-choice dialog,
     * heartbeat sends and the disconnect warning, so discovery events that arrive while the screen
     * is hidden do nothing.
     */
    private boolean isResumed;
    private Intent updateIntent;
    /**
     * Time of the last back press that showed the exit toast, compared against a 2000 ms window in
     * onKeyDown.
     */
    private long lastBackPressTime;
    private boolean isPaused = false;
    private String deviceIp;
    /**
     * Static, so it outlives the activity instance. It suppresses the repeated success toast once
     * a box has answered, and it is reset when Wi-Fi is disabled or when the box is found offline
     * on resume.
     */
    public static Boolean deviceConnected = false;
    /**
     * Set when Wi-Fi turns off while UPnP is running and never set back to false in this class.
     * After one outage, every later enable event polls for reconnection and startDeviceSearch's
     * timeout no longer shows its failure dialog.
     */
    private Boolean wifiWasDisabled = false;
    private WifiStateReceiver wifiReceiver;
    /**
     * Cancelled and set to null by onPause and by the disconnect message. A cancelled Timer cannot
     * be scheduled again, so it is dropped instead of being reused.
     */
    private Timer searchTimer = new Timer();
    private TimerTask searchTimerTask;
    private ShareManager storageManager;
    private SocketClient heartBeatClient;
    /**
     * Reset to zero on pause and on each heartbeat reply whose errorCode is "0"; the AAA branch
     * only logs it.
     */
    private int responseCounter = 0;
    private HandlerRegistryListener upnpListener;
    private UpnpServiceBiz upnpService;
    private MediaServer mediaServer;
    private Dialog deviceListDialog;
    private List<Map<String, String>> videoList;
    /**
     * Static, so the content tree is filled once per process. It is set only after the image pass
     * finishes without throwing.
     */
    private static boolean mediaLoaded;
    /**
     * Parent id written into every ImageItem; it equals the id "3" of the image container built in
     * loadMediaIntoContentTree.
     */
    private int imageContainerId = Integer.valueOf("3");
    /**
     * Set when the user picks a box from the list, which lets the next AAA reply bind even if its
     * card id differs from the stored one; cleared on pause and on create.
     */
    private boolean manualBind = false;
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before the handler and receiver exist. The Wi-Fi receiver registered
        // here is unregistered in onDestroy, so the registration spans the whole activity
        // lifetime.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE, 112);
        this.bindViews();
        this.initFields();
        this.initImeiAndReceiver();
    }

    /**
     * Loads the persisted device id into GlobalDef.phoneIMEI. If loading throws, it builds a new
     * id from the current millisecond time with RandomUtil.randomNumber(3) appended and stores it,
     * so the same id is read back on later launches.
     */
    private void initImeiAndReceiver() {
        this.shareManager = new ShareManager(MainActivity.this);
        try {
            GlobalDef.phoneIMEI = (String) shareManager.loadObject(
                    GlobalDef.SharePreferenceFileName, "IMEI");
            Log.e("MainActivity-imei", GlobalDef.phoneIMEI);
        } catch (Exception ex) {
            GlobalDef.phoneIMEI = System.currentTimeMillis() + RandomUtil.randomNumber(3);
            shareManager.storageObject(GlobalDef.SharePreferenceFileName, "IMEI", GlobalDef.phoneIMEI);
            Log.e("MainActivity-imei", GlobalDef.phoneIMEI);
        }
        wifiReceiver = new WifiStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only radio on/off changes are delivered. Joining or leaving a network without toggling
        // the Wi-Fi radio is not seen by this receiver.
        intentFilter.setPriority(Integer.MAX_VALUE);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.registerReceiver(wifiReceiver, intentFilter);
    }

    private void bindViews() {
        // A second ShareManager, on the application context. Both it and shareManager write keys
        // into GlobalDef.SharePreferenceFileName.
        this.storageManager = new ShareManager(getApplicationContext());
        this.connStatusText = (TextView) findViewById(R.id.tv_mainactivity_connstatus);
        this.connectionStatusIcon = (ImageView) findViewById(R.id.iv_connectionstatus);
        this.loginButton = (Button) findViewById(R.id.ib_mainactivity_login);
        this.connectingText = (TextView) findViewById(R.id.tv_mainactivity_connecting);
        this.connectingProgress = (CircularProgress) findViewById(R.id.cp_mainactivity_connecting);
        this.connectingLayout = (RelativeLayout) findViewById(R.id.rl_mainactivity_connecting);
    }

    /**
     * Starts the asynchronous update check first. Its reply arrives later on a callback and only
     * shows a dialog, so it does not depend on the handler or socket map created next.
     */
    private void initFields() {
        this.checkForAppUpdate();
        // Main looper, so code that posts from worker threads (the delayed re-send, the Wi-Fi poll
        // timer, the registry listener) reaches the UI safely.
        this.handler = new MessageHandler(Looper.getMainLooper());
        this.socketClients = new HashMap<>();
        this.manualBind = false;
    }

    /**
     * Opens a socket to ip on GlobalDef.RemoterPort and picks the message type from the bind
     * state. The AAA type is used when the box is not flagged as bound or the user came from a
     * scan; otherwise CONNECTED is used. For example, bindFlag true with bindMode "autoBind" gives
     * CONNECTED, and bindMode "scanBind" gives AAA. onConnected sends the matching first message,
     * and onResponse branches on the same type.
     */
    private SocketClient connectSocket(String ip) {
        Log.e("add-res", "初始化Socket");
        SocketClientAddress socketAddress = new SocketClientAddress(ip, GlobalDef.RemoterPort);
        SocketClient socketClient = new SocketClient(socketAddress);
        socketClient.setCharsetName("UTF-8");
        socketClient.getHeartBeatHelper().setRemoteNoReplyAliveTimeout(-1);
        // Registered before connect, so callbacks from the connection attempt reach this activity.
        socketClient.registerSocketClientDelegate(MainActivity.this);
        if(GlobalDef.curStbInfo != null) {
            if (!GlobalDef.curStbInfo.getBindFlag()) {
                socketClient.setSocketType(GlobalDef.SOCKETDATA_TYPE_AAA);
            } else {
                if (bindMode.equals("scanBind")) {
                    socketClient.setSocketType(GlobalDef.SOCKETDATA_TYPE_AAA);
                } else {
                    socketClient.setSocketType(GlobalDef.SOCKETDATA_TYPE_CONNECTED);
                }
            }
        } else {
            if (bindMode.equals("scanBind")) {
                socketClient.setSocketType(GlobalDef.SOCKETDATA_TYPE_AAA);
            } else {
                socketClient.setSocketType(GlobalDef.SOCKETDATA_TYPE_CONNECTED);
            }
        }
        socketClient.connect();
        // put returns the client previously stored for this IP. That client is disconnected and
        // detached only after the new one is started, so afterwards only the newest socket's
        // replies arrive here.
        SocketClient previousClient = this.socketClients.put(ip, socketClient);
        if (previousClient != null) {
            previousClient.disconnect();
            previousClient.removeSocketClientDelegate(MainActivity.this);
        }
        return socketClient;
    }

    /**
     * Below API 23 permissions are granted at install, so media loading starts at once on a worker
     * thread and true is returned. From API 23 the request goes to PermissionUtils, loading waits
     * for permissionGrant, and false is returned.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < 23) {
            // Media queries and tree building stay off the UI thread because they walk whole
            // MediaStore tables.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.loadMediaIntoContentTree();
                }
            }).start();
            return true;
        } else {
            PermissionUtils.requestMultiPermissions(this, permissionGrant);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are routed through PermissionUtils with the same permissionGrant callback used
        // in checkPermissions.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, permissionGrant);
    }

    /**
     * Only request code 100 is acted on. It refreshes the button and status and starts the media
     * tree load on a new thread, the same work checkPermissions does directly below API 23.
     */
    private PermissionUtils.PermissionGrant permissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            Log.e("add-res", "授权返回值" + requestCode);
            switch (requestCode) {
                case 100:
                    updateBindButton();
                    updateConnectionStatus();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.loadMediaIntoContentTree();
                        }
                    }).start();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // If a box is known, not bound and Wi-Fi is off, only a toast is shown. Otherwise
                // a non-empty stored card id opens UserInfoActivity, and a null or empty one opens
                // UserBindActivity.
                case R.id.ib_mainactivity_login:
                    if(GlobalDef.curStbInfo != null){
                        if((!GlobalDef.curStbInfo.getStbBinded())){
                            if (!NetUtils.isWifiEnabled(this)) {
                                Toast.makeText(getApplicationContext(), "请开启Wifi后进行机顶盒认证", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                    Intent intent = new Intent();
                    if ((GlobalDef.curStbInfo.getStbICCard() != null) && !(GlobalDef.curStbInfo.getStbICCard().equals(""))) {
                        intent.setClass(this, UserInfoActivity.class);
                    } else {
                        intent.setClass(this, UserBindActivity.class);
                    }
                    startActivity(intent);
                    break;
                // Opens time-shift without checking whether the box is online, unlike the remote,
                // VOD and wireless-screen entries below.
                case R.id.ib_mainactivity_timeshift:
                    Intent timeShiftIntent = new Intent(this , TimeShiftActivity.class);
                    startActivity(timeShiftIntent);
                    break;
                // The remote, VOD and wireless-screen entries all require a known box that is
                // online. Otherwise a WarnDialog is shown, with this activity passed as its last
                // argument.
                case R.id.ib_mainactivity_remotecontroll:
                    if(GlobalDef.curStbInfo != null && GlobalDef.curStbInfo.getStbOnline()){
                        startActivity(new Intent(MainActivity.this, RemoterActivity.class));
                    }else{
                        WarnDialog.show(MainActivity.this, "default", false, this).show();
                    }
                    break;
                // This entry only shows a toast and opens nothing.
                case R.id.ib_mainactivity_payfee:
                    Toast.makeText(getApplicationContext(),"该功能暂未开通，敬请期待~", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.ib_mainactivity_vod:
                    if (GlobalDef.curStbInfo != null && GlobalDef.curStbInfo.getStbOnline()) {
                        startActivity(new Intent(MainActivity.this, VodPlayActivity.class));
                    } else {
                        WarnDialog.show(MainActivity.this, "default", false, this).show();
                    }
                    break;
                case R.id.ib_mainactivity_wirelessscreen:
                    if (GlobalDef.curStbInfo != null && GlobalDef.curStbInfo.getStbOnline()) {
                        startActivity(new Intent(MainActivity.this, ContentActivity.class));
                    } else {
                        WarnDialog.show(MainActivity.this, "default", false, this).show();
                    }
                    break;
            }
        }
    }

    /**
     * Derives the button state from curStbInfo. Not flagged, not bound but holding a non-empty
     * card id means binding is in progress: the button shows the binding look, is disabled and the
     * connecting overlay may start. Bound shows the bound look. Anything else, including an empty
     * card, shows unbound. Nothing changes when curStbInfo is null.
     */
    private void updateBindButton() {
        if(GlobalDef.curStbInfo != null) {
            if ((!GlobalDef.curStbInfo.getBindFlag()) && (!GlobalDef.curStbInfo.getStbBinded()) && GlobalDef.curStbInfo.getStbICCard() != null && !GlobalDef.curStbInfo.getStbICCard().equals("")) {
                this.loginButton.setBackgroundResource(R.drawable.binding);
                this.loginButton.setText(R.string.userbind_btn_binding);
                this.showConnectingProgress();
                this.loginButton.setClickable(false);
            } else if ((GlobalDef.curStbInfo != null) && GlobalDef.curStbInfo.getStbBinded()) {
                this.loginButton.setBackgroundResource(R.drawable.userbind);
                this.loginButton.setText(R.string.userbind_btn_binded);
                this.loginButton.setClickable(true);
            } else {
                this.loginButton.setBackgroundResource(R.drawable.userbind);
                this.loginButton.setText(R.string.userbind_btn_unbind);
                this.loginButton.setClickable(true);
            }
        }
    }

    /**
     * A null box counts as offline, so the status shows unconnected until a socket reply sets the
     * box online.
     */
    private void updateConnectionStatus() {
        if ((GlobalDef.curStbInfo != null) && GlobalDef.curStbInfo.getStbOnline()) {
            this.connectionStatusIcon.setBackgroundResource(R.drawable.connected);
            this.connStatusText.setText(R.string.connected);
        } else {
            this.connectionStatusIcon.setBackgroundResource(R.drawable.unconnected);
            this.connStatusText.setText(R.string.unconnected);
        }
    }

    /**
     * Acts only when GlobalDef.isMainCur is false and a box exists. onPause sets isMainCur to true
     * and this class never sets it back, so after the first pause the overlay is not shown from
     * here.
     */
    private void showConnectingProgress() {
        if((!GlobalDef.isMainCur) && (GlobalDef.curStbInfo != null)) {
            this.connectingText.setText(R.string.binding);
            this.connectingLayout.setVisibility(View.VISIBLE);
            // An offline, unflagged box gets a 30-second "connecting" timeout. Unless an accepted
            // socket reply cancels it first, the timeout restores the unbound button, erases the
            // stored card address, and clears the box's card and bound state.
            if((GlobalDef.curStbInfo != null) && (!GlobalDef.curStbInfo.getStbOnline()) && (!GlobalDef.curStbInfo.getBindFlag())){
                ScheduleUtil.run(this, "connecting", 30 * 1000, new ScheduleUtil.ScheduleListener() {
                    @Override
                    public void runUi() {
                        WarnDialog.show(MainActivity.this, "绑定连接失败！\n请确保机顶盒与APP处于同一局域网内，并保持开机状态后重试！", false, null).show();
                        MainActivity.this.connectingLayout.setVisibility(View.GONE);
                        MainActivity.this.loginButton.setBackgroundResource(R.drawable.userbind);
                        MainActivity.this.loginButton.setText(R.string.userbind_btn_unbind);
                        MainActivity.this.loginButton.setClickable(true);
                        storageManager.storageObject(GlobalDef.SharePreferenceFileName,
                                GlobalDef.ShareUserAddressMG, null);
                        GlobalDef.curStbInfo.setStbICCard("");
                        GlobalDef.curStbInfo.setStbBinded(false);
                        Toast.makeText(getApplicationContext(), "未发现设备", Toast.LENGTH_SHORT).show();
                        ScheduleUtil.cancel("connecting");
                    }

                    @Override
                    public void task() {

                    }
                });
            }else{
                // Otherwise, after 5 seconds message 1111 asks the handler to run
                // startDeviceSearch on the main thread.
                ScheduleUtil.run(this, "connecting", 5 * 1000,
                        new ScheduleUtil.ScheduleListener() {
                            @Override
                            public void runUi() {
                                Message message = Message.obtain();
                                message.what = 1111;
                                handler.sendMessage(message);
                            }

                            @Override
                            public void task() {
                            }
                        });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in landscape recreates the activity instead of leaving. In portrait the first press
        // shows a toast and records the time, and a second press within 2000 ms ends the process.
        // For example, presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms only show the
        // toast again. Returning true consumes the key in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.recreate();
            } else {
                if ((System.currentTimeMillis() - this.lastBackPressTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再次点击退出应用", Toast.LENGTH_SHORT).show();
                    this.lastBackPressTime = System.currentTimeMillis();
                } else {
                    System.exit(0);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver from initImeiAndReceiver and shuts down the UPnP service.
        // Sockets were already closed by onPause, which runs before onDestroy in the normal
        // lifecycle.
        super.onDestroy();
        unregisterReceiver(wifiReceiver);
        if(this.upnpService != null){
            this.upnpService.removeAllRemoteDevices();
            this.upnpService.closeUpnpService(HomeApplication.getContext());
            this.upnpService = null;
        }
    }

    @Override
    protected void onPause() {
        // Undoes onResume: it clears isResumed and manualBind, cancels the search timer,
        // disconnects every socket and empties deviceMap, so discovery starts from nothing on the
        // next resume. An unbound box also has its stored card address erased.
        super.onPause();
        Log.e("add-res-life","主界面进入Pause");
        MobclickAgent.onPause(this);
        // Removing the extra from the stored intent means the "bind" request is acted on once. A
        // later resume with the same intent does not start auto-binding again.
        getIntent().removeExtra("bind");
        responseCounter = 0;
        isPaused = true;
        this.manualBind = false;
        isResumed = false;
        // The timer is cancelled and dropped only when a task is set; otherwise the existing timer
        // is kept.
        if( searchTimer != null && searchTimerTask != null ) {
            searchTimerTask.cancel();
            searchTimerTask = null;
            searchTimer.cancel();
            searchTimer.purge();
            searchTimer = null;
        }
        GlobalDef.isMainCur = true;
        if(GlobalDef.curStbInfo != null && !GlobalDef.curStbInfo.getStbBinded()) {
            storageManager.storageObject(GlobalDef.SharePreferenceFileName,
                    GlobalDef.ShareUserAddressMG, null);
        }
        HomeApplication.deviceMap.clear();
        // Entries stay in socketClients after disconnecting. A later connectSocket to the same IP
        // replaces them.
        for (Map.Entry<String, SocketClient> socketClient : socketClients.entrySet()) {
            socketClient.getValue().disconnect();
            socketClient.getValue().removeSocketClientDelegate(MainActivity.this);
            Log.e("add-res-life","主界面断开socket");
        }
        if (heartBeatClient != null) {
            heartBeatClient.disconnect();
            heartBeatClient.removeSocketClientDelegate(MainActivity.this);
            Log.e("add-res-life", "主界面断开心跳");
        }
        bindMode = null;
    }

    @Override
    protected void onResume() {
        // Re-reads bindMode from the intent and, for "autoBind", starts a search at once. It then
        // refreshes the button and status, shows the connecting overlay for an offline box while
        // Wi-Fi is on, and rebuilds UPnP with a fresh listener. The media server is created once,
        // and the permission check that starts media loading runs last.
        super.onResume();
        Log.e("add-res-life", "onResume");
        MobclickAgent.onResume(this);
        Intent intent = getIntent();
        if(intent != null) {
            bindMode = getIntent().getStringExtra("bind");
            if(bindMode != null && bindMode.equals("autoBind")){
                startDeviceSearch();
            }
        }
        isResumed = true;
        // Searches with the service kept from the previous resume. That same instance may be
        // closed a few steps below and replaced by a new one.
        if(this.upnpService != null)
            upnpService.search();
        updateBindButton();
        updateConnectionStatus();
        isPaused = false;
        if(handler == null) {
            handler = new MessageHandler(Looper.getMainLooper());
        }
        if(GlobalDef.curStbInfo != null) {
            // An offline box with Wi-Fi on resets deviceConnected, so the success toast shows
            // again on the next accepted reply, and starts the overlay with its timeouts.
            if ((!GlobalDef.curStbInfo.getStbOnline()) && NetUtils.isWifiEnabled(this)) {
                deviceConnected = false;
                this.showConnectingProgress();
            }
            // The old service is torn down only when a box object exists. A new one is created
            // below whenever Wi-Fi is enabled.
            if (this.upnpService != null) {
                upnpService.removeListener(upnpListener);
                upnpService.removeAllRemoteDevices();
                upnpService.closeUpnpService(HomeApplication.getContext());
            }
        }
        if(NetUtils.isWifiEnabled(this)){
            if(handler == null) {
                handler = new MessageHandler(Looper.getMainLooper());
            }
            // Discovered devices reach the handler through this listener, and the handler's
            // code-123 branch reads a DeviceInfo from message.obj.
            upnpListener = new HandlerRegistryListener(handler);
            upnpService = UpnpServiceBiz.newInstance();
            Log.e("findError","Upnp已开启");
            // Built once per activity instance, and its device is wrapped in a DeviceItem stored
            // in HomeApplication.mediaServerItem. If the constructor throws, mediaServer stays
            // null, the next resume tries again, and loadMediaIntoContentTree skips tree building
            // meanwhile.
            if(mediaServer == null) {
                try {
                    mediaServer = new MediaServer(this);
                    mediaServer.getDevice();
                    HomeApplication.mediaServerItem = new DeviceItem(mediaServer.getDevice(), mediaServer.getDevice()
                            .getDetails().getFriendlyName(), mediaServer.getDevice().getDisplayString(), "(REMOTE) " + mediaServer
                            .getDevice().getType().getDisplayString());
                } catch (ValidationException e) {
                    e.printStackTrace();
                }
            }
            upnpService.addListener(upnpListener);
        } else {
            WarnDialog.show(this, "检测到Wifi已断开，请重新开启Wifi", false, null).show();
        }
        Log.e("findError","开始权限判断");
        // Runs on every resume. From API 23 this requests permissions each time, while mediaLoaded
        // keeps the content tree from being filled twice.
        if(!checkPermissions())
            return;

    }

    @Override
    protected void onStop() {
        super.onStop();
        bindMode = null;
    }

    @Override
    public void onConnected(SocketClient client) {
        if(handler != null) {
            Log.e("add-res", "已连接" + client.getAddress().getRemoteIP() + client.getRunningSocket());
            switch (client.getSocketType()) {
                case GlobalDef.SOCKETDATA_TYPE_CONNECTED:
                    SOLLETORHttpRequest.sendSocketMessage(getApplicationContext(), client, GlobalDef.SOCKETDATA_TYPE_CONNECTED, null);
                    break;
                case GlobalDef.SOCKETDATA_TYPE_AAA:
                    SOLLETORHttpRequest.sendSocketMessage(getApplicationContext(), client, GlobalDef.SOCKETDATA_TYPE_AAA, null);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDisconnected(SocketClient client) {
        Log.e("add-res","断了断了");
    }

    @Override
    public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
        try {
            Log.e("add-res-主界面回调", responsePacket.getMessage());
            String errorCode = new JSONObject(responsePacket.getMessage()).get("errorCode").toString();
            switch (client.getSocketType()) {
                case GlobalDef.SOCKETDATA_TYPE_HEARTBEAT:
                    // errorCode "0" resets the counter. errorCode "2" wipes the box state, sets
                    // the stored box info and card address to null and returns the button to
                    // unbound; any other code changes nothing.
                    if(errorCode.equals("0")){
                        responseCounter = 0;
                    }else{
                        if(errorCode.equals("2")) {
                            GlobalDef.curStbInfo.setSTBIp("");
                            GlobalDef.curStbInfo.setStbOnline(false);
                            GlobalDef.curStbInfo.setStbBinded(false);
                            GlobalDef.curStbInfo.setBindFlag(false);
                            GlobalDef.curStbInfo.setStbICCard("");
                            this.shareManager.storageObject(GlobalDef.SharePreferenceFileName,
                                    GlobalDef.ShareSTBInfo, null);
                            this.shareManager.storageObject(GlobalDef.SharePreferenceFileName,
                                    GlobalDef.ShareUserAddressMG, null);
                            updateBindButton();
                            Toast.makeText(getApplicationContext(),"该设备已被机顶盒移除", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case GlobalDef.SOCKETDATA_TYPE_AAA:
                    // The reply is accepted when errorCode is "0" and either the user picked this
                    // box by hand, the reply's card id equals the stored one, or bindMode is
                    // "autoBind" or "enterBind". For example, errorCode "0" with card "X", a
                    // stored card "" and bindMode "autoBind" binds to X. On acceptance the box IP,
                    // the current DeviceItem, the online and bound flags and the stored card
                    // address are all set.
                    String cardId = new JSONObject(responsePacket.getMessage()).get("ic").toString();
                    Log.e("add-res",responsePacket.getMessage());
                    if (errorCode.equals("0") && (manualBind == true ||cardId.equals(GlobalDef.curStbInfo.getStbICCard())
                            || bindMode.equals("autoBind") || bindMode.equals("enterBind"))){
                        GlobalDef.curStbInfo.setSTBIp(client.getAddress().getRemoteIP());
                        Device device = HomeApplication.deviceMap.get(client.getAddress().getRemoteIP());
                        HomeApplication.currentDeviceItem = new DeviceItem(device, device
                                .getDetails().getFriendlyName(), device.getDisplayString(), "(REMOTE) "
                                + device.getType().getDisplayString());
                        // The toast appears only for the first accepted reply after
                        // deviceConnected was reset.
                        if(!deviceConnected)
                            Toast.makeText(getApplicationContext(),"设备连接成功！", Toast.LENGTH_SHORT).show();
                        deviceConnected = true;
                        GlobalDef.curStbInfo.setStbOnline(true);
                        this.updateConnectionStatus();
                        connectingLayout.setVisibility(View.GONE);
                        // Cancelling both named timeouts keeps the 30-second and 7-second failure
                        // handlers from undoing this binding later.
                        ScheduleUtil.cancel("connecting");
                        ScheduleUtil.cancel("binding");
                        GlobalDef.curStbInfo.setStbICCard(cardId);
                        GlobalDef.curStbInfo.setStbBinded(true);
                        GlobalDef.curStbInfo.setBindFlag(true);
                        this.updateBindButton();
                        this.storageManager.storageObject(GlobalDef.SharePreferenceFileName,
                                GlobalDef.ShareUserAddressMG, cardId);
                    }else if(errorCode.equals("2")) {
                        GlobalDef.curStbInfo.setSTBIp("");
                        GlobalDef.curStbInfo.setStbOnline(false);
                        GlobalDef.curStbInfo.setStbBinded(false);
                        GlobalDef.curStbInfo.setBindFlag(false);
                        GlobalDef.curStbInfo.setStbICCard("");
                        this.shareManager.storageObject(GlobalDef.SharePreferenceFileName,
                                GlobalDef.ShareSTBInfo, null);
                        this.shareManager.storageObject(GlobalDef.SharePreferenceFileName,
                                GlobalDef.ShareUserAddressMG, null);
                        updateBindButton();
                        Toast.makeText(getApplicationContext(),"该设备已被机顶盒移除", Toast.LENGTH_SHORT).show();
                    }
                    Log.e("COUNTER", "回调" + this.responseCounter);
                    break;
                case GlobalDef.SOCKETDATA_TYPE_CONNECTED:
                    // Status "1" with the stored card id marks the box online. The bound flags and
                    // card address are written only if bindFlag was still false. Status "2" with
                    // the same card wipes everything, and a reply carrying a different card id
                    // changes nothing.
                    String status = new JSONObject(responsePacket.getMessage()).get("status").toString();
                    String syncCardId = new JSONObject(responsePacket.getMessage()).get("ic").toString();
                    Log.e("add-res", responsePacket.getMessage());
                    if (status.equals("1") && syncCardId.equals(GlobalDef.curStbInfo.getStbICCard())) {
                        GlobalDef.curStbInfo.setSTBIp(client.getAddress().getRemoteIP());
                        Device device = HomeApplication.deviceMap.get(client.getAddress().getRemoteIP());
                        HomeApplication.currentDeviceItem = new DeviceItem(device, device
                                .getDetails().getFriendlyName(), device.getDisplayString(), "(REMOTE) "
                                + device.getType().getDisplayString());
                        if (!deviceConnected)
                            Toast.makeText(getApplicationContext(),"设备连接成功！", Toast.LENGTH_SHORT).show();
                        deviceConnected = true;
                        GlobalDef.curStbInfo.setStbOnline(true);
                        this.updateConnectionStatus();
                        connectingLayout.setVisibility(View.GONE);
                        ScheduleUtil.cancel("connecting");
                        ScheduleUtil.cancel("binding");
                        if (!GlobalDef.curStbInfo.getBindFlag()) {
                            GlobalDef.curStbInfo.setStbBinded(true);
                            GlobalDef.curStbInfo.setBindFlag(true);
                            this.updateBindButton();
                            this.storageManager.storageObject(GlobalDef.SharePreferenceFileName,
                                    GlobalDef.ShareUserAddressMG, GlobalDef.curStbInfo.getStbICCard());
                        }
                    }else if(status.equals("2") && syncCardId.equals(GlobalDef.curStbInfo.getStbICCard())) {
                        GlobalDef.curStbInfo.setSTBIp("");
                        GlobalDef.curStbInfo.setStbOnline(false);
                        GlobalDef.curStbInfo.setStbBinded(false);
                        GlobalDef.curStbInfo.setBindFlag(false);
                        GlobalDef.curStbInfo.setStbICCard("");
                        this.shareManager.storageObject(GlobalDef.SharePreferenceFileName,
                                GlobalDef.ShareSTBInfo, null);
                        this.shareManager.storageObject(GlobalDef.SharePreferenceFileName,
                                GlobalDef.ShareUserAddressMG, null);
                        updateBindButton();
                        Toast.makeText(getApplicationContext(),"该设备已被机顶盒移除", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Meeting point for discovery results, the 5-second connecting timer, socket disconnects,
     * heartbeat ticks and Wi-Fi recovery, all handled on the main thread.
     */
    private class MessageHandler extends Handler {

        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Posted by the 5-second timer in showConnectingProgress to start a device search.
                case 1111:
                    MainActivity.this.startDeviceSearch();
                    break;
                // A discovered device. While the box is unflagged and the mode is not "scanBind",
                // the first arrival (arg1 0) is put off. On the second pass, more than one entry
                // in deviceMap turns into message 2 (choose from a list) instead of an automatic
                // connect.
                case 123://回调
                    ScheduleUtil.cancel("finding");
                    // A null mode becomes an empty string, so the equals calls below work on it
                    // and it counts as neither scan nor enter mode.
                    if(bindMode == null){
                        bindMode = "";
                    }
                    if(!GlobalDef.curStbInfo.getBindFlag()&& !bindMode.equals("scanBind")) {
                        if (message.arg1 == 0) {
                            // Waits for other boxes to answer on a thread of its own, then handles the device again
                            final Message waited = Message.obtain(message);
                            // arg1 set to 1 marks the second pass, so the copy skips the wait and
                            // reaches the device-count check. The wait is 500 ms, or 1500 ms in
                            // "enterBind" mode.
                            waited.arg1 = 1;
                            final boolean enterBind = bindMode.equals("enterBind") && (!GlobalDef.curStbInfo.getBindFlag());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(enterBind){
                                            Thread.sleep(1500);
                                        }else{
                                            Thread.sleep(500);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    waited.sendToTarget();
                                }
                            }).start();
                            break;
                        }
                        // For example, two boxes answering within the wait leave size 2, so
                        // message 2 is posted and no socket is opened. With a single box the code
                        // falls through to the connect.
                        if (HomeApplication.deviceMap.size() > 1) {
                            Message chooseDeviceMsg = Message.obtain(MainActivity.this.handler);
                            chooseDeviceMsg.what = 2;
                            chooseDeviceMsg.obj = 2;
                            chooseDeviceMsg.sendToTarget();
                            break;
                        }
                    }
                    // Every connect is gated by GlobalDef.isCanSearchDevice. The box IP is derived
                    // from the device's UDN string through StringTools.findIpByUdn.
                    if(handler != null && GlobalDef.isCanSearchDevice) {
                        DeviceInfo deviceInfo = (DeviceInfo) message.obj;
                        Log.e("add-res", "Main接收到添加的设备" + deviceInfo.toString() + deviceInfo.getDeviceInfo());
                        Device device = deviceInfo.getDevice();
                        String deviceUdn = device.getIdentity().toString();
                        deviceIp = StringTools.findIpByUdn(deviceUdn);
                        // While not resumed, an existing currentDeviceItem whose friendly name
                        // matches this device is rebuilt with the new Device object. A socket is
                        // opened only while resumed.
                        if(!isResumed && (HomeApplication.currentDeviceItem != null)) {
                            if((HomeApplication.currentDeviceItem.getDevice().getDetails().getFriendlyName()).equals(deviceInfo.toString())) {
                                HomeApplication.currentDeviceItem = new DeviceItem(device, device
                                        .getDetails().getFriendlyName(), device.getDisplayString(), "(REMOTE) "
                                        + device.getType().getDisplayString());
                                Log.e("add-res-refreshDevice","更新了一个设备");
                            }
                        }
                        if(GlobalDef.curStbInfo != null) {
                            if (isResumed) {
                                connectSocket(deviceIp);
                            }
                        }
                    }
                    break;
                case 2:
                    // Shows the box list only for an unbound, unflagged box while the screen is
                    // resumed. showDeviceListDialog ignores the call if its dialog already exists.
                    if((!GlobalDef.curStbInfo.getBindFlag()) && (!GlobalDef.curStbInfo.getStbBinded()) && isResumed) {
                        showDeviceListDialog();
                    }
                    break;
                case GlobalDef.MESSAGE_DISCONNECTED:
                    // While resumed, marks the box offline, shows the warning and stops the search
                    // timer. In the background the message is ignored entirely.
                    if(isResumed) {
                        GlobalDef.curStbInfo.setStbOnline(false);
                        MainActivity.this.updateConnectionStatus();
                        WarnDialog.show(MainActivity.this, "default", false, null).show();
                        if (searchTimer != null) {
                            searchTimer.cancel();
                            searchTimer.purge();
                            if (searchTimerTask != null)
                                searchTimerTask.cancel();
                            searchTimer = null;
                            searchTimerTask = null;
                        }
                    }
                    break;
                case GlobalDef.MESSAGE_HEARTBEAT:
                    // The reply to this send is handled under SOCKETDATA_TYPE_HEARTBEAT in
                    // onResponse.
                    if(isResumed)
                        SOLLETORHttpRequest.sendSocketMessage(getApplicationContext(), heartBeatClient, GlobalDef.SOCKETDATA_TYPE_HEARTBEAT, null);
                    break;
                case GlobalDef.MESSAGE_WIFICONNECTED:
                    // Wi-Fi came back, so every discovered device is forgotten and later connects
                    // use only devices found after the reconnect.
                    HomeApplication.deviceMap.clear();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        this.startDeviceSearch();

    }

    /**
     * Requires a connected Wi-Fi network, not only an enabled radio. It replaces curStbInfo with
     * an empty, unbound, offline StbInfo, forces bindMode to "autoBind", empties deviceMap and
     * asks UPnP to search; results then flow through the handler's code-123 branch. A 7-second
     * "binding" timeout reports failure unless an accepted socket reply cancels it first.
     */
    private void startDeviceSearch() {
        if (!this.isWifiNetworkConnected(getApplicationContext())) {
            WarnDialog.show(MainActivity.this, "检测到Wifi已断开，请重新开启Wifi", false, null).show();
            return;
        }
        if (( connectingLayout != null) && (connectingLayout.getVisibility() != View.VISIBLE)) {
            connectingLayout.setVisibility(View.VISIBLE);
        }
        // The earlier box object in memory is discarded. Stored preferences are not touched here.
        GlobalDef.curStbInfo = new StbInfo();
        GlobalDef.curStbInfo.setStbICCard("");
        GlobalDef.curStbInfo.setBindFlag(false);
        GlobalDef.curStbInfo.setStbBinded(false);
        GlobalDef.curStbInfo.setStbOnline(false);
        bindMode = "autoBind";
        HomeApplication.deviceMap.clear();
        upnpService.search();
        ScheduleUtil.run(MainActivity.this, "binding", 7000, new ScheduleUtil.ScheduleListener() {
                        @Override
                        public void task() {
                        }

                        @Override
                        public void runUi() {
                            // Skipped once Wi-Fi has been turned off at any point, because
                            // wifiWasDisabled stays true after that.
                            if (MainActivity.this.wifiWasDisabled == false) {
                                connectingLayout.setVisibility(View.GONE);
                                WarnDialog.show(MainActivity.this, "连接失败！\n请确保机顶盒与APP处于同一局域网内，并保持开机状态后重试！", false, null).show();
                                Toast.makeText(getApplicationContext(), "抱歉，未搜索到设备", Toast.LENGTH_SHORT).show();
                                ScheduleUtil.cancel("connecting");
                                ScheduleUtil.cancel("finding");
                            }
                        }
                    });
    }

    /**
     * Asks ConnectivityManager for the TYPE_WIFI network info. It returns false for a null context
     * or when no Wi-Fi info is reported.
     */
    private boolean isWifiNetworkConnected(Context ctx) {
        if(ctx != null){
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(wifiInfo != null)
                return wifiInfo.isConnected();
        }
        return false;
    }

    /**
     * On disable, and only while UPnP is running, marks the box offline and records the outage. On
     * enable after an outage, it polls every 5 seconds, starting after 5 seconds, until a Wi-Fi
     * connection exists, then posts MESSAGE_WIFICONNECTED and cancels the poll.
     */
    private class WifiStateReceiver extends WifiBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 0, which is WIFI_STATE_DISABLING, so such an intent
            // falls to the default branch and is ignored.
            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                case WifiManager.WIFI_STATE_DISABLED:
                    if(MainActivity.this.upnpService != null){
                        if(GlobalDef.curStbInfo != null) {
                            GlobalDef.curStbInfo.setStbOnline(false);
                        }
                        MainActivity.this.updateConnectionStatus();
                        wifiWasDisabled = true;
                        deviceConnected = false;
                    }
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    // An enable event with no recorded outage is ignored. This includes the sticky
                    // WIFI_STATE_CHANGED broadcast delivered right after registration.
                    if (wifiWasDisabled == false) {
                        break;
                    }
                    // Each enable event creates its own Timer, and the timer cancels itself from
                    // its own task once the phone is connected.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(isWifiNetworkConnected(getApplicationContext()) && (wifiWasDisabled == true)) {
                                Log.e("add-res-wifi重连", "WIFI重连");
                                Message message = handler.obtainMessage();
                                message.what = GlobalDef.MESSAGE_WIFICONNECTED;
                                handler.sendMessage(message);
                                timer.purge();
                                timer.cancel();
                            }
                        }
                    }, 5 * 1000, 5 * 1000);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on a worker thread. It first records video paths and starts thumbnail generation. Then,
     * if the media server has an address and the tree is not filled yet, it adds every external
     * video and every image over 700000 bytes to the root container, and registers each in
     * ContentTree under the same id that ends the item's URL.
     */
    private void loadMediaIntoContentTree() {
        queryVideoList();
        generateVideoThumbnails();
        if(this.mediaServer == null || this.mediaServer.getAddress() == null){
            return;
        }
        if(mediaLoaded){
            return;
        }
        ContentNode rootNode = ContentTree.getRootNode();
        Container videosContainer = new Container();
        videosContainer.setClazz(new DIDLObject.Class("object.container"));
        videosContainer.setId("1");
        videosContainer.setParentID("0");
        videosContainer.setTitle("Videos");
        videosContainer.setRestricted(true);
        videosContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        videosContainer.setChildCount(0);
        String[] videoProjection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.DESCRIPTION
        };
        Cursor videoCursor;

        Log.e("findError","存储视频文件信息");
        // The cursor is walked from its last row back to its first, and each video becomes one
        // item.
        videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, null);
        Log.e("findError","设置视频信息查询游标");
        if(videoCursor.moveToLast()) {
            do {
                String itemId = "video-item-" + videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
                String title = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String author = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                String videoFilePath = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String mimeType = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                long videoSize = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.SIZE));
                long duration = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DURATION));
                String resolution = videoCursor.getString(videoCursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.RESOLUTION));
                String description = videoCursor.getString(videoCursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DESCRIPTION));

                Res res = new Res(new MimeType(mimeType.substring(0, mimeType.indexOf('/')), mimeType.substring((mimeType.indexOf('/') + 1))), videoSize, "http://" + this.mediaServer.getAddress() + "/" + itemId);
                // Milliseconds become hours:minutes:seconds without zero padding. For example,
                // 3725000 ms gives 1:2:5.
                res.setDuration(Long.valueOf(duration / 3600000) + ":" + Long.valueOf((duration % 3600000)/60000) + ":" + Long.valueOf((duration % 60000)/1000));
                res.setResolution(resolution);
                VideoItem videoItem = new VideoItem(itemId, "1", title, author, res);
                // Same path that generateVideoThumbnails writes for this file and id. That
                // background thread may still be writing the file when this album-art URL is
                // published.
                String thumbFilePath = ImageUtil.getSaveVideoFilePath(videoFilePath, itemId);
                videoItem.addProperties(new DIDLObject.Property[]{new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create("http://" + this.mediaServer.getAddress() + "//" + thumbFilePath))});
                videoItem.setDescription(description);

                // The item carries parent id "1", but it is added to the root container, whose
                // child count is raised by hand for each item.
                rootNode.getContainer().addItem(videoItem);
                rootNode.getContainer().setChildCount(rootNode.getContainer().getChildCount() + 1);
                ContentNode videoNode = new ContentNode(itemId, videoItem, videoFilePath);
                ContentTree.addNode(itemId, videoNode);
            } while (videoCursor.moveToPrevious());
            Log.e("findError","查询视频完成");
        }
        videoCursor.close();

        Log.e("findError","设置缩略图游标");
        // Maps image id to thumbnail file path. Column 0 is read as the id and column 1 as the
        // path, following thumbnailProjection's order.
        Cursor thumbnailCursor = this.managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbnailProjection, null, null, null);
        final HashMap<Integer,String> thumbnailPaths = new HashMap<>();
        if (thumbnailCursor != null && thumbnailCursor.moveToFirst()) {
            do {
                thumbnailPaths.put(thumbnailCursor.getInt(0), thumbnailCursor.getString(1));
            } while (thumbnailCursor.moveToNext());
            Log.e("findError","缩略图信息查询完成");
        }
        Log.e("findError", "设置图片信息游标");
        Container imageContainer = new Container("3", "0", "Images", "GNaP MediaServer", new DIDLObject.Class("object.container"), 0);
        imageContainer.setRestricted(true);
        imageContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        String[] imageProJection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DESCRIPTION
        };
        Cursor imageCursor;
        // Only images over 700000 bytes, sorted ascending by modification time. Walking from the
        // last row adds the most recently modified images first.
        imageCursor = this.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProJection, MediaStore.Images.Media.SIZE + " >700000 ", null, MediaStore.Images.Media.DATE_MODIFIED);
        Log.e("findError","查询图片信息"+ imageCursor.getCount());
        try {
            if (imageCursor.moveToLast()) {
                do {
                    int imageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String itemId = "image-item-" + imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String title = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                    // Spaces in the path become %20 before the path is stored in the ContentNode;
                    // thumbnail paths get the same treatment below.
                    String imagePath = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)).replaceAll(" ","%20");
                    String mimeType = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
                    long imageSize = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                    Log.e("findError", "" + imageSize);
                    String url = "http://" + this.mediaServer.getAddress() + "/" + itemId;
                    Res res = new Res(new MimeType(mimeType.substring(0, mimeType.indexOf('/')), mimeType.substring((mimeType.indexOf('/') + 1))), imageSize, url);
                    ImageItem imageItem = new ImageItem(itemId, String.valueOf(imageContainerId), title, "unkown", res);

                    if (thumbnailPaths.containsKey(imageId)) {
                        String thumbFilePath = thumbnailPaths.get(imageId).replaceAll(" ","%20");
                        Log.i("MainActivity", " image thumb:" + imageCursor.getPosition() + thumbFilePath);
                        // The album-art URL is the server address followed directly by the
                        // thumbnail's absolute path, which supplies the separating '/'.
                        imageItem.addProperties(new DIDLObject.Property[]{new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create("http://" + this.mediaServer.getAddress() + thumbFilePath))});
                    }
                    Log.e("findError", "内容节点");
                    rootNode.getContainer().addItem(imageItem);
                    rootNode.getContainer().setChildCount(rootNode.getContainer().getChildCount() + 1);
                    ContentNode imageNode = new ContentNode(itemId, imageItem, imagePath);
                    ContentTree.addNode(itemId, imageNode);
                    Log.e("findError", "节点添加完成" +imageCursor.getPosition());
                } while (imageCursor.moveToPrevious());
                Log.e("findError","图片信息查询完成");
            }
            // Set only after the image loop completes. An exception inside it leaves mediaLoaded
            // false, so a later grant or old-API resume runs the whole load again.
            mediaLoaded = true;
        } catch (Exception e){
            Log.e("findError",e.getMessage());
        }
    }


    /**
     * Column order matters: the loader reads the image id by index 0 and the file path by index 1.
     */
    private String[] thumbnailProjection = {
            MediaStore.Images.Thumbnails.IMAGE_ID,
            MediaStore.Images.Thumbnails.DATA
    };

    /**
     * Builds videoList as one single-entry map per video, from "video-item-<_ID>" to the file
     * path. These ids match the ones used in the content tree, so each thumbnail path lines up
     * with its item. A null or empty cursor leaves the list empty.
     */
    private void queryVideoList() {
        videoList = new ArrayList<>();
        String videoProjection[] = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION
        };
        Cursor cursor = HomeApplication.appContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String itemId = "video-item-" + cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                String videoFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                Map<String, String> urlMap = new HashMap<>();
                urlMap.put(itemId, videoFilePath);
                videoList.add(urlMap);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Writes a thumbnail for each video on a background thread, at the path from
     * ImageUtil.getSaveVideoFilePath. A failure for one file is printed and the loop moves on to
     * the next. An empty list starts no thread.
     */
    private void generateVideoThumbnails() {
        if (videoList != null) {
            if (videoList.size() == 0) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < videoList.size(); i++) {
                        Map<String, String> urlMap = videoList.get(i);
                        for (Map.Entry<String, String> entry : urlMap.entrySet()) {
                            Bitmap bitmap = ImageUtil.getThumbnailForVideo(entry.getValue());
                            String savedVideoFilePath = ImageUtil.getSaveVideoFilePath(entry.getValue(), entry.getKey());
                            try {
                                ImageUtil.saveBitmapWithFilePathSuffix(bitmap, savedVideoFilePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    private void checkForAppUpdate() {
        // 检查APP是否需要更新
        final String version = OsUtil.getVersion(getApplicationContext());
        String url = GlobalDef.UrlAppUpdate;
        String tag = "IBANK";
        HashMap<String, String> param = new HashMap<>();

        SOLLETORHttpRequest.post(url, tag, param, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {

            }

            @Override
            public void onResponse(String s, int i) {
                handleUpdate(s, i);
            }

            public void handleUpdate(String response, int i) {
                AppUpdate appUpdate = new Gson().fromJson(response, AppUpdate.class);
                //判断是否需要更新
                if (OsUtil.compareVersion(appUpdate.getVersion(), version) == 1) {
                    //判断是否强制更新
                    if (appUpdate.isNecessary()) {
                        showUpdateDialog(R.layout.dialog_update_necessary, appUpdate);
                    } else {
                        showUpdateDialog(R.layout.dialog_update_unnecessary, appUpdate);
                    }
                }
            }
        });
    }

    /**
     * The layout id both inflates the content and selects which buttons to wire. The mandatory
     * layout cannot be cancelled, and its only button opens the download URL while leaving the
     * dialog up, so this screen stays blocked. The optional layout can be dismissed.
     */
    private void showUpdateDialog(int id, final AppUpdate update) {
        final Dialog dialog = new Dialog(MainActivity.this, R.style.WarnDialogTheme);
        View contentView = LayoutInflater.from(MainActivity.this).inflate(id, null);
        dialog.setTitle(null);
        dialog.setContentView(contentView);
        switch (id) {
            case R.layout.dialog_update_necessary:
                Button update_necessary = (Button) contentView.findViewById(R.id.btn_necessaryupdatedialog_update);
                dialog.setCancelable(false);
                ((TextView) contentView.findViewById(R.id.tv_necessaryupdatedialog_description))
                        .setText(update.getDescription());

                update_necessary.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The mandatory dialog has no other button that prepares the download intent
                        if (updateIntent == null) {
                            updateIntent = new Intent("android.intent.action.VIEW", Uri.parse(update.getUrl()));
                            updateIntent.addCategory("android.intent.category.BROWSABLE");
                        }
                        MainActivity.this.startActivity(updateIntent);
                    }
                });
                dialog.show();
                break;
            case R.layout.dialog_update_unnecessary:
                Button btn_cancel = (Button) contentView.findViewById(R.id.btn_unnecessaryupdatedialog_cancel);
                Button btn_update = (Button) contentView.findViewById(R.id.btn_unnecessaryupdatedialog_update);
                ((TextView) contentView.findViewById(R.id.tv_unnecessaryupdatedialog_description))
                        .setText(update.getDescription());
                // Shown before its listeners are attached. Both listeners are set within the same
                // main-thread call, so no click can be handled in between.
                dialog.show();

                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btn_update.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // First tries a VIEW intent typed text/html. Any exception from that
                        // attempt leads to an untyped VIEW retry, and a failure of the retry is
                        // not caught.
                        try {
                            updateIntent = new Intent();
                            updateIntent.setAction("android.intent.action.VIEW");
                            Uri content_uri_browsers = Uri.parse(update.getUrl());
                            updateIntent.setDataAndType(content_uri_browsers, "text/html");
                            updateIntent.addCategory("android.intent.category.BROWSABLE");
                            MainActivity.this.startActivity(updateIntent);
                        } catch (Exception e) {
                            updateIntent = new Intent();
                            updateIntent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(update.getUrl());
                            updateIntent.setData(content_url);
                            updateIntent.addCategory("android.intent.category.BROWSABLE");
                            MainActivity.this.startActivity(updateIntent);
                        }

                    }
                });
                break;
        }
    }

    /**
     * Does nothing while a list dialog already exists; the field is reset to null on dismiss.
     * Friendly names from deviceMap fill the list, and the map keys are kept in the same order in
     * udns. A click at position p therefore connects to the IP derived from key p, with manualBind
     * set so the AAA reply is accepted.
     */
    private void showDeviceListDialog() {
        final List <String> udns = new ArrayList<>();
        if (deviceListDialog == null) {
            deviceListDialog = new DialogUtil(MainActivity.this)
                    .createAppDialog1(R.layout.dialog_devicelist, R.anim.dialog_anim_show, Gravity.CENTER);
            ListView deviceListView = (ListView) deviceListDialog.findViewById(R.id.lv_devicelist_dialog);
            ArrayAdapter<String> deviceAdapter =
                    new ArrayAdapter<>(this.getApplicationContext(),
                            android.R.layout.simple_expandable_list_item_1);
            Device device;
            for (Map.Entry<String, Device> dev : HomeApplication.deviceMap.entrySet()) {
                device = dev.getValue();
                deviceAdapter.add(device.getDetails().getFriendlyName());
                udns.add(dev.getKey());
            }
            deviceListView.setAdapter(deviceAdapter);
            deviceListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    deviceListDialog = null;
                    if(connectingLayout != null && connectingLayout.getVisibility() == View.VISIBLE) {
                        connectingLayout.setVisibility(View.GONE);
                    }
                }
            });
            deviceAdapter.notifyDataSetChanged();
            deviceListDialog.show();
            // Opening the list hides the progress overlay and cancels both failure timeouts, so
            // time spent waiting on the user does not count as a failed search.
            if(connectingLayout != null && connectingLayout.getVisibility() == View.VISIBLE){
                connectingLayout.setVisibility(View.GONE);
                ScheduleUtil.cancel("connecting");
                ScheduleUtil.cancel("binding");
            }
            deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MainActivity.this.manualBind = true;
                    connectSocket(StringTools.findIpByUdn(udns.get(position)));
                    deviceListDialog.dismiss();
                }
            });
            Button btn_scan = (Button) deviceListDialog.findViewById(R.id.btn_scan);
            btn_scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the mode before opening the QR capture screen, and the dialog is
                    // dismissed right after.
                    bindMode = null;
                    MainActivity.this.startActivity(new Intent(MainActivity.this, CaptureActivity.class));
                    deviceListDialog.dismiss();
                }
            });
        }
    }
}
