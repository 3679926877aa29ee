/*
 * Shows the details of one programme, chosen through the static currentMovieId, and starts its
 * playback on the set-top box. Creation fires HTTP requests for the film detail, or for the series
 * detail when the film reports stype "1", and for the favourite and like state. Once the detail is
 * parsed it is stored in movieInfo and bound to the views. Tapping play or an episode opens a
 * socket to GlobalDef.curStbInfo; the connect sends a heartbeat, the reply runs PlayFlowLoader,
 * and a code of 1 posted to playHandler runs startPlayback. startPlayback records the play over
 * HTTP and then either plays at once or asks whether to resume, branching on resumeRequested and
 * selectedIndex, which the click handlers set just before connecting.
 */
package cn.solletor.homemob.youpengepg.control;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.service.WifiBroadcastReceiver;
import cn.solletor.homemob.homecontrol.socketclient.SocketClient;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientAddress;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketClientDelegate;
import cn.solletor.homemob.homecontrol.socketclient.helper.SocketResponsePacket;
import cn.solletor.homemob.homecontrol.utils.StringTools;
import cn.solletor.homemob.homecontrol.widget.WarnDialog;
import cn.solletor.homemob.youpengepg.constant.UrlConstants;
import cn.solletor.homemob.youpengepg.adapter.EpisodeAdapter;
import cn.solletor.homemob.youpengepg.request.PlayFlowLoader;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;
import cn.solletor.homemob.youpengepg.widget.HorizontalListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;

/**
 * Implements SocketClientDelegate so the socket client it creates reports connect, disconnect and
 * each reply back to this activity, where they drive the playback chain.
 */
public class VideoDetailedInformationActivity extends AppCompatActivity implements SocketClientDelegate {

    /**
     * Must be set before the activity is created, because onCreate puts it straight into the
     * detail, favourite and like request URLs; the like toggle also reads it directly instead of
     * movieInfo.
     */
    public static String currentMovieId;
    /**
     * Passed to PlayFlowLoader and getPlayUrl; when true every playback report sends totalsid and
     * sid as "1" instead of the episode count and number.
     */
    public static boolean isVariety;
    //电影综述
    private ImageView coverImage;
    private TextView nameText;
    private TextView tagText;
    private TextView directorText;
    private TextView actorText;
    private TextView introduceText;
    //电影选集
    private HorizontalListView episodeList;
    /**
     * Built in the detail callbacks with false for a film and true for a series, always over the
     * same list held in episodes.
     */
    private EpisodeAdapter episodeAdapter;

    private ImageButton collectButton;//电影收藏按钮
    private ImageButton likeButton;//点赞按钮
    /**
     * Visible from findViews until a detail response or error arrives, then shown again while a
     * socket connect is pending.
     */
    private RelativeLayout connectingLayout;
    /**
     * Shown when a detail request fails; clicking it reruns initSocketAndHandler.
     */
    private ImageView reconnectImage;

    /**
     * Null until a detail response has been parsed; the collect click checks for null, while
     * startPlayback and the More screen use it as is.
     */
    private ProgramInfo movieInfo;//影片数据
    /**
     * Scratch holder reused while parsing each episode, so afterwards it points at the last
     * episode added.
     */
    private ProgramInfo.Episode currentEpisode;
    /**
     * The same list instance is handed to movieInfo and to the adapter, so both see identical
     * entries.
     */
    private ArrayList<ProgramInfo.Episode> episodes;
    private boolean collected; //当前影片是否已被收藏,默认为false
    private boolean liked;//是否已点赞
    /**
     * Set to true by the play button and to false by an episode click; startPlayback picks its
     * branch from it.
     */
    private boolean resumeRequested;//是否在连接以后进行断点播放
    /**
     * Zero-based list position of the tapped episode; the server receives it as sid selectedIndex
     * + 1, so position 2 is sent as "3".
     */
    private int selectedIndex;

    private WifiBroadcastReceiver wifiReceiver;

    private SocketClient socketClient;
    /**
     * Only ever set to true, by the first socket reply; after that, later disconnects no longer
     * show the warning dialog.
     */
    private boolean hasResponded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initSocketAndHandler starts HTTP requests whose callbacks touch the views assigned by
        // findViews, so this order depends on those callbacks running after onCreate has returned.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailedinformation_youpengepg);
        initSocketAndHandler();
        findViews();
    }

    /**
     * Also called by the reconnect image. Each call reissues both detail and status requests and
     * replaces socketClient and playHandler with new instances, so anything holding the old
     * handler posts to an object no longer stored here.
     */
    private void initSocketAndHandler() {

        loadFilmDetail();
        loadUserStatus();//电影是否已被收藏、点赞
        //initialize the client
        SocketClientAddress socketClientAddress = new SocketClientAddress(GlobalDef.curStbInfo.getSTBIp(), GlobalDef.RemoterPort);
        socketClient = new SocketClient(socketClientAddress);
        // Socket text is encoded and decoded as UTF-8.
        socketClient.setCharsetName("UTF-8");
        //here we register a delegate to get some useful callback
        socketClient.registerSocketClientDelegate(this);
        // Codes are posted by the loaders that receive playHandler. 1 runs startPlayback, 0 drops
        // the connection and reports the programme as unauthorised, and 404 (a network error)
        // hides the overlay and drops the connection; other codes are ignored. Bound to the main
        // looper so these view changes run on the UI thread.
        playHandler =new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        socketClient.disconnect();
                        Toast.makeText(VideoDetailedInformationActivity.this, "节目未授权", Toast.LENGTH_SHORT).show();
                        connectingLayout.setVisibility(View.GONE);
                        break;
                    case 1:
                        startPlayback();
                        break;
                    case 404:
                        connectingLayout.setVisibility(View.GONE);
                        socketClient.disconnect();
                        break;
                    default:
                        break;
                }
            }
        };

    }
    /**
     * Assigned in initSocketAndHandler and handed to PlayFlowLoader and every getPlayUrl call,
     * which report results back through it.
     */
    private Handler playHandler;
    /**
     * setSelected(true) on the text views is what lets a TextView with marquee ellipsizing scroll
     * its overlong text.
     */
    private void findViews() {
        coverImage = (ImageView) findViewById(R.id.iv_videodetailedinformationactivity_cover);
        coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        nameText = (TextView) findViewById(R.id.tv_videodetailedinformationactivity_name);
        nameText.setSelected(true);
        tagText = (TextView) findViewById(R.id.tv_videodetailedinformationactivity_tag);
        tagText.setSelected(true);
        directorText = (TextView) findViewById(R.id.tv_videodetailedinformationactivity_directordata);
        directorText.setSelected(true);
        actorText = (TextView) findViewById(R.id.tv_videodetailedinformationactivity_actordata);
        actorText.setSelected(true);
        introduceText = (TextView) findViewById(R.id.tv_videodetailedinformationactivity_introduce);
        introduceText.setMovementMethod(ScrollingMovementMethod.getInstance());//可滚动
        introduceText.setSelected(true);
        episodeList = (HorizontalListView) findViewById(R.id.hlv_videotailedinformationactivity_episode);
        //按钮
        collectButton = (ImageButton) findViewById(R.id.ib_videodetailedinformationactivity_collect);
        likeButton = (ImageButton) findViewById(R.id.ib_videodetailedinformationactivity_like);

        connectingLayout = (RelativeLayout) findViewById(R.id.rl_videoinfoactivity_connecting);
        // The overlay covers the screen from the start until the first detail callback hides it.
        connectingLayout.setVisibility(View.VISIBLE);
        reconnectImage = (ImageView) findViewById(R.id.iv_videodetailedinformationactivity_recon);
    }

    /**
     * Called only from the two detail callbacks, after movieInfo and episodeAdapter have been
     * assigned, so the click listener can rely on movieInfo having episodes.
     */
    private void bindMovieDetail() {
        ImageLoader.getInstance().displayImage(movieInfo.getImgUrl(), coverImage);
        nameText.setText(movieInfo.getFilmName());
        tagText.setText(movieInfo.getTag());
        directorText.setText(movieInfo.getDirector());
        actorText.setText(movieInfo.getActor());
        introduceText.setText(movieInfo.getIntroduction());
        episodeList.setAdapter(episodeAdapter);
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Taps while a connection is already open are ignored. Otherwise the index is
                // stored before connecting, because startPlayback reads it only after the connect,
                // heartbeat reply and handler round trip have completed.
                if (!socketClient.isConnected())
                {
                    selectedIndex = position;
                    resumeRequested = false;
                    // 1000 * 10 = 10000 ms without a reply before the heartbeat helper gives up;
                    // the play button path does not set this, so it keeps whatever timeout the
                    // helper already has.
                    socketClient.getHeartBeatHelper().setRemoteNoReplyAliveTimeout(1000 * 10);
                    socketClient.connect();//连接成功后加载断点URL
                    connectingLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 加载普通影片详细数据
     */
    private void loadFilmDetail() {

        // Fetches the film record. A response missing a key, holding the wrong JSON type or
        // carrying a downUrl without "&" throws inside the try, which ends in the off-shelf
        // dialog.
        SOLLETORHttpRequest.get(UrlConstants.filmDetailUrl + currentMovieId, new StringCallback()
        {
            @Override
            public void onError(Call call, Exception e, int i) {
                // A network failure offers the reconnect image instead of leaving the overlay on
                // screen.
                connectingLayout.setVisibility(View.GONE);
                reconnectImage.setVisibility(View.VISIBLE);
                reconnectImage.setBackgroundResource(R.drawable.epgnoconnection);
            }
            @Override
            public void onResponse(String response, int id)
            {
                try {
                    reconnectImage.setVisibility(View.GONE);
                    connectingLayout.setVisibility(View.GONE);
                    // toString() on a JSON string gives it with its quotes, for example "1" with
                    // surrounding double quotes; each field below strips every double quote to get
                    // the bare text, which also removes any quote characters inside the value.
                    JsonObject root = new JsonParser().parse(response).getAsJsonObject().get("film").getAsJsonObject();
                    // stype "1" marks a series: the series endpoint builds movieInfo instead and
                    // the rest of this response is ignored.
                    if (root.get("stype").toString().replace("\"", "").equals("1")) {
                        loadSeriesDetail();
                    } else {
                        movieInfo = new ProgramInfo();
                        movieInfo.setMid(root.get("mid").toString().replace("\"", ""));
                        movieInfo.setStype(root.get("stype").toString().replace("\"", ""));
                        movieInfo.setMtype(root.get("mtype").toString().replace("\"", ""));
                        movieInfo.setFilmName(root.get("filmName").toString().replace("\"", ""));
                        // Tags separated by "|" are shown with two spaces between them, so "a|b"
                        // becomes "a  b".
                        movieInfo.setTag(root.get("relatedTag").toString().replace("\"", "").replace("|", "  "));
                        movieInfo.setDirector(root.get("director").toString().replace("\"", ""));
                        movieInfo.setActor(root.get("actor").toString().replace("\"", ""));
                        movieInfo.setImgUrl(root.get("imgUrl").toString().replace("\"", ""));
                        // Four leading spaces indent the first line of the synopsis.
                        movieInfo.setIntroduction("    " + root.get("introduction").toString().replace("\"", ""));

                        // contentSet sits at the top level of the response beside film, so the
                        // whole text is parsed again to reach it.
                        JsonObject contentset = new JsonParser().parse(response).getAsJsonObject().get("contentSet").getAsJsonObject();
                        episodes = new ArrayList<>();
                        //内容总数为1
                        if (contentset.get("contentCount").toString().replace("\"", "").equals("1")) {
                            JsonObject content = contentset.get("content").getAsJsonObject();
                            currentEpisode = new ProgramInfo.Episode();
                            String url = content.get("downUrl").toString().replace("\"", "");
                            // The fid is the text from index 4 up to the first "&": "abcdXYZ&k=v"
                            // gives "XYZ". Without "&", indexOf returns -1 and substring throws.
                            currentEpisode.setFid(url.substring(4, url.indexOf("&")));
                            // Every episode carries the film's own mid, so film episodes differ
                            // only by fid.
                            currentEpisode.setMid(root.get("mid").toString().replace("\"", ""));
                            episodes.add(currentEpisode);
                            movieInfo.setEpisodes(episodes);

                        }
                        //内容总数不为1
                        else {
                            JsonArray content = contentset.get("content").getAsJsonArray();
                            for (int j = 0; j < content.size(); j++) {
                                currentEpisode = new ProgramInfo.Episode();
                                String url = content.get(j).getAsJsonObject().get("downUrl").toString().replace("\"", "");
                                currentEpisode.setFid(url.substring(4, url.indexOf("&")));
                                currentEpisode.setMid(root.get("mid").toString().replace("\"", ""));
                                episodes.add(currentEpisode);
                                // Setting the same list on each pass leaves movieInfo exactly as
                                // one call after the loop would.
                                movieInfo.setEpisodes(episodes);
                            }
                        }
                        episodeAdapter = new EpisodeAdapter(getApplicationContext(), false, episodes);
                        bindMovieDetail();
                    }
                } catch (Exception e) {
                    connectingLayout.setVisibility(View.GONE);
                    showOffShelfDialog();
                }
            }
        });
    }


    /**
     * Reached only through loadFilmDetail when stype is "1". Reads parentFilm, smallImgUrl,
     * filmCount and film from the top level of the response.
     */
    public void loadSeriesDetail() {

        SOLLETORHttpRequest.get(UrlConstants.seriesDetailUrl + currentMovieId,new StringCallback()
        {
            @Override
            public void onError(Call call, Exception e, int i) {
                connectingLayout.setVisibility(View.GONE);
                reconnectImage.setVisibility(View.VISIBLE);
                reconnectImage.setBackgroundResource(R.drawable.epgnoconnection);
            }

            @Override
            public void onResponse(String response, int id)
            {
                try {
                    reconnectImage.setVisibility(View.GONE);
                    connectingLayout.setVisibility(View.GONE);
                    //取出parentFilm对象
                    JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject().get("parentFilm").getAsJsonObject();
                    // Quotes are already stripped here, so the second replace at setImgUrl changes
                    // nothing.
                    String url = new JsonParser().parse(response).getAsJsonObject().get("smallImgUrl").toString().replace("\"", "");
                    // A non-numeric filmCount throws NumberFormatException and ends in the toast
                    // below.
                    int count = Integer.parseInt(new JsonParser().parse(response).getAsJsonObject().get("filmCount").toString().replace("\"", ""));
                    movieInfo = new ProgramInfo();
                    // The series keeps the requested id as its mid; the episode mids come from the
                    // film entries.
                    movieInfo.setMid(currentMovieId);
                    movieInfo.setFilmName(jsonObject.get("filmName").toString().replace("\"", ""));
                    // A series uses watchFocus where a film uses relatedTag, with the same "|" to
                    // two spaces rewrite.
                    movieInfo.setTag(jsonObject.get("watchFocus").toString().replace("\"", "").replace("|", "  "));
                    movieInfo.setDirector(jsonObject.get("director").toString().replace("\"", ""));
                    movieInfo.setActor(jsonObject.get("actor").toString().replace("\"", ""));
                    movieInfo.setImgUrl(url.replace("\"", ""));
                    movieInfo.setIntroduction("    " + jsonObject.get("introduction").toString().replace("\"", ""));
                    episodes = new ArrayList<>();
                    //分集总数大于1
                    if (count > 1) {
                        JsonArray episodesList = new JsonParser().parse(response).getAsJsonObject().get("film").getAsJsonArray();
                        for (int i = 0; i < episodesList.size(); i++) {
                            currentEpisode = new ProgramInfo.Episode();
                            movieInfo.setMtype(episodesList.get(i).getAsJsonObject().get("mtype").toString().replace("\"", ""));
                            currentEpisode.setMid(episodesList.get(i).getAsJsonObject().get("mid").toString().replace("\"", ""));
                            currentEpisode.setShowTime(episodesList.get(i).getAsJsonObject().get("mshowtime").toString().replace("\"", ""));
                            episodes.add(currentEpisode);
                            movieInfo.setEpisodes(episodes);
                        }
                    }
                    //分集总数等于1
                    else {
                        // For a count of 1 or less, film must be a single object, and the show
                        // time is read from parentFilm rather than from film. Series episodes get
                        // no fid here.
                        JsonObject film = new JsonParser().parse(response).getAsJsonObject().get("film").getAsJsonObject();
                        movieInfo.setMtype(film.get("mtype").toString().replace("\"", ""));
                        currentEpisode = new ProgramInfo.Episode();
                        currentEpisode.setMid(film.get("mid").toString().replace("\"", ""));
                        currentEpisode.setShowTime(jsonObject.get("mshowtime").toString().replace("\"", ""));
                        episodes.add(currentEpisode);
                        movieInfo.setEpisodes(episodes);
                    }
                    // true marks the adapter as showing a series.
                    episodeAdapter = new EpisodeAdapter(getApplicationContext(), true, episodes);
                    bindMovieDetail();
                }catch (Exception e){
                    // Unlike the film path, a failure here only shows a toast and leaves the
                    // activity open.
                    connectingLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "数据错误，该视频可能已下架", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 加载影片收藏状态、点赞状态
     */
    private void loadUserStatus() {

        // This try covers only building and sending the requests; the JSON parsing runs later
        // inside the callbacks, outside it.
        try {
            HashMap<String,String> params = new HashMap<>();
            // A millisecond timestamp sent as a string, for example "1700000000000".
            params.put("datetime",System.currentTimeMillis()+"");
            params.put("mid",currentMovieId);
            params.put("hid", GlobalDef.curStbInfo.getStbICCard());

            SOLLETORHttpRequest.get(UrlConstants.favoriteUrl,params,new StringCallback()
            {
                @Override
                public void onError(Call call, Exception e, int i){}
                @Override
                public void onResponse(String response, int id)
                {
                    String status = new JsonParser().parse(response).getAsJsonObject().get("error").toString().replace("\"", "");
                    // "0" means not collected and "1" means collected; any other value leaves both
                    // the button and the flag as they were.
                    if (status.equals("0")) {
                        collectButton.setBackgroundResource(R.drawable.epg_collect);
                        collected = false;
                    } else if (status.equals("1")) {
                        collectButton.setBackgroundResource(R.drawable.collected);
                        collected = true;
                    }
                }
            });
            HashMap<String,String> likeParams = new HashMap<>();
            likeParams.put("hid", GlobalDef.curStbInfo.getStbICCard());
            likeParams.put("mid", currentMovieId);

            SOLLETORHttpRequest.get(UrlConstants.queryClickGoodUrl,likeParams,new StringCallback()
            {
                @Override
                public void onError(Call call, Exception e, int i){}
                @Override
                public void onResponse(String response, int id)
                {
                    // Reads clickGood.isclick, where "1" means liked and "0" means not; other
                    // values change nothing.
                    String status = new JsonParser().parse(response).getAsJsonObject().get("clickGood").getAsJsonObject().get("isclick").toString().replace("\"", "");
                    if (status.equals("1")) {
                        likeButton.setBackgroundResource(R.drawable.liked);
                        liked = true;
                    } else if (status.equals("0")) {
                        likeButton.setBackgroundResource(R.drawable.epg_like);
                        liked = false;
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the user the programme is gone; its only button closes this activity.
     */
    private void showOffShelfDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // A dialog that has just been created is not showing, so show() always runs here. It must
        // run before setContentView, because the dialog installs its own content the first time it
        // is shown and that would replace anything set earlier.
        if (!dialog.isShowing()) {
            dialog.show();
        }
        if (dialog.getWindow() == null) {
            return;
        }
        // The custom layout replaces the whole window, so its views are looked up on the dialog.
        dialog.getWindow().setContentView(R.layout.layout_offtheshelf);
        TextView msg = (TextView) dialog.findViewById(R.id.tv_msg);
        Button sure = (Button) dialog.findViewById(R.id.btn_sure);
        msg.setText("节目已下架");
        sure.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }
        );
    }

    /**
     * sid is the one-based episode number as text and time is the stored position. The socket is
     * dropped first because the choice is answered through getPlayUrl, which needs no connection.
     */
    private void showResumeDialog(final String sid, final long time) {
        socketClient.disconnect();
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        if (!dialog.isShowing()) {
            dialog.show();
        }
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setContentView(R.layout.pop_user);
        TextView msg = (TextView) dialog.findViewById(R.id.tv_msg);
        // The layout's cancel button is relabelled to restart from the beginning.
        final Button restartButton = (Button) dialog.findViewById(R.id.btn_cancle);
        restartButton.setText("重新播放");
        // The stored position is formatted by StringTools.secToTime for the prompt.
        msg.setText("您上次观看到第" + sid + "集"
                + StringTools.secToTime(time) + "是否继续观看？");
        Button resumeButton = (Button) dialog.findViewById(R.id.btn_sure);
        resumeButton.setText("立即续播");
        if (msg == null || restartButton == null || resumeButton == null) {
            return;
        }
        restartButton.setOnClickListener(new View.OnClickListener() {

                                      @Override
                                      public void onClick(View v) {
                                          dialog.dismiss();
                                          // Restart always plays from index 0 with no position,
                                          // whatever episode was stored.
                                          SOLLETORHttpRequest.getPlayUrl(VideoDetailedInformationActivity.this, movieInfo, isVariety, 0, null
                                          ,playHandler);
                                      }
                                  }
        );
        resumeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();

                                        // Resume converts the one-based sid to an index, so "3"
                                        // becomes 2, and passes the formatted position; a
                                        // non-numeric sid throws NumberFormatException.
                                        SOLLETORHttpRequest.getPlayUrl(VideoDetailedInformationActivity.this, movieInfo, isVariety,
                                                Integer.parseInt(sid) - 1, StringTools.secToTime(time),playHandler);
                                    }
                                }
        );
    }

    /**
     * All click event is managed by this method.
     *
     * @param view A clicked view
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.rl_videodetailedinformationactivity_top://TitleBar返回按钮
                finish();//finish youpeng video activity
                break;
            case R.id.ib_videodetailedinformationactivity_play://播放按钮
                // Nothing happens while a connection is open. Otherwise the resume flag is set
                // before connecting, because the chain of onConnected, onResponse and handler code
                // 1 ends in startPlayback, which reads it.
                if (!socketClient.isConnected())
                {
                    resumeRequested = true;
                    socketClient.connect();//连接socket成功后,加载断点URL
                    connectingLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ib_videodetailedinformationactivity_collect:
                try {
                    // Collecting needs the parsed mid, mtype, title and image, so it is skipped
                    // until a detail response has arrived; this return leaves onClick entirely.
                    if (movieInfo == null) {
                        return;
                    }
                    HashMap<String, String> params = new HashMap<>();
                    params.put("datetime", System.currentTimeMillis() + "");

                    params.put("hid", GlobalDef.curStbInfo.getStbICCard());
                    params.put("mid", movieInfo.getMid());
                    params.put("mtype", movieInfo.getMtype());
                    // Title and image URL are URL-encoded as UTF-8; an encoding failure is caught
                    // below and no request is sent.
                    params.put("title", URLEncoder.encode(movieInfo.getFilmName(), "utf-8"));
                    params.put("imgurl", URLEncoder.encode(movieInfo.getImgUrl(), "utf-8"));
                    // collected picks between the remove request (ctype3) and the add request
                    // (ctype1). The flag and image flip on any successful HTTP response, whatever
                    // its body says.
                    if (collected)//已收藏,取消收藏
                    {
                        SOLLETORHttpRequest.get(UrlConstants.favoriteCtype3Url,params,new StringCallback()
                        {
                            @Override
                            public void onError(Call call, Exception e, int i) {
                                Toast.makeText(getApplicationContext(), "取消收藏失败,请检查网络状态", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(String response, int id)
                            {
                                collectButton.setBackgroundResource(R.drawable.epg_collect);
                                collected = false;
                            }
                        });
                    } else {//收藏
                        SOLLETORHttpRequest.get(UrlConstants.favoriteCtype1Url,params,new StringCallback()
                        {
                            @Override
                            public void onError(Call call, Exception e, int i) {
                                Toast.makeText(getApplicationContext(), "收藏失败,请检查网络状态", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(String response, int id)
                            {
                                //收藏成功
                                collectButton.setBackgroundResource(R.drawable.collected);
                                collected = true;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ib_videodetailedinformationactivity_like:
                try {

                    // Like uses currentMovieId rather than movieInfo, so it works before the
                    // detail has loaded.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("hid", GlobalDef.curStbInfo.getStbICCard());
                    params.put("mid", currentMovieId);

                    // Same toggle as collecting: liked chooses cancel or add, and only a
                    // successful response flips the state.
                    if (liked)
                    {//已点赞,取消点赞
                        SOLLETORHttpRequest.get(UrlConstants.cancelClickGoodUrl,params,new StringCallback()
                        {
                            @Override
                            public void onError(Call call, Exception e, int i) {
                                Toast.makeText(getApplicationContext(), "取消失败,请检查网络状态", Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void onResponse(String response, int id)
                            {
                                likeButton.setBackgroundResource(R.drawable.epg_like);
                                liked = false;
                            }
                        });
                    } else
                    {//未点赞
                        SOLLETORHttpRequest.get(UrlConstants.clickGoodUrl,params,new StringCallback()
                        {
                            @Override
                            public void onError(Call call, Exception e, int i) {
                                Toast.makeText(getApplicationContext(), "点赞失败,请检查网络状态", Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void onResponse(String response, int id)
                            {
                                likeButton.setBackgroundResource(R.drawable.liked);
                                liked = true;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_videodetailedinformationactivity_more:

                //跳转到更多界面
                Intent intent = new Intent();
                // Hands the parsed programme, which is null if details have not loaded, and the
                // variety flag to MoreActivity.
                intent.putExtra("videoInfo", movieInfo);
                intent.putExtra("isVariety", isVariety);
                intent.setClass(this, MoreActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_videodetailedinformationactivity_recon:
                // Hides the error image, shows the overlay and reruns the full setup, which also
                // builds a new socket client.
                reconnectImage.setVisibility(View.GONE);
                connectingLayout.setVisibility(View.VISIBLE);
                initSocketAndHandler();
                break;
            default:
                break;
        }
    }
    /**
     * The box's reply to this heartbeat is what reaches onResponse and moves playback forward.
     */
    @Override
    public void onConnected(SocketClient client)
    {
        Log.e("socketLoad", "连接了");
        SOLLETORHttpRequest.sendSocketMessage(getApplicationContext(),socketClient,GlobalDef.SOCKETDATA_TYPE_HEARTBEAT,null);
    }
    @Override
    public void onDisconnected(SocketClient client)
    {
        // The overlay is always cleared; the warning appears only if the box never replied since
        // hasResponded was set.
        connectingLayout.setVisibility(View.GONE);
        if (!hasResponded)
        {
            WarnDialog.show(VideoDetailedInformationActivity.this,"default",false,null).show();
        }
    }

    /**
     * Every reply, not only the first, starts PlayFlowLoader on index 0 and marks the box as
     * having responded.
     */
    @Override
    public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket)
    {
        Log.e("socketLoad", responsePacket.getMessage());
        hasResponded=true;
        PlayFlowLoader.loadPlayFlow(this, movieInfo, isVariety, 0,playHandler);
    }

    /**
     * Runs on playHandler code 1. With resumeRequested set it asks the server for the stored
     * episode and position; otherwise it reports the tapped episode. In both cases it then plays
     * directly or shows the resume dialog, and the socket is dropped on every completion path.
     */
    private void startPlayback() {
        if (resumeRequested) {
            try {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("hid", GlobalDef.curStbInfo.getStbICCard());
                // The stored resume point is looked up by the first episode's mid.
                params.put("mid", movieInfo.getEpisodes().get(0).getMid());

                SOLLETORHttpRequest.get(UrlConstants.resumeCtype5Url,params,new StringCallback(){
                    @Override
                    public void onError(Call call, Exception e, int i)
                    {
                        Toast.makeText(HomeApplication.appContext, "网络状态有点差，请稍后重试~", Toast.LENGTH_SHORT).show();
                        connectingLayout.setVisibility(View.GONE);
                        socketClient.disconnect();
                    }
                    @Override
                    public void onResponse(String response, int id)
                    {
                        try {
                            // sid is the one-based stored episode; time is contentlist.playtime
                            // read as a long.
                            final String sid = new JsonParser().parse(response).getAsJsonObject().get("contentlist").getAsJsonObject().get("sid").toString().replace("\"", "");
                            //获取实体类播放时长
                            final long time = new JsonParser().parse(response).getAsJsonObject().get("contentlist").getAsJsonObject().get("playtime").getAsLong();

                            HashMap<String,String>params=new HashMap<>();
                            // The one-based sid is turned into an index: sid "5" picks episodes
                            // index 4. A sid of 0 or one above the list size throws and lands in
                            // the fallback below.
                            params.put("mid", movieInfo.getEpisodes().get(Integer.parseInt(sid) - 1).getMid());
                            params.put("fid", movieInfo.getEpisodes().get(Integer.parseInt(sid) - 1).getFid());
                            params.put("detailurl", URLEncoder.encode(movieInfo.getImgUrl(), "utf-8"));
                            params.put("mtype", movieInfo.getMtype());
                            String playTime;
                            // A non-variety programme reports the real count and episode, for
                            // example totalsid "20" and sid "5"; variety always reports "1" and
                            // "1".
                            if (!isVariety) {
                                params.put("totalsid", movieInfo.getEpisodes().size() + "");
                                params.put("sid", sid);
                            } else {
                                params.put("totalsid", "1");
                                params.put("sid", "1");
                            }

                            params.put("hid", GlobalDef.curStbInfo.getStbICCard());
                            params.put("datetime", String.valueOf(System.currentTimeMillis()));
                            params.put("title", movieInfo.getFilmName());
                            // A stored time of 0 is sent as playtime "1", while time itself stays
                            // 0 so the callback below can still tell the two cases apart.
                            if (time == 0) {
                                playTime = "1";
                            } else {
                                playTime = time + "";
                            }

                            // playtime is appended to the URL directly; the other values travel in
                            // params.
                            SOLLETORHttpRequest.get(UrlConstants.resumeCtype2Url + "&playtime=" + playTime,params,new StringCallback()
                            {
                                @Override
                                public void onError(Call call, Exception e, int i) {
                                    Toast.makeText(getApplicationContext(), "抱歉，网络似乎出了点小问题，请重新尝试~", Toast.LENGTH_SHORT).show();
                                    socketClient.disconnect();
                                }
                                @Override
                                public void onResponse(String response, int id)
                                {
                                    // With no stored position, play starts from index 0 at once;
                                    // otherwise the user picks in showResumeDialog, which drops
                                    // the socket itself.
                                    if (time == 0) {
                                        SOLLETORHttpRequest.getPlayUrl(VideoDetailedInformationActivity.this, movieInfo, isVariety, 0, null
                                        ,playHandler);
                                        socketClient.disconnect();
                                    } else {
                                        showResumeDialog(sid, time);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Any failure reading or using the resume data, such as a missing
                            // contentlist or a bad sid, falls back to reporting episode 1 with
                            // playtime 1 and playing from the start.
                            HashMap<String, String> fallbackParams = new HashMap<String, String>();
                            fallbackParams.put("mid", movieInfo.getEpisodes().get(0).getMid());
                            fallbackParams.put("fid", movieInfo.getEpisodes().get(0).getFid());
                            try {
                                fallbackParams.put("detailurl", URLEncoder.encode(movieInfo.getImgUrl(), "utf-8"));
                            } catch (UnsupportedEncodingException e3) {
                                e3.printStackTrace();
                            }
                            fallbackParams.put("mtype", movieInfo.getMtype());

                            if (!isVariety) {
                                fallbackParams.put("totalsid", movieInfo.getEpisodes().size() + "");
                                fallbackParams.put("sid", 1 + "");
                            } else {
                                fallbackParams.put("totalsid", "1");
                                fallbackParams.put("sid", "1");
                            }
                            try {
                                fallbackParams.put("hid", GlobalDef.curStbInfo.getStbICCard());
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }
                            fallbackParams.put("datetime", String.valueOf(System.currentTimeMillis()));
                            fallbackParams.put("title", movieInfo.getFilmName());

                            SOLLETORHttpRequest.get(UrlConstants.resumeCtype2Url + "&playtime=1",fallbackParams,new StringCallback()
                            {
                                @Override
                                public void onError(Call call, Exception e, int i)
                                {
                                    Toast.makeText(getApplicationContext(), "抱歉，网络似乎出了点小问题，请重新尝试~", Toast.LENGTH_SHORT).show();
                                    socketClient.disconnect();
                                }
                                @Override
                                public void onResponse(String response, int id)
                                {
                                    // After the fallback report, play starts from index 0 and the
                                    // connection is closed.
                                    connectingLayout.setVisibility(View.GONE);
                                    SOLLETORHttpRequest.getPlayUrl(VideoDetailedInformationActivity.this, movieInfo, isVariety, 0, null
                                            ,playHandler);
                                    socketClient.disconnect();
                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
                // Reached when building the first request fails, for example with no movieInfo or
                // an empty episode list; the overlay is hidden so the screen is usable again.
                Log.e("socketError1", String.valueOf(e.getMessage()));
                Toast.makeText(HomeApplication.appContext, "网络状态有点差，请稍后重试~", Toast.LENGTH_SHORT).show();
                connectingLayout.setVisibility(View.GONE);
            }
        } else {
            try {

                // Final so the nested callback can send the same map again with playtime added to
                // the URL.
                final HashMap<String,String>params=new HashMap<String,String>();
                params.put("mid",movieInfo.getEpisodes().get(selectedIndex).getMid());
                params.put("detailurl",URLEncoder.encode(movieInfo.getImgUrl(),"utf-8"));
                params.put("fid",movieInfo.getEpisodes().get(selectedIndex).getFid());
                params.put("mtype",movieInfo.getMtype());

                // For a series tapped at position 2, this sends totalsid as the episode count and
                // sid "3".
                if(!isVariety){

                    params.put("totalsid",movieInfo.getEpisodes().size()+"");
                    params.put("sid",(selectedIndex+1)+"");

                }else
                {
                    params.put("totalsid","1");
                    params.put("sid","1");
                }

                params.put("hid", GlobalDef.curStbInfo.getStbICCard());
                params.put("datetime",String.valueOf(System.currentTimeMillis()));
                params.put("title",movieInfo.getFilmName());

                SOLLETORHttpRequest.get(UrlConstants.resumeCtype2Url,params, new StringCallback(){
                    @Override
                    public void onError(Call call, Exception e, int i){
                        Toast.makeText(getApplicationContext(), "抱歉，网络似乎出了点小问题，请重新尝试~", Toast.LENGTH_SHORT).show();
                        connectingLayout.setVisibility(View.GONE);
                        socketClient.disconnect();
                    }
                    @Override
                    public void onResponse(String response, int id)
                    {
                        // The numeric "error" field of the first response decides both the
                        // playtime sent next and the branch taken once it answers.
                        final long time = new JsonParser().parse(response).getAsJsonObject().get("error").getAsLong();
                        connectingLayout.setVisibility(View.GONE);
                        String playTime;
                        // As in the resume branch, 0 is reported as "1" while time keeps 0 for the
                        // branch below.
                        if (time == 0) {
                            playTime = "1";
                        } else {
                            playTime = time + "";
                        }

                        SOLLETORHttpRequest.get(UrlConstants.resumeCtype2Url + "&playtime=" + playTime,params,new StringCallback(){
                            @Override
                            public void onError(Call call,Exception e,int i){
                                Toast.makeText(getApplicationContext(), "抱歉，网络似乎出了点小问题，请重新尝试~", Toast.LENGTH_SHORT).show();
                                socketClient.disconnect();
                            }
                            @Override
                            public void onResponse(String response, int id)
                            {
                                // 0 plays the tapped episode at once; any other value offers
                                // resume with sid selectedIndex + 1, for example index 0 gives
                                // "1".
                                if (time == 0) {
                                    SOLLETORHttpRequest.getPlayUrl(VideoDetailedInformationActivity.this,movieInfo, isVariety, selectedIndex, null
                                    ,playHandler);
                                    socketClient.disconnect();
                                } else {
                                    showResumeDialog(selectedIndex + 1 + "", time);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {

                // The socket is dropped so a later tap can connect again, since both click
                // handlers act only when it is not connected.
                Log.e("socketError2", String.valueOf(e.getMessage()));
                socketClient.disconnect();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Umeng session tracking, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
        // The null check registers the receiver only once, however many times the activity
        // resumes; it listens for Wi-Fi state changes at the highest priority.
        if(wifiReceiver==null){
            wifiReceiver=new WifiBroadcastReceiver(null);
            IntentFilter intentFilter=new IntentFilter();
            intentFilter.setPriority(Integer.MAX_VALUE);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(wifiReceiver,intentFilter);
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the single registration made in the first onResume.
        unregisterReceiver(wifiReceiver);
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
        // Leaving the foreground, including when opening MoreActivity, closes any open or pending
        // connection; if the box had not replied yet, onDisconnected shows the warning.
        if(socketClient!=null){
            socketClient.disconnect();
        }
    }
}
