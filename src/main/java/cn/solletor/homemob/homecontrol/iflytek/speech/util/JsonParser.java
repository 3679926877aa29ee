/*
 * Turns a dictation result's JSON into plain text in one stateless static method.
 */
package cn.solletor.homemob.homecontrol.iflytek.speech.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the text out of an iFlytek dictation result.
 */
public class JsonParser {

    /**
     * Joins the best candidate of every word: {"ws":[{"cw":[{"w":"..."}]}, ...]} gives the
     * concatenated ws[i].cw[0].w. Text that is not such a result gives what was read up to the
     * fault ("" at worst).
     */
    public static String parseIatResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            // A reply with no "ws" array, or text that is not JSON, throws here and gives "".
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                // Only the first candidate is taken. A word with an empty or missing "cw" ends the
                // loop there, so the words before it are kept and the later ones are lost.
                text.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
