/*
 * Hashes a string with MD5 and returns the digest as hex text through HexString.bytes2Hex;
 * get16MD5Str keeps the hex from index 16 onward.
 */
package cn.solletor.homemob.homecontrol.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private static final String TAG = "MD5";

    public static String getMD5Str(String str) {
        MessageDigest messageDigest = null;

        // getBytes uses the platform default charset, so non-ASCII input hashes by that encoding.
        byte[] byteArray = str.getBytes();
        byte[] md5Bytes = null;

        String result = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(byteArray);
            md5Bytes = messageDigest.digest();

            result = HexString.bytes2Hex(md5Bytes);

        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable the error is logged and result stays null.
            LogUtil.e(TAG, e, e.getMessage());
        }

        return result;
    }

    public String get16MD5Str(String str) {
        String result = getMD5Str(str);
        // substring(16) keeps characters from index 16 on, the second half of a 32-character hex
        // string.
        if (result != null)
            return result.substring(16);
        else
            return null;

    }
}
