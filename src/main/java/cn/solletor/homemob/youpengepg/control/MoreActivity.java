/*
 * Lists a program's episodes in a grid and, when one is tapped, connects a socket to the current
 * set-top box before asking the server where playback should start. A tap connects the socket and
 * shows the overlay. The connect callback sends a heartbeat, the first reply hands off to
 * PlayFlowLoader with playHandler, and a 1 from that handler starts the resume lookup in
 * requestPlayInfo. The lookup either plays the tapped episode at once or offers a
 * resume-or-restart dialog. selectedIndex carries the tapped position across these asynchronous
 * steps, and the socket is dropped once a path ends in playback, the dialog or an error.
 */
package cn.solletor.homemob.youpengepg.control;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.socketclient.SocketClient;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientAddress;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientDelegate;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketResponsePacket;
import cn.solletor.homemob.homecontrol.utils.StringTools;
import cn.solletor.homemob.homecontrol.widget.WarnDialog;
import cn.solletor.homemob.youpengepg.constant.UrlConstants;
import cn.solletor.homemob.youpengepg.adapter.EpisodeRecyclerAdapter;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;
import cn.solletor.homemob.youpengepg.request.PlayFlowLoader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.Call;

/**
 * One instance serves as the socket delegate for connection events and as the click listener for
 * the episode grid.
 */
public class MoreActivity extends AppCompatActivity implements SocketClientDelegate,
        EpisodeRecyclerAdapter.OnEpisodeClickListener {

    // data
    private ProgramInfo videoInfo;
    /**
     * Sets only the grid's column count; the network requests below read
     * VideoDetailedInformationActivity.isVariety instead.
     */
    private boolean isVariety;
    private SocketClient socketClient;
    private Handler playHandler;
    /**
     * Set by the first socket reply and never cleared in this class, so onDisconnected warns only
     * when the box never answered.
     */
    private boolean isReceivePacket;

    // layout
    private RecyclerView episodeRecycler;
    private EpisodeRecyclerAdapter episodeAdapter;

    private RelativeLayout connectingLayout;
    /**
     * Position of the tapped episode, kept from the tap until requestPlayInfo; both the request
     * parameters and the play call read it.
     */
    private int selectedIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        initData();
        initViews();
    }

    private void initData() {
        videoInfo = (ProgramInfo) getIntent().getSerializableExtra("videoInfo");
        // Without the extra, it falls back to the static flag on VideoDetailedInformationActivity.
        isVariety = getIntent().getBooleanExtra("isVariety", VideoDetailedInformationActivity.isVariety);

        // GlobalDef.curStbInfo must already hold the chosen box; the socket is built once here and
        // reused for every tap.
        SocketClientAddress address = new SocketClientAddress(GlobalDef.curStbInfo.getSTBIp(), GlobalDef.RemoterPort);
        socketClient = new SocketClient(address);
        socketClient.setCharsetName("UTF-8");
        socketClient.registerSocketClientDelegate(this);
        // Runs on the main looper, so the toasts and view changes below are safe from any posting
        // thread. 0 means not authorised: hide the overlay and drop the socket. 1 means go on to
        // the resume lookup. 404 (a network error) hides the overlay and drops the socket too.
        playHandler = new Handler(getMainLooper()){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        Toast.makeText(MoreActivity.this, "节目未授权", Toast.LENGTH_SHORT).show();
                        connectingLayout.setVisibility(View.GONE);
                        socketClient.disconnect();
                        break;
                    case 1:
                        requestPlayInfo();
                        break;
                    case 404:
                        connectingLayout.setVisibility(View.GONE);
                        socketClient.disconnect();
                        break;
                }
            }
        };
    }

    private void initViews() {
        episodeRecycler = (RecyclerView) findViewById(R.id.rv_moreactivity_episode);
        connectingLayout = (RelativeLayout) findViewById(R.id.rl_moreactivity_connecting);
        // videoInfo must have arrived in the intent, since its episode list backs the adapter.
        episodeAdapter = new EpisodeRecyclerAdapter(getApplicationContext(), isVariety, videoInfo.getEpisodes());
        // Variety shows get three columns, series five.
        if (isVariety) {
            episodeRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        } else {
            episodeRecycler.setLayoutManager(new GridLayoutManager(this, 5));
        }
        episodeAdapter.setListener(this);
        episodeRecycler.setAdapter(episodeAdapter);
    }

    /**
     * Only the close button's id is handled; any other view does nothing.
     */
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.ib_moreactivity_close:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // A tap while a connection is open is ignored and leaves selectedIndex unchanged.
        if (!socketClient.isConnected()) {
            this.selectedIndex = position;
            // Set before connect() so the new connection starts with a 10000 ms (10 s) no-reply
            // limit.
            socketClient.getHeartBeatHelper().setRemoteNoReplyAliveTimeout(10000L);
            socketClient.connect();
            connectingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示继续播放时的dialog
     *
     * @param sid  集数
     * @param time 播放到某时间秒数
     */
    private void showResumeDialog(final String sid, final long time) {
        // Once the choice rests with the user the box link is not needed, so it is closed before
        // the dialog opens.
        socketClient.disconnect();
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        if (!dialog.isShowing()) {
            dialog.show();
        }
        if (dialog.getWindow() == null) {
            return;
        }
        // The custom layout goes in after show(), because an AlertDialog installs its own content
        // when first shown and would overwrite anything set earlier.
        dialog.getWindow().setContentView(R.layout.pop_user);
        TextView text = (TextView) dialog.findViewById(R.id.tv_msg);
        Button restartButton = (Button) dialog.findViewById(R.id.btn_cancle);
        restartButton.setText("重新播放");
        // For example, sid "3" with a saved time of 125 s names episode 3 and the text
        // StringTools.secToTime gives for 125.
        text.setText("您上次观看到第" + sid + "集" + StringTools.secToTime(time) + "是否继续观看？");
        Button resumeButton = (Button) dialog.findViewById(R.id.btn_sure);
        resumeButton.setText("立即续播");

        if (text != null && restartButton != null && resumeButton != null) {
            // 重新播放
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Restart asks for playback with index 0 and no start time.
                    SOLLETORHttpRequest.getPlayUrl(MoreActivity.this, videoInfo,
                            VideoDetailedInformationActivity.isVariety, 0, null, playHandler);
                }
            });

            // 立即续播
            resumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // sid is 1-based text, so "3" plays episode index 2 from the saved time.
                    SOLLETORHttpRequest.getPlayUrl(MoreActivity.this, videoInfo,
                            VideoDetailedInformationActivity.isVariety, Integer.parseInt(sid) - 1, StringTools.secToTime(time), playHandler);
                }
            });
        }
    }

    private void requestPlayInfo() {
        try {
            final HashMap<String, String> params = new HashMap<>();
            // mid and fid both come from the tapped episode; an index outside the list throws into
            // the catch below.
            params.put("mid", videoInfo.getEpisodes().get(selectedIndex).getMediaId());
            // The poster URL is URL-encoded as UTF-8 for the detailurl field.
            params.put("detailurl", URLEncoder.encode(videoInfo.getPosterUrl(), "utf-8"));
            params.put("fid", videoInfo.getEpisodes().get(selectedIndex).getFileId());
            params.put("mtype", videoInfo.getSubtitle());
            // A series sends its real count and 1-based position, e.g. selectedIndex 2 of 10
            // episodes gives totalsid 10 and sid 3; a variety show sends 1 and 1.
            if (!VideoDetailedInformationActivity.isVariety) {
                params.put("totalsid", videoInfo.getEpisodes().size() + "");
                params.put("sid", (selectedIndex + 1) + "");
            } else {
                params.put("totalsid", "1");
                params.put("sid", "1");
            }
            params.put("hid", GlobalDef.curStbInfo.getStbICCard());
            params.put("datetime", String.valueOf(System.currentTimeMillis()));

            params.put("title", videoInfo.getName());

            // First call: asks for the saved play position of this episode.
            SOLLETORHttpRequest.get(UrlConstants.resumeCtype2Url, params, new StringCallback() {

                @Override
                public void onError(Call call, Exception e, int id) {
                    Toast.makeText(getApplicationContext(),
                            "抱歉，网络似乎出了点小问题，请重新尝试~", Toast.LENGTH_SHORT).show();
                    connectingLayout.setVisibility(View.GONE);
                    socketClient.disconnect();
                }

                @Override
                public void onResponse(String response, int id) {
                    handleSavedPlayTime(response, id);
                }

                public void handleSavedPlayTime(String result, int id) {
                    JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                    // The saved position in seconds is read from the reply's "error" field; the
                    // decision after the second call rests on this value.
                    final long playTime = object.get("error").getAsLong();
                    connectingLayout.setVisibility(View.GONE);
                    // A position of 0 is sent as "1" and any other value as itself, so 125 gives
                    // "&playtime=125".
                    String playTimeText = playTime == 0 ? "1" : (playTime + "");
                    String url = UrlConstants.resumeCtype2Url + "&playtime=" + playTimeText;
                    // The second call reuses the same params, with the playtime appended to the
                    // URL.
                    SOLLETORHttpRequest.get(url, params, new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // The overlay was already hidden after the first reply, so only the
                            // socket is dropped here.
                            Toast.makeText(getApplicationContext(),
                                    "抱歉，网络似乎出了点小问题，请重新尝试~", Toast.LENGTH_SHORT).show();
                            socketClient.disconnect();
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            handlePlayUrl(response, id);
                        }

                        public void handlePlayUrl(String result, int id) {
                            // With no saved position, play the tapped episode right away.
                            // Otherwise let the user choose between resuming and restarting.
                            if (playTime == 0) {
                                SOLLETORHttpRequest.getPlayUrl(MoreActivity.this, videoInfo, VideoDetailedInformationActivity.isVariety, selectedIndex, null, playHandler);
                                socketClient.disconnect();
                            } else {
                                showResumeDialog("" + (selectedIndex + 1), playTime);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Exceptions raised while the parameters are built, such as from encoding or indexing,
            // are logged and the socket is closed.
            Log.e("socketError2", String.valueOf(e.getMessage()));
            socketClient.disconnect();
        }
    }

    @Override
    public void onConnected(SocketClient client) {
        // The first message on a new connection is a heartbeat; onResponse below reacts to
        // whatever the box sends back.
        SOLLETORHttpRequest.sendSocketMessage(getApplicationContext(), socketClient, GlobalDef.SOCKETDATA_TYPE_HEARTBEAT, null);
    }

    @Override
    public void onDisconnected(SocketClient client) {
        // Runs for every disconnect, including those this class requests, so the overlay ends
        // hidden on each path.
        connectingLayout.setVisibility(View.GONE);
        if (!isReceivePacket) {
            WarnDialog.show(this, "default", false, null).show();
        }
    }

    @Override
    public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
        // Each reply from the box restarts the play flow, passing index 0 and playHandler.
        isReceivePacket = true;
        PlayFlowLoader.loadPlayFlow(MoreActivity.this, videoInfo, VideoDetailedInformationActivity.isVariety, 0, playHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session start and stop are paired between onResume and onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen hears no more of the box, and its connection or attempt ends.
        socketClient.removeSocketClientDelegate(this);
        socketClient.disconnect();
    }
}
