/*
 * Runs the chain of HTTP requests that checks whether the current set-top box's card may play one
 * episode of a program, and reports the outcome to a Handler as Message.what. It first fetches a
 * token for the card. For variety programs it then reads the episode's file id from the film
 * detail. Next it asks the vod code service for an otherinnerid, and finally calls the user
 * service with mid, fid, token and cardId, whose authCode becomes what. Each step starts only
 * inside the previous step's onResponse, so the steps always run in this order.
 */
package cn.solletor.homemob.youpengepg.request;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.utils.ThreeDesUtil;
import cn.solletor.homemob.youpengepg.constant.UrlConstants;
import cn.solletor.homemob.youpengepg.model.ProgramInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.Call;

/**
 * Has one static method and no state; a call gets everything from its arguments and from
 * GlobalDef.curStbInfo.
 */
public class PlayFlowLoader {
    /**
     * index must address an existing episode of programInfo. For variety programs that episode's
     * mediaId is sent to the detail lookup, and for other programs its fileId is sent as is.
     */
    public static void loadPlayFlow(final Activity activity, final ProgramInfo programInfo, final
    boolean isVariety, final int index, final Handler handler) {
        try {
            // The card id from GlobalDef.curStbInfo is encoded with ThreeDesUtil and URL-encoded
            // once before being appended to tokenUrl. An exception thrown while building this call
            // is caught at the end and sent as what 0.
            SOLLETORHttpRequest.get(UrlConstants.tokenUrl+URLEncoder.encode(ThreeDesUtil.encode
                    (GlobalDef.curStbInfo.getStbICCard()),"utf-8"), new
                    StringCallback() {
                @Override
                public void onError(Call call, Exception e, int i) {
                    // 404 is the code used for a network failure at every step, so the handler
                    // cannot tell which step failed.
                    Toast.makeText(activity, "网络错误,请检查网络状态或重试~", Toast.LENGTH_SHORT)
                            .show();
                    Message message = new Message();
                    message.what = 404;
                    message.setTarget(handler);
                    message.sendToTarget();
                }

                @Override
                public void onResponse(String response, int id) {
                    Log.e("播放流程1", "token response received");
                    // This try covers parsing the token and starting the next request only. The
                    // nested callbacks run later and outside it, so an exception inside them does
                    // not reach this catch.
                    try {
                        JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                        // JsonElement.toString gives the JSON form with its quotes, so removing
                        // double quotes leaves the raw value; a data.token of "ab12" becomes ab12.
                        String token = jsonObject.get("data").getAsJsonObject().get("token")
                                .toString().replace("\"", "");
                        Log.e("播放流程1", "token parsed");
                        // Declared final so the nested anonymous callback on the variety path can
                        // capture it and fill it there.
                        final HashMap<String, String> map = new HashMap<>();
                        // Variety programs first need the film detail request to find the
                        // episode's file id; other programs send the fileId already stored on the
                        // episode.
                        if (isVariety) {
                            SOLLETORHttpRequest.get(UrlConstants.filmDetailUrl + programInfo
                                    .getEpisodes().get(index).getMediaId(), new StringCallback() {
                                @Override
                                public void onError(Call call, Exception e, int i) {
                                    Toast.makeText(activity, "网络错误,请检查网络状态或重试~", Toast
                                            .LENGTH_SHORT).show();
                                    Message message = new Message();
                                    message.what = 404;
                                    message.setTarget(handler);
                                    message.sendToTarget();
                                }

                                @Override
                                public void onResponse(String response, int id) {
                                    JsonObject contentSet = new JsonParser().parse(response)
                                            .getAsJsonObject().get
                                                    ("contentSet").getAsJsonObject();
                                    // The count is compared as text after its quotes are removed,
                                    // so both 1 and "1" in the JSON select the single-content
                                    // case.
                                    String contentCount = contentSet.get("contentCount").toString()
                                            .replace("\"", "");
                                    // With a count of 1, content is read as a single object; any
                                    // other count reads it as an array.
                                    if (contentCount.equals("1")) {
                                        //单个内容
                                        String downUrl = contentSet.get("content")
                                                .getAsJsonObject().get("downUrl").toString()
                                                .replace("\"", "");
                                        // Keeps the characters from index 4 up to the first &, so
                                        // downUrl must contain an & after that point; for
                                        // xxxxAB12&k=v the stored file id is AB12.
                                        downUrl = downUrl.substring(4, downUrl.indexOf("&"));
                                        Log.e("播放流程-单", downUrl);
                                        programInfo.getEpisodes().get(index).setFileId(downUrl);
                                    } else {
                                        JsonArray jsonArray = contentSet.get(
                                                "content").getAsJsonArray();
                                        // Each pass writes the fileId of the same episode, so
                                        // after the loop it holds the id taken from the last array
                                        // entry.
                                        for (int j = 0; j < jsonArray.size(); j++) {
                                            String downUrl = jsonArray.get(j)
                                                    .getAsJsonObject()
                                                    .get("downUrl").toString().replace("\"", "");
                                            downUrl = downUrl.substring(4, downUrl.indexOf("&"));
                                            Log.e("播放流程-多", downUrl);
                                            programInfo.getEpisodes().get(index).setFileId
                                                    (downUrl);
                                        }
                                    }
                                    // mid and fid are read back from the episode just updated, so
                                    // the map carries the file id found above.
                                    map.put("mid", programInfo.getEpisodes().get(index)
                                            .getMediaId());
                                    map.put("fid", programInfo.getEpisodes().get(index)
                                            .getFileId());
                                    // The response's otherinnerid is appended to userServiceUrl in
                                    // the next request.
                                    SOLLETORHttpRequest.get(UrlConstants.forwardUrl, UrlConstants
                                            .vodCodeUrl, map, new StringCallback() {
                                        @Override
                                        public void onError(Call call, Exception e, int i) {
                                            Toast.makeText(activity, "网络错误,请检查网络状态或重试~",
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                            Message message = new Message();
                                            message.what = 404;
                                            message.setTarget(handler);
                                            message.sendToTarget();
                                        }

                                        @Override
                                        public void onResponse(String response, int id) {
                                            JsonObject jsonObject = new JsonParser().parse(response)
                                                    .getAsJsonObject();
                                            // otherinnerid has its quotes removed the same way as
                                            // the token.
                                            String otherInnerId = jsonObject.get("otherinnerid")
                                                    .toString()
                                                    .replace("\"", "");
                                            Log.e("播放流程2", otherInnerId);
                                            HashMap<String, String> param = new HashMap<>();
                                            if (isVariety) {
                                                param.put("mid",
                                                        programInfo.getEpisodes().get(index)
                                                                .getMediaId());
                                            } else {
                                                param.put("mid", programInfo.getProgramId());
                                            }
                                            param.put("fid", programInfo.getEpisodes().get(index)
                                                    .getFileId());
                                            // token is the value parsed from the first response,
                                            // captured from the enclosing callback.
                                            param.put("token", token);
                                            try {
                                                // The card id is encoded with ThreeDesUtil and then
                                                // URL-encoded three times, with %0A (an encoded line
                                                // feed) deleted after each pass. A + in the encoded
                                                // text becomes %2B, then %252B, then %25252B,
                                                // whereas the token request encodes it only once.
                                                param.put("cardId", URLEncoder.encode(URLEncoder
                                                        .encode(URLEncoder.encode
                                                                (ThreeDesUtil.encode(GlobalDef
                                                                        .curStbInfo
                                                                        .getStbICCard()),
                                                                        "utf-8").replace("%0A", ""),
                                                                "utf-8").replace("%0A", ""),
                                                        "utf-8").replace("%0A",""));
                                            } catch (Exception e) {
                                                // If encoding fails, the request below still goes
                                                // out, with no cardId parameter.
                                                e.printStackTrace();
                                            }
                                            SOLLETORHttpRequest.get(UrlConstants.forwardUrl,
                                                    UrlConstants
                                                    .userServiceUrl + otherInnerId,
                                                    param, new StringCallback() {
                                                        @Override
                                                        public void onError(Call call, Exception
                                                                e, int i) {
                                                            Toast.makeText(activity, "网络错误,请检查网络状态或重试~",
                                                                    Toast.LENGTH_SHORT).show();
                                                            Message message = new Message();
                                                            message.what = 404;
                                                            message.setTarget(handler);
                                                            message.sendToTarget();
                                                        }

                                                        @Override
                                                        public void onResponse(String response, int id) {
                                                            JsonObject jsonObject = new
                                                                    JsonParser().parse(response)
                                                                    .getAsJsonObject();
                                                            // authCode must be an integer and is passed
                                                            // unchanged as what, so its values share one range
                                                            // with the 404 and 0 codes used above.
                                                            int code = jsonObject.get("authCode")
                                                                    .getAsInt();
                                                            // sendToTarget queues the message on the handler's
                                                            // thread, where the caller reads the code from what.
                                                            Message message = new Message();
                                                            message.what = code;
                                                            message.setTarget(handler);
                                                            message.sendToTarget();
                                                        }
                                                    });
                                        }
                                    });
                                }
                            });
                        } else {
                            // Non-variety programs send programId as mid together with the
                            // episode's stored fileId, and skip the detail lookup.
                            map.put("mid", programInfo.getProgramId());
                            map.put("fid", programInfo.getEpisodes().get(index).getFileId());
                            SOLLETORHttpRequest.get(UrlConstants.forwardUrl, UrlConstants
                                    .vodCodeUrl, map, new StringCallback() {
                                @Override
                                public void onError(Call call, Exception e, int i) {
                                    Toast.makeText(activity, "网络错误,请检查网络状态或重试~", Toast
                                            .LENGTH_SHORT)
                                            .show();
                                    Message message = new Message();
                                    message.what = 404;
                                    message.setTarget(handler);
                                    message.sendToTarget();
                                }

                                @Override
                                public void onResponse(String response, int id) {
                                    JsonObject jsonObject = new JsonParser().parse(response)
                                            .getAsJsonObject();
                                    String otherInnerId = jsonObject.get("otherinnerid").toString()
                                            .replace("\"", "");
                                    Log.e("播放流程2", otherInnerId);
                                    HashMap<String, String> param = new HashMap<>();
                                    // On this path isVariety is false, so mid is programId, as in
                                    // the map above.
                                    if (isVariety) {
                                        param.put("mid", programInfo.getEpisodes().get(index)
                                                .getMediaId());
                                    } else {
                                        param.put("mid", programInfo.getProgramId());
                                    }
                                    param.put("fid", programInfo.getEpisodes().get(index)
                                            .getFileId());
                                    param.put("token", token);
                                    try {
                                        param.put("cardId", URLEncoder.encode(URLEncoder.encode
                                                (URLEncoder.encode(ThreeDesUtil.encode(GlobalDef
                                                        .curStbInfo.getStbICCard()),
                                                        "utf-8").replace("%0A",""),
                                                        "utf-8").replace("%0A",""),
                                                "utf-8").replace("%0A",""));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    SOLLETORHttpRequest.get(UrlConstants.forwardUrl, UrlConstants
                                            .userServiceUrl + otherInnerId, param, new StringCallback() {
                                        @Override
                                        public void onError(Call call, Exception e, int i) {
                                            Toast.makeText(activity, "网络错误,请检查网络状态或重试~",
                                                    Toast.LENGTH_SHORT).show();
                                            Message message = new Message();
                                            message.what = 404;
                                            message.setTarget(handler);
                                            message.sendToTarget();
                                        }

                                        @Override
                                        public void onResponse(String response, int id) {
                                            Log.e("播放流程3", response);
                                            JsonObject jsonObject = new JsonParser().parse(response)
                                                    .getAsJsonObject();
                                            // As on the variety path, authCode goes to the handler
                                            // unchanged as what.
                                            int code = jsonObject.get("authCode")
                                                    .getAsInt();
                                            Message message = new Message();
                                            message.what = code;
                                            message.setTarget(handler);
                                            message.sendToTarget();
                                        }
                                    });
                                }
                            });
                        }
                    } catch (Exception e) {
                        // 0 here marks an exception while reading the token or while starting the
                        // next request.
                        Message message = new Message();
                        message.what = 0;
                        message.setTarget(handler);
                        message.sendToTarget();
                    }
                }
            });
        } catch (Exception e) {
            // 0 also marks a failure before the token request is sent, such as an exception while
            // encoding the card id.
            Message message = new Message();
            message.what = 0;
            message.setTarget(handler);
            message.sendToTarget();
            e.printStackTrace();
        }
    }
}
