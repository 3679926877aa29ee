/*
 * Sends the app's HTTP requests through OkHttpUtils, writes JSON command messages to a
 * SocketClient, and runs the chain of requests that turns a ProgramInfo episode into a play URL
 * for a DLNA renderer. The signed post sorts the parameter strings together with an app id, a
 * millisecond timestamp and a random nonce. It then puts the HMAC from SHA1SignCalculator in the
 * headers. The get overload that takes a prefix URL-encodes the whole target URL and appends it to
 * that prefix. getPlayUrl nests its requests in callbacks, and each step reads a value from the
 * previous JSON reply: the token, then for special programs a file id, then innerid, an
 * authorization check, the client IP and finally the play URL passed to showVideo. Every onError
 * in that chain, and any exception thrown while starting it, shows a toast and sends a Message
 * with what 404 to the caller's Handler.
 */
package cn.solletor.homemob.homecontrol.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.dlna.dmc.DMCControl;
import cn.solletor.homemob.homecontrol.socketclient.SocketClient;
import cn.solletor.homemob.homecontrol.utils.JsonUtil;
import cn.solletor.homemob.homecontrol.utils.RandomUtil;
import cn.solletor.homemob.homecontrol.utils.StringTools;
import cn.solletor.homemob.homecontrol.utils.ThreeDesUtil;
import cn.solletor.homemob.youpengepg.constant.UrlConstants;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;

public class SOLLETORHttpRequest {
    /**
     * Signs the request with the credentials picked by appType. It sends params as the form body,
     * with appID, ts, nonceStr and sign as headers. The receiver can only match sign if it
     * rebuilds the same sorted string with the same secret. The reply is delivered to callback.
     */
    public static void post(String url, String appType, HashMap<String, String> params, StringCallback callback) {
        String appId = "";
        String appSecret = "";

        // Only "IBANK" and "CAS" select a credential pair. appType must not be null, because
        // equals is called on it.
        if (appType.equals("IBANK")) {
            appId = "YOUR_IBANK_APP_ID";
            appSecret = "YOUR_IBANK_APP_SECRET";
        } else if (appType.equals("CAS")) {
            appId = "YOUR_CAS_APP_ID";
            appSecret = "YOUR_CAS_APP_SECRET";
        }


        // Sized for one item per parameter plus the three fixed items added below, so every slot
        // is filled before the sort. The case-insensitive comparator would throw on a null slot.
        String[] signItems = new String[params.size() + 3];
        int i = 0;
        if (params != null && params.size() > 0) {
            Iterator iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Keys and values are not encoded, so the signature covers the raw text. For
                // example, key page with value 2 gives "page=2&".
                signItems[i] = entry.getKey() + "=" + entry.getValue() + "&";
                i++;
            }
        }
        Log.e("TESTTEST", signItems.toString());
        // 时间戳
        String appTs = String.valueOf(System.currentTimeMillis());

        // 随机数
        String nonceStr = RandomUtil.randomString(64);

        // 待签名的参数


        signItems[i++] = "appID=" + appId + "&";
        // ts is the epoch time in milliseconds. It is the same string later placed in the ts
        // header, so the signed text and the header agree.
        signItems[i++] = "ts=" + appTs + "&";
        signItems[i++] = "nonceStr=" + nonceStr + "&";

        // 对数组进行按字典排序
        Arrays.sort(signItems, String.CASE_INSENSITIVE_ORDER);

        // After the case-insensitive sort, the items are joined with no separator, so each item's
        // trailing & separates them and the whole string ends in &. Example: params {page=2} with
        // appId A sort to "appID=A&", "nonceStr=…&", "page=2&", "ts=…&". Whole items are compared,
        // and "=" sorts before letters, so key "a" comes before key "ab".
        String sign = SHA1SignCalculator.calculate(signItems, appSecret);

        // The headers repeat the unsigned inputs, so the receiver has appID, ts and nonceStr to
        // rebuild the signed string and compare it with sign.
        HashMap requestHeader = new HashMap();
        requestHeader.put("appID", appId);
        requestHeader.put("ts", appTs);
        requestHeader.put("nonceStr", nonceStr);
        requestHeader.put("sign", sign);


        // params go unchanged as form fields; the signature exists only in the headers.
        OkHttpUtils.post().headers(requestHeader).params(params).url(url).build().execute(callback);
    }

    /**
     * Sends params as form fields with none of the signing headers that the other post adds.
     */
    public static void post(String url, HashMap<String, String> params, StringCallback callback) {
        OkHttpUtils.post().params(params).url(url).build().execute(callback);
    }

    /**
     * The url is requested exactly as given, with no parameters added and no encoding applied.
     */
    public static void get(String url, StringCallback callback) {
        Log.e("HttpRequestURL",url);
        OkHttpUtils.get().url(url).build().execute(callback);
    }

    /**
     * Each parameter is appended as "&key=value", so url must already carry a query part. For
     * example, "list?page=1" with {size=10} becomes "list?page=1&size=10". Keys and values are not
     * encoded, and the HashMap's iteration order decides the parameter order.
     */
    public static void get(String url, HashMap<String, String> params, StringCallback callback) {
        StringBuffer sb = new StringBuffer(url);
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            sb.append("&");
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
        }
        Log.e("urlError", sb.toString());
        OkHttpUtils.get().url(sb.toString()).build().execute(callback);
    }

    /**
     * Builds the target URL as the two-argument get does, then URL-encodes all of it and appends
     * it to prefix, so the whole target travels as one encoded value. Example: prefix P and target
     * "a?x=1&y=2" request P + "a%3Fx%3D1%26y%3D2".
     */
    public static void get(String prefix, String url, HashMap<String, String> params, StringCallback callback) {
        StringBuffer sb = new StringBuffer(url);
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            sb.append("&");
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
        }
        try {
            // Encoded line feeds (%0A) are removed from the request URL only; the logged URL below
            // is encoded again without that step. utf-8 is a charset every Java platform supports,
            // so the catch is not expected to run, and if it did no request would be sent.
            String urlstr = URLEncoder.encode(sb.toString(), "utf-8").replace("%0A", "");
            OkHttpUtils.get().url(prefix + urlstr).build().execute(callback);
            Log.e("urlError", prefix + URLEncoder.encode(sb.toString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the message for cmd, serializes it with JsonUtil and writes its bytes, in the
     * platform default charset, to mSocketClient. The method is synchronized on the class, so
     * calls from different threads run one at a time. SOCKETDATA_TYPE_INPUT and any cmd without a
     * case send nothing.
     */
    public synchronized static void sendSocketMessage(Context context, SocketClient mSocketClient, int cmd, Object value) {
        switch (cmd) {
            case GlobalDef.SOCKETDATA_TYPE_REMOTER:
                Control control = new Control();
                control.cmd = "RemoteControl";
                control.serial = GlobalDef.phoneIMEI;
                // value must be an Integer key code here. Any other type throws ClassCastException
                // and null throws NullPointerException, both before anything is sent.
                control.keycode = (int) value;
                // If the current box info or its card number cannot be read, the exception is only
                // printed. ic stays null and the message is still sent.
                try {
                    control.ic = GlobalDef.curStbInfo.getStbICCard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("add-res-send", "遥控器状态" + mSocketClient.getState());
                Log.e("add-res-send", "遥控器发送" + JsonUtil.objectToJson(control));
                Log.e("add-res-send", "遥控器SOCKET信息" + mSocketClient.getRunningSocket());
                mSocketClient.sendData(JsonUtil.objectToJson(control).getBytes());

                break;
            // Announces the phone with its serial, card number and model name. A failure reading
            // the card leaves ic null, as in the remote-control case.
            case GlobalDef.SOCKETDATA_TYPE_CONNECTED:
                IsConnected connected = new IsConnected();
                connected.cmd = "iSconnected";
                try {
                    connected.ic = GlobalDef.curStbInfo.getStbICCard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                connected.serial = GlobalDef.phoneIMEI;
                // Spaces are removed from the trimmed model name, e.g. " A 100 " becomes "A100".
                connected.phoneName = android.os.Build.MODEL.trim().replaceAll(" ","");
                mSocketClient.sendData(JsonUtil.objectToJson(connected).getBytes());
                Log.e("add-res-heartbeat", "非鉴权连接消息" + JsonUtil.objectToJson(connected));
                break;

            case GlobalDef.SOCKETDATA_TYPE_INPUT:
                break;
            // The card number for binding comes from the friendly name of the device stored in
            // HomeApplication.deviceMap under the socket's remote IP, passed through
            // StringTools.buildICCard.
            case GlobalDef.SOCKETDATA_TYPE_AAA:
                BindStbMessage bindStbMessage = new BindStbMessage();
                bindStbMessage.cmd = "bindSTB";
                bindStbMessage.serial = GlobalDef.phoneIMEI;
                bindStbMessage.phoneName = android.os.Build.MODEL.trim().replaceAll(" ","");
                try {
                    // Any failure here, such as no entry for that IP, sets ic to the empty string,
                    // whereas the other cases leave it null.
                    bindStbMessage.ic = StringTools.buildICCard(HomeApplication.deviceMap.get(mSocketClient.getAddress().getRemoteIP()).getDetails().getFriendlyName());
                } catch (Exception e) {
                    bindStbMessage.ic = "";
                    e.printStackTrace();
                }
                mSocketClient.sendData(JsonUtil.objectToJson(bindStbMessage).getBytes());
                Log.e("add-res-send", "主界面鉴权状态" + mSocketClient.getState());
                Log.e("add-res-send", "主界面鉴权发送" + JsonUtil.objectToJson(bindStbMessage));
                Log.e("add-res-send", "主界面鉴权SOCKET信息" + mSocketClient.getRunningSocket());
                break;
            // The heartbeat sets only cmd and serial; its online field is left unset.
            case GlobalDef.SOCKETDATA_TYPE_HEARTBEAT:
                HeartBeat beat = new HeartBeat();
                beat.cmd = "onlineNotice";
                beat.serial = GlobalDef.phoneIMEI;

                mSocketClient.sendData(JsonUtil.objectToJson(beat).getBytes());
                Log.e("add-res-heartbeat", "心跳发送消息" + JsonUtil.objectToJson(beat));
                break;
            default:
                break;

        }

    }

    /**
     * Holds the values of the connection notice built in sendSocketMessage.
     */
    private static class IsConnected {
        public String cmd;
        public String ic;
        public String serial;
        public String phoneName;
    }

    /**
     * Holds the values of the bind request; ic is the empty string when the card number could not
     * be derived.
     */
    private static class BindStbMessage {
        public String cmd;
        public String ic;
        public String serial;
        public String phoneName;
    }

    static class ControlText {
        public String cmd;
        public String ic;
        public String serial;
        public String text;
    }

    /**
     * Holds the values of a remote-control key press; keycode is the int passed in as value.
     */
    private static class Control {
        public String cmd;
        public String ic;
        public String serial;
        public int keycode;
    }

    /**
     * Holds the values of the heartbeat; sendSocketMessage fills only cmd and serial.
     */
    private static class HeartBeat {
        public String cmd;
        public String online;
        public String serial;
    }

    //获取节目播放地址
    public static void getPlayUrl(final Activity context, final ProgramInfo videoInfoEntity, final boolean isSpecial, final int position, final String progressPosition, final Handler handler) {
        try {
            // The first step asks for a user token. Its URL is tokenUrl followed by the
            // 3DES-encoded card number, URL-encoded as UTF-8. If the box info is missing, the
            // exception is thrown here and handled by the outer catch.
            String getUserUrlToken = UrlConstants.tokenUrl + URLEncoder.encode(ThreeDesUtil.encode(GlobalDef.curStbInfo.getStbICCard()), "utf-8");
            get(getUserUrlToken, new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    Toast.makeText(context, "网络错误,请检查网络状态或重试~", Toast.LENGTH_SHORT).show();
                    // Failure is reported twice: a toast for the user and a Message with what 404
                    // delivered to handler. handler must not be null, because sendToTarget sends
                    // through it.
                    Message message = new Message();
                    message.what = 404;
                    message.setTarget(handler);
                    message.sendToTarget();
                }

                @Override
                public void onResponse(String response, int id) {
                    JsonParser jp = new JsonParser();
                    final String token;
                    try {
                        JsonObject jo = jp.parse(response).getAsJsonObject();
                        // get("token").toString() gives the JSON text with its quotes, and
                        // removing every double quote leaves the bare value, e.g. "\"ab12\""
                        // becomes ab12. Every later string field in this chain is read the same
                        // way.
                        token = jo.get("data").getAsJsonObject().get("token").toString().replace("\"", "");
                    } catch (Exception e) {
                        // An error body, text that is not JSON or a reply without data ends the
                        // play as a network failure does.
                        onError(null, e, id);
                        return;
                    }
                    Log.e("播放流程1", token);
                    // Holds mid and fid for the inner-id request on either branch. It is final so
                    // the nested callback can fill it.
                    final HashMap paramsGetInnerid = new HashMap();
                    // Special programs first look up a file id from the episode's media id. The
                    // other branch uses the fileId already set on the episode and goes straight to
                    // the inner-id request.
                    if (isSpecial) {
                        String getPlayStepOne = UrlConstants.filmDetailUrl + videoInfoEntity.getEpisodes().get(position).getMediaId();
                        get(getPlayStepOne, new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                Toast.makeText(context, "网络错误,请检查网络状态或重试~", Toast.LENGTH_SHORT).show();
                                Message message = new Message();
                                message.what = 404;
                                message.setTarget(handler);
                                message.sendToTarget();
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                JsonParser jp = new JsonParser();
                                JsonObject jo = jp.parse(response).getAsJsonObject();
                                JsonObject contentSet = jo.get("contentSet").getAsJsonObject();
                                // contentCount is compared as text: "1" means content is a single
                                // object, and any other count means content is read as an array.
                                String contentCount = contentSet.get("contentCount").toString().replace("\"", "");
                                //判断接口返回参数是否是多个
                                //如果是1个 走这里
                                if (contentCount.equals("1")) {
                                    String downUrl = contentSet.get("content").getAsJsonObject().get("downUrl").toString().replace("\"", "");
                                    // The file id is the text from index 4 up to the first &. For
                                    // example, downUrl "abc:F123&x=1" gives "F123". A downUrl with
                                    // no & or with its first & before index 4 throws
                                    // StringIndexOutOfBoundsException.
                                    String fileId = downUrl.substring(4, downUrl.indexOf("&"));
                                    Log.e("播放流程-单", fileId);
                                    videoInfoEntity.getEpisodes().get(position).setFileId(fileId);
                                } else {    //如果是多个走这里
                                    // For any count other than "1", content must be an array;
                                    // getAsJsonArray throws on an object.
                                    JsonArray jsonArray = contentSet.get("content").getAsJsonArray();
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        String downUrl = jsonArray.get(i).getAsJsonObject().get("downUrl").toString().replace("\"", "");
                                        String fileId = downUrl.substring(4, downUrl.indexOf("&"));
                                        Log.e("播放流程-多", fileId);
                                        // Each entry overwrites the same episode's fileId, so
                                        // after the loop the last entry's file id is the one used.
                                        videoInfoEntity.getEpisodes().get(position).setFileId(fileId);
                                    }
                                }
                                // mid and fid are read back from the episode after the update
                                // above, so fid is the id just parsed.
                                paramsGetInnerid.put("mid", videoInfoEntity.getEpisodes().get(position).getMediaId());
                                paramsGetInnerid.put("fid", videoInfoEntity.getEpisodes().get(position).getFileId());
                                get(UrlConstants.forwardUrl, UrlConstants.vodCodeUrl, paramsGetInnerid, new StringCallback() {
                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        Toast.makeText(context, "网络错误,请检查网络状态或重试~", Toast.LENGTH_SHORT).show();
                                        Message message = new Message();
                                        message.what = 404;
                                        message.setTarget(handler);
                                        message.sendToTarget();
                                    }

                                    @Override
                                    public void onResponse(String response, int id) {
                                        JsonParser jp = new JsonParser();
                                        JsonObject jo = jp.parse(response).getAsJsonObject();
                                        // otherinnerid is appended to both the userServiceUrl and
                                        // the playUrl endpoints in the later steps, so both
                                        // requests use the same value.
                                        final String innerid = jo.get("otherinnerid").toString().replace("\"", "");
                                        Log.e("播放流程2", innerid);
                                        HashMap paramsUserService = new HashMap();
                                        if (isSpecial) {
                                            paramsUserService.put("mid", videoInfoEntity.getEpisodes().get(position).getMediaId());
                                        } else {
                                            paramsUserService.put("mid", videoInfoEntity.getProgramId());
                                        }
                                        paramsUserService.put("fid", videoInfoEntity.getEpisodes().get(position).getFileId());
                                        paramsUserService.put("token", token);
                                        try {
                                            // The encoded card number goes through three rounds of
                                            // UTF-8 URL encoding, each dropping %0A, and
                                            // get(prefix, ...) then encodes the whole URL once
                                            // more. A '+' in the encoded card therefore becomes
                                            // %2B, then %252B, then %25252B, and %2525252B in the
                                            // sent URL. If encoding throws, cardId is left out and
                                            // the request is still sent.
                                            paramsUserService.put("cardId", URLEncoder.encode(URLEncoder.encode(URLEncoder.encode(ThreeDesUtil.encode(GlobalDef.curStbInfo.getStbICCard()), "utf-8").replace("%0A", ""), "utf-8").replace("%0A", ""), "utf-8").replace("%0A", ""));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        get(UrlConstants.forwardUrl, UrlConstants.userServiceUrl + innerid, paramsUserService, new StringCallback() {
                                            @Override
                                            public void onError(Call call, Exception e, int id) {
                                                Toast.makeText(context, "网络错误,请检查网络状态或重试~", Toast.LENGTH_SHORT).show();
                                                Message message = new Message();
                                                message.what = 404;
                                                message.setTarget(handler);
                                                message.sendToTarget();
                                            }

                                            @Override
                                            public void onResponse(String response, int id) {
                                                JsonParser jp = new JsonParser();
                                                JsonObject jo = jp.parse(response).getAsJsonObject();
                                                // Only authCode 1 continues to the IP and play-URL
                                                // steps. Any other value shows the not-authorized
                                                // toast and ends the chain without sending a message
                                                // to handler.
                                                if (jo.get("authCode").getAsInt() == 1) {
                                                    // The IP lookup also goes through forwardUrl. Here
                                                    // ipUrl is encoded by the one-argument
                                                    // URLEncoder.encode, which uses the platform default
                                                    // charset, and no %0A is stripped.
                                                    Log.e("播放流程3", response);
                                                    //get IP
                                                    String getIpurl = UrlConstants.forwardUrl + URLEncoder.encode(UrlConstants.ipUrl);
                                                    get(getIpurl, new StringCallback() {
                                                        @Override
                                                        public void onError(Call call, Exception e, int id) {
                                                            Toast.makeText(context, "网络错误,请检查网络状态或重试~", Toast.LENGTH_SHORT).show();
                                                            Message message = new Message();
                                                            message.what = 404;
                                                            message.setTarget(handler);
                                                            message.sendToTarget();
                                                        }

                                                        @Override
                                                        public void onResponse(String response, int id) {
                                                            JsonParser jp = new JsonParser();
                                                            JsonObject jo = jp.parse(response).getAsJsonObject();
                                                            // clientIP from this reply and token from the first
                                                            // step are the only two parameters of the play-URL
                                                            // request.
                                                            String clientIP = jo.get("clientIP").toString().replace("\"", "");
                                                            Log.e("播放流程4", clientIP);
                                                            HashMap paramsGetPlayUrl = new HashMap();
                                                            paramsGetPlayUrl.put("clientIP", clientIP);
                                                            paramsGetPlayUrl.put("token", token);
                                                            get(UrlConstants.forwardUrl, UrlConstants.playUrl + innerid, paramsGetPlayUrl, new StringCallback() {
                                                                @Override
                                                                public void onError(Call call, Exception e, int id) {
                                                                    Toast.makeText(context, "网络错误,请检查网络状态或重试~", Toast.LENGTH_SHORT).show();
                                                                    Message message = new Message();
                                                                    message.what = 404;
                                                                    message.setTarget(handler);
                                                                    message.sendToTarget();
                                                                }

                                                                @Override
                                                                public void onResponse(String response, int id) {
                                                                    JsonParser jp = new JsonParser();
                                                                    JsonObject jo = jp.parse(response).getAsJsonObject();
                                                                    // playUrl is the final stream address; it is handed
                                                                    // to showVideo together with the caller's
                                                                    // progressPosition.
                                                                    final String playUrl = jo.get("playUrl").toString().replace("\"", "");
                                                                    Log.e("播放流程5", playUrl);
                                                                    showVideo(context, playUrl, progressPosition);
                                                                }
                                                            });
                                                        }
                                                    });
                                                } else {
                                                    Toast.makeText(context, "节目未授权", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }
                                });
                            }
                        });

                    } else {
                        // On this branch mid is the program id rather than the episode's media id,
                        // and fid must already be set on the episode at position.
                        paramsGetInnerid.put("mid", videoInfoEntity.getProgramId());
                        paramsGetInnerid.put("fid", videoInfoEntity.getEpisodes().get(position).getFileId());
                        get(UrlConstants.forwardUrl, UrlConstants.vodCodeUrl, paramsGetInnerid, new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                Toast.makeText(context, "网络错误,请检查网络状态或重试~", Toast.LENGTH_SHORT).show();
                                Message message = new Message();
                                message.what = 404;
                                message.setTarget(handler);
                                message.sendToTarget();
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                JsonParser jp = new JsonParser();
                                JsonObject jo = jp.parse(response).getAsJsonObject();
                                // From here the steps match the special branch: innerid,
                                // authorization check, client IP, then the play URL.
                                final String innerid = jo.get("otherinnerid").toString().replace("\"", "");
                                Log.e("播放流程2", innerid);
                                HashMap paramsUserService = new HashMap();
                                // isSpecial is false on this branch, so mid comes from
                                // getProgramId.
                                if (isSpecial) {
                                    paramsUserService.put("mid", videoInfoEntity.getEpisodes().get(position).getMediaId());
                                } else {
                                    paramsUserService.put("mid", videoInfoEntity.getProgramId());
                                }
                                paramsUserService.put("fid", videoInfoEntity.getEpisodes().get(position).getFileId());
                                paramsUserService.put("token", token);
                                try {
                                    paramsUserService.put("cardId", URLEncoder.encode(URLEncoder.encode(URLEncoder.encode(ThreeDesUtil.encode(GlobalDef.curStbInfo.getStbICCard()), "utf-8").replace("%0A", ""), "utf-8").replace("%0A", ""), "utf-8").replace("%0A", ""));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                get(UrlConstants.forwardUrl, UrlConstants.userServiceUrl + innerid, paramsUserService, new StringCallback() {
                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        Toast.makeText(context, "网络错误,请检查网络状态或重试~", Toast.LENGTH_SHORT).show();
                                        Message message = new Message();
                                        message.what = 404;
                                        message.setTarget(handler);
                                        message.sendToTarget();
                                    }

                                    @Override
                                    public void onResponse(String response, int id) {
                                        Log.e("播放流程3", response);
                                        JsonParser jp = new JsonParser();
                                        JsonObject jo = jp.parse(response).getAsJsonObject();
                                        // As in the special branch, an authCode other than 1 ends
                                        // with the not-authorized toast and sends nothing to
                                        // handler.
                                        if (jo.get("authCode").getAsInt() == 1) {
                                            //get IP
                                            String getIpurl = UrlConstants.forwardUrl + URLEncoder.encode(UrlConstants.ipUrl);
                                            get(getIpurl, new StringCallback() {
                                                @Override
                                                public void onError(Call call, Exception e, int id) {
                                                    Toast.makeText(context, "网络错误,请检查网络状态或重试~", Toast.LENGTH_SHORT).show();
                                                    Message message = new Message();
                                                    message.what = 404;
                                                    message.setTarget(handler);
                                                    message.sendToTarget();
                                                }

                                                @Override
                                                public void onResponse(String response, int id) {
                                                    JsonParser jp = new JsonParser();
                                                    JsonObject jo = jp.parse(response).getAsJsonObject();
                                                    String clientIP = jo.get("clientIP").toString().replace("\"", "");
                                                    Log.e("播放流程4", clientIP);
                                                    HashMap paramsGetPlayUrl = new HashMap();
                                                    paramsGetPlayUrl.put("clientIP", clientIP);
                                                    paramsGetPlayUrl.put("token", token);
                                                    get(UrlConstants.forwardUrl, UrlConstants.playUrl + innerid, paramsGetPlayUrl, new StringCallback() {
                                                        @Override
                                                        public void onError(Call call, Exception e, int id) {
                                                            Toast.makeText(context, "网络错误,请检查网络状态或重试~", Toast.LENGTH_SHORT).show();
                                                            Message message = new Message();
                                                            message.what = 404;
                                                            message.setTarget(handler);
                                                            message.sendToTarget();
                                                        }

                                                        @Override
                                                        public void onResponse(String response, int id) {
                                                            JsonParser jp = new JsonParser();
                                                            JsonObject jo = jp.parse(response).getAsJsonObject();
                                                            final String playUrl = jo.get("playUrl").toString().replace("\"", "");
                                                            Log.e("播放流程5", playUrl);
                                                            showVideo(context, playUrl, progressPosition);
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            Toast.makeText(context, "节目未授权", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Reached for exceptions thrown before the first request is queued. It reports failure
            // the same way as each onError, with a different toast text.
            e.printStackTrace();
            Toast.makeText(context, "播放失败，请重新尝试", Toast.LENGTH_SHORT).show();
            Message message = new Message();
            message.what = 404;
            message.setTarget(handler);
            message.sendToTarget();
        }
    }

    /**
     * Sends videoPlayUrl to HomeApplication.currentDeviceItem through DMCControl, with fixed
     * DIDL-Lite metadata.
     */
    private static void showVideo(final Activity context, String videoPlayUrl, String progressPosition) {
        // A null URL only shows the failure toast; no renderer call is made.
        if (videoPlayUrl != null) {
            // The metadata is constant: the title, size, duration and
            // resolution do not depend on the video.
            String metaData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:sec=\"http://www.sec.co.kr/\">\n" +
                    "  <item id=\"video-item\" parentID=\"1\" restricted=\"0\">\n" +
                    "    <dc:title></dc:title>\n" +
                    "    <dc:creator>unknow</dc:creator>\n" +
                    "    <upnp:class>object.item.videoItem</upnp:class>\n" +
                    "    <upnp:albumArtURI></upnp:albumArtURI>\n" +
                    "    <dc:description/>\n" +
                    "    <res protocolInfo=\"http-get:*:video/mp4:*\" size=\"21741940\" duration=\"\" resolution=\"1920x1080\"></res>\n" +
                    "  </item>\n" +
                    "</DIDL-Lite>";
            // Uses HomeApplication.currentDeviceItem and upnpService as they are at this moment,
            // so the stream goes to whichever device is current when the last reply arrives.
            DMCControl dmcControl = new DMCControl(
                    context,
                    3, HomeApplication.currentDeviceItem,
                    HomeApplication.upnpService, videoPlayUrl, metaData
            );
            // progressPosition is passed on as the position string. Without it, playback starts at
            // "00:00:01".
            if (progressPosition != null) {
                dmcControl.getProtocolInfos1("video/mp4", progressPosition, true);
            } else {
                dmcControl.getProtocolInfos1("video/mp4", "00:00:01", true);
            }
        } else {
            Toast.makeText(context, "播放失败，请重新尝试", Toast.LENGTH_SHORT).show();
        }

    }

}
