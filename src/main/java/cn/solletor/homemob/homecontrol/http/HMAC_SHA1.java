/*
 * Computes a keyed HMAC-SHA1 signature and returns it as text; the one static method holds no
 * state.
 */
package cn.solletor.homemob.homecontrol.http;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * IBank request signature: Base64 (no line breaks) of HMAC-SHA1 over the UTF-8 data, keyed by the
 * UTF-8 bytes of the app secret.
 */
public class HMAC_SHA1 {

    public static String genHMAC(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            byte[] digest = mac.doFinal(data.getBytes("UTF-8"));
            // The 20-byte digest always encodes to 28 characters ending in one '=', with no
            // newline added.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            // HmacSHA1 and UTF-8 are always present on Android.
            throw new IllegalStateException(e);
        }
    }
}
