/*
 * Builds every EPG address once, when the class is first initialised, from
 * GlobalDef.UrlProgramBase. If that base changes later, these strings keep the value read at
 * initialisation. Callers complete each string by appending a value or "&key=value" pairs, as the
 * address's ending allows.
 */
package cn.solletor.homemob.youpengepg.constant;

import cn.solletor.homemob.homecontrol.app.GlobalDef;

/**
 * Addresses of the programme guide (EPG) services. Those ending in "?..." are extended with
 * "&key=value" pairs; the others take a value appended directly.
 */
public class UrlConstants {
    /**
     * Every address below sits under this "/epg" path.
     */
    private static final String EPG = GlobalDef.UrlProgramBase + "/epg";

    // classes, index pages, columns and search
    public static String filmListUrl = EPG + "/filmClass";
    /**
     * Example: appending "12" gives the base + "/epg/filmClass?classId=12"; any further parameters
     * then follow as "&key=value".
     */
    public static String pagedFilmListUrl = EPG + "/filmClass?classId=";
    public static String indexUrl = EPG + "/index?icoID=";
    public static String filmListCtype3Url = EPG + "/filmList?ctype=3";
    /**
     * ctype is fixed here; the search terms follow as "&key=value" pairs.
     */
    public static String searchUrl = EPG + "/search?ctype=1";

    // film and series detail
    public static String filmDetailUrl = EPG + "/filmDetail?mid=";
    public static String seriesDetailUrl = EPG + "/seriesDetail?mid=";

    // favourites: 0 query, 1 add, 2 list, 3 remove
    public static String favoriteUrl = EPG + "/favorite?ctype=0";
    public static String favoriteCtype1Url = EPG + "/favorite?ctype=1";
    public static String favoriteCtype2Url = EPG + "/favorite?ctype=2";
    public static String favoriteCtype3Url = EPG + "/favorite?ctype=3";

    // likes: 0 query, 1 like, 2 cancel
    public static String queryClickGoodUrl = EPG + "/clickGood?ctype=0";
    public static String clickGoodUrl = EPG + "/clickGood?ctype=1";
    public static String cancelClickGoodUrl = EPG + "/clickGood?ctype=2";

    // play records: 2 save or read a position, 3 list, 4 delete, 5 last episode played
    public static String resumeCtype2Url = EPG + "/resume?ctype=2";
    public static String resumeCtype3Url = EPG + "/resume?ctype=3";
    public static String resumeCtype4Url = EPG + "/resume?ctype=4";
    public static String resumeCtype5Url = EPG + "/resume?ctype=5";

    // play chain
    public static String tokenUrl = EPG + "/token?card=";
    /**
     * The appended value is itself a URL, so its own "?" and "&" would be read as this query's
     * separators unless it is URL-encoded.
     */
    public static String forwardUrl = EPG + "/forward?url=";
    public static String vodCodeUrl = EPG + "/vodCode?ctype=1";
    public static String userServiceUrl = EPG + "/userService?innerid=";
    /**
     * Takes nothing appended; there is no query string.
     */
    public static String ipUrl = EPG + "/clientIP";
    public static String playUrl = EPG + "/playUrl?innerid=";
}
