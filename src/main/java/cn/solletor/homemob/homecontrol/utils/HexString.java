/*
 * Converts a byte array to hexadecimal, two characters per byte; an empty array gives an empty
 * string.
 */
package cn.solletor.homemob.homecontrol.utils;

/**
 * Bytes as lower-case hex text.
 */
public class HexString {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String bytes2Hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops sign extension. Byte -1 (0xff) shifts to -1, and
            // masking gives 15, which is 'f'; so -1 becomes "ff".
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
