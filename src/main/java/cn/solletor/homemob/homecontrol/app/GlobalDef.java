/*
 * Collects app-wide constants and shared static state: a port number, shared-preference file and
 * key names, and server base URLs with endpoint URLs built by concatenating paths onto them. It
 * also holds integer codes for messages, socket data types, user-center items and modes, plus
 * mutable fields for the current program, STB info and login flags. Changing a base string changes
 * every endpoint built from it. The mutable fields are plain statics with no synchronization.
 */
package cn.solletor.homemob.homecontrol.app;

import cn.solletor.homemob.homecontrol.model.Program;
import cn.solletor.homemob.homecontrol.model.StbInfo;

public class GlobalDef {
    /**
     * A static final int with a constant value is inlined into the classes that use it, so
     * changing it requires recompiling them.
     */
    public final static int RemoterPort = 2135;
    /**
     * These key names are not final, so any code can reassign them, and stored entries only match
     * if readers and writers see the same value.
     */
    public static String SharePreferenceFileName = "SOLLETOR_SHSRE";
    public static String ShareTime = "RECORD_TIME";
    public static String ShareUserAddressMG = "USER_ADDRESS";
    public static String ShareUserPwd = "USER_PWD";
    public static String ShareSTBInfo = "STB_INFO";

    // Base URL
    public final static String UrlUserCenterBase = "http://203.0.113.10:80/IBank/base";
    public static final String UrlProgramBase = "http://10.0.0.66:78";

    public final static String UrlUserCenterBaseTest = "http://10.0.1.38/uboss1";


    /**
     * Each endpoint is a compile-time constant string made from a base and a path, so it is fixed
     * when the class is compiled.
     */
    public static final String UrlGetToken = UrlUserCenterBase + "/hsy!doNotNeedSessionAndSecurity_login.sy";
    public static final String UrlUserLogout = UrlUserCenterBase + "/hsy!doNotNeedSessionAndSecurity_logout.sy";
    public final static String UrlCreateOrder = UrlUserCenterBase + "/hsy_createOrder.sy";
    public final static String UrlUserDevices = UrlUserCenterBase + "/hsy_userDevice.sy";
    public final static String UrlUserOrders = UrlUserCenterBase + "/hsy_userOrder.sy";
    public final static String UrlUserInfo = UrlUserCenterBase + "/hsy_userInfo.sy";
    public final static String UrlAppUpdate = UrlUserCenterBase + "/uboss!uboss_androidUpdate.sy";
    public final static String UrlUserService = UrlUserCenterBase + "/hsy_serviceInfo.sy";
    public final static String UrlUserGetPayPackage = UrlUserCenterBase + "/hsy_packageInfo.sy";
    public final static String UrlUserModifyPwd = UrlUserCenterBase + "/hsy_changePwd.sy";
    public final static String UrlUserOrderContinue = UrlUserCenterBase + "/hsy!hsy_PayOrCancel.sy";

    // TimeShift AAA base URL
    public static final String UrlAAABase = "http://10.0.1.19/uboss-cas/api/app/live";

    // AAA and program URLs
    public static final String UrlUserChecking = UrlAAABase + "/live";
    /**
     * The query string is already present, so callers adding parameters must begin with "&", not
     * "?".
     */
    public static final String UrlTimeShiftUserLeave = UrlAAABase + "/logout?resultType=json";
    public static final String UrlTimeShiftUserHeartbeat = UrlAAABase + "/keepAlive?resultType=json";
    /**
     * The groupId parameter is built in, so further parameters need "&".
     */
    public static final String UrlTimeShiftList = UrlProgramBase + "/GetChannels?groupId=14";
    public static final String UrlTVProgramEpg = UrlProgramBase + "/GetEpgs?groupId=16";
    /**
     * The URL ends in "?", so callers append their first parameter directly, with no separator.
     */
    public static final String UrlPhoneProgramEpg = UrlProgramBase + "/GetEpgs?";

    // Other configuration data
    public static Program curProgram = null;
    public static StbInfo curStbInfo = null;
    public static String phoneIMEI;
    public static boolean isLogined = false;
    /**
     * These are boxed Boolean values, so if one is set to null, unboxing it throws
     * NullPointerException.
     */
    public static Boolean isMainCur = false;
    public static Boolean isCanSearchDevice = false;

    /**
     * The four message codes are distinct, so a handler can switch on them.
     */
    public static final int MESSAGE_HEARTBEAT = 0x37;
    public static final int MESSAGE_REQUESTEND = 0x6F;
    public static final int MESSAGE_DISCONNECTED = 0xDE;
    public static final int MESSAGE_WIFICONNECTED = 0x3E7;

    // Socket request data type
    public static final int SOCKETDATA_TYPE_REMOTER = 0xD5;
    public static final int SOCKETDATA_TYPE_INPUT = 0xDF;
    public static final int SOCKETDATA_TYPE_HEARTBEAT = 0xF3;
    public static final int SOCKETDATA_TYPE_CONNECTED = 0xFD;
    public static final int SOCKETDATA_TYPE_AAA = 0xE9;

    /**
     * The user-center codes run consecutively from 310 to 314.
     */
    public static final int USERCENTER_DEVICE_PPPOE = 310;
    public static final int USERCENTER_DEVICE_TV = 311;
    public static final int USERCENTER_ORDER = 312;
    public static final int USERCENTER_SERVICE = 313;
    public static final int USERCENTER_PACKAGE = 314;

    public static final int TYPE_REMOTE = 0x6B;
    public static final int TYPE_TIMESHIFT = 0x29;
}
