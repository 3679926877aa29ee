/*
 * The version name comes from UserInfoActivity.getVersionName, with null turned into "".
 * compareVersion splits both strings on dots and compares the numeric prefix of each part in turn,
 * padding the shorter list with zeros.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.content.Context;

import cn.solletor.homemob.homecontrol.control.UserInfoActivity;

/**
 * The app's version name and comparison of dotted version strings.
 */
public class OsUtil {

    /**
     * The app's versionName, or "" if it can't be read.
     */
    public static String getVersion(Context context) {
        String name = UserInfoActivity.getVersionName(context);
        return name == null ? "" : name;
    }

    /**
     * Compares dotted versions number by number ("1.10" is newer than "1.9"; a missing part counts
     * as 0): 1 when a is newer than b, -1 when older, 0 when equal.
     */
    public static int compareVersion(String a, String b) {
        // A null version acts as an empty list of parts, so compareVersion(null, "0") is 0 and
        // compareVersion(null, "1") is -1.
        String[] partsA = a == null ? new String[0] : a.trim().split("\\.");
        String[] partsB = b == null ? new String[0] : b.trim().split("\\.");
        int n = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < n; i++) {
            long x = i < partsA.length ? number(partsA[i]) : 0;
            long y = i < partsB.length ? number(partsB[i]) : 0;
            if (x != y) {
                // For example, "1.10" against "1.9": the first parts tie at 1, then 10 > 9 returns
                // 1.
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    /** The leading digits of a version part, 0 if none. */
    private static long number(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // Only leading digits are parsed, so "2beta" reads as 2 and "rc" as 0. A run of digits
        // larger than Long.MAX_VALUE throws NumberFormatException.
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
