/*
 * Encrypts text by building a new DESede key and cipher on each call, then Base64-encoding the
 * bytes.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES of the IC card for the EPG services: DESede/ECB/PKCS5Padding with the shared 24-byte key,
 * as Base64 text with line breaks (Base64.DEFAULT).
 */
public class ThreeDesUtil {

    private static final String KEY = "YOUR_3DES_KEY_0000000000";

    public static String encode(String plainText) throws Exception {
        // The key is the ASCII bytes of KEY, which DESede needs to be 24 long; the plaintext is
        // encoded as UTF-8.
        SecretKeySpec key = new SecretKeySpec(KEY.getBytes("US-ASCII"), "DESede");
        // ECB uses no IV, so the same plaintext always gives the same output.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }
}
