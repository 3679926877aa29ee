/*
 * Both methods draw each character on its own from one shared SecureRandom.
 */
package cn.solletor.homemob.homecontrol.utils;

import java.security.SecureRandom;

/**
 * Random strings: nonces of letters and digits, and numbers of a given count of digits.
 */
public class RandomUtil {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is one of 62 symbols, all equally likely, so randomString(8) has 62^8
            // possible values.
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    public static String randomNumber(int digits) {
        StringBuilder sb = new StringBuilder(digits);
        for (int i = 0; i < digits; i++) {
            // Leading zeros are kept, so randomNumber(4) may give "0042". Zero gives "", and a
            // negative count throws in the StringBuilder constructor.
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }
}
