/*
 * Regex helpers plus a seconds formatter; the two patterns are compiled once and shared by all
 * calls.
 */
package cn.solletor.homemob.homecontrol.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: the IP in a device identity, the box's card number in its name, and seconds as a
 * clock time.
 */
public class StringTools {

    private static final Pattern IPV4 = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
    private static final Pattern DIGITS = Pattern.compile("[0-9]+");

    /**
     * The first IPv4 address in the text (e.g. the descriptor URL in a device identity), or null
     * if there is none.
     */
    public static String findIpByUdn(String text) {
        Matcher m = IPV4.matcher(text);
        return m.find() ? m.group() : null;
    }

    /**
     * The box's card number: the last run of digits in its friendly name ("HSY STB 8757..." gives
     * "8757..."), "" if there is none.
     */
    public static String buildICCard(String friendlyName) {
        String last = "";
        Matcher m = DIGITS.matcher(friendlyName);
        // Each find moves past the previous match, so the last run wins: "STB 12 345" gives "345".
        while (m.find()) {
            last = m.group();
        }
        return last;
    }

    /**
     * Seconds as "HH:MM:SS".
     */
    public static String secToTime(long seconds) {
        // Hours do not wrap at 24: 90061 seconds gives "25:01:01".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
