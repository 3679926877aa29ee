/*
 * Stand-in for the operator's user centre (not the app), JDK only: the signed "IBank" form API
 * under /IBank/base/ (login token, user info, devices, services, paged orders, packages, create
 * order, pay-or-cancel, change password, app update) and the live-viewing check under
 * /uboss-cas/api/app/live/ with its viewer limit per IC card. Accounts, packages and orders come
 * from usercentre.txt beside this class; everything after that lives in memory. Reply shapes are
 * the ones the app parses (gaps.md §5.1-5.2).
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UserCentre {
    public static final String IBANK_PATH = "/IBank/base/";
    public static final String LIVE_PATH = "/uboss-cas/api/app/live/";
    /** The only IBank caller the stand-in knows, with its signing secret. */
    public static final String APP_ID = "YOUR_IBANK_APP_ID";
    public static final String APP_SECRET = "YOUR_IBANK_APP_SECRET";
    public static final String SIGN_ERROR = "{\"success\":false,\"msg\":\"签名错误\",\"retCode\":\"401\"}";
    /**
     * retCode of a call with an unknown or expired token. The call itself is answered (success
     * true): the session state is in retCode, which the app compares with "200".
     */
    public static final String TOKEN_EXPIRED = "10001";

    public static class Account {
        public final String icCard;
        public String password;
        /** How many distinct phones the live check lets watch with this card. */
        public final int viewerLimit;
        public final String userName;
        public final String userPhone;
        public final String userAddress;
        public final String userStatus;
        public final String customerID;
        public final List<TvDevice> tvDevices = new ArrayList<TvDevice>();
        public final List<PppoeDevice> pppoeDevices = new ArrayList<PppoeDevice>();
        public final List<Service> services = new ArrayList<Service>();
        /** Newest first. */
        public final List<Order> orders = new ArrayList<Order>();

        Account(String[] f) {
            icCard = f[1];
            password = f[2];
            viewerLimit = Integer.parseInt(f[3]);
            userName = f[4];
            userPhone = f[5];
            userAddress = f[6];
            userStatus = f[7];
            customerID = f[8];
        }
    }

    public static class TvDevice {
        public final String deviceName;
        public final String deviceNum;
        public final String isMain;

        TvDevice(String[] f) {
            deviceName = f[2];
            deviceNum = f[3];
            isMain = f[4];
        }
    }

    public static class PppoeDevice {
        public final String deviceName;
        public final String deviceNum;
        public final String deviceStatus;

        PppoeDevice(String[] f) {
            deviceName = f[2];
            deviceNum = f[3];
            deviceStatus = f[4];
        }
    }

    public static class Service {
        public final String serviceName;
        public final String endTime;
        public final String codeID;

        Service(String[] f) {
            serviceName = f[2];
            endTime = f[3];
            codeID = f[4];
        }
    }

    public static class Package {
        public final String packageID;
        public final String packageName;
        public final String packagePrice;
        public final int duration;
        public final String timeUnit;
        public final boolean dbFlag;
        public final String dbServiceID;
        public final List<String> services;

        Package(String[] f) {
            packageID = f[1];
            packageName = f[2];
            packagePrice = f[3];
            duration = Integer.parseInt(f[4]);
            timeUnit = f[5];
            dbFlag = Boolean.parseBoolean(f[6]);
            dbServiceID = f[7];
            services = f[8].isEmpty() ? new ArrayList<String>() : Arrays.asList(f[8].split(","));
        }
    }

    public static class Order {
        public final String orderCode;
        public final String icCard;
        public final Package pkg;
        public final String realPrice;
        public final String createTime;
        /** 0 paid, 1 unpaid, 2 cancelled, 3 payment failed, 4 processing failed. */
        public int payStatus;

        Order(String orderCode, String icCard, Package pkg, String realPrice, String createTime, int payStatus) {
            this.orderCode = orderCode;
            this.icCard = icCard;
            this.pkg = pkg;
            this.realPrice = realPrice;
            this.createTime = createTime;
            this.payStatus = payStatus;
        }
    }

    /** By IC card. */
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** Offered to every account. */
    public final List<Package> packages = new ArrayList<Package>();
    /** Issued login tokens: token to IC card. */
    public final Map<String, String> tokens = new HashMap<String, String>();
    /** Phone ids the live check has let in, by IC card. */
    public final Map<String, Set<String>> viewers = new HashMap<String, Set<String>>();

    /** The app-update reply; the default version is the app's own, so no update is offered. */
    public volatile String updateVersion = "1.0";
    public volatile boolean updateNecessary = false;
    public volatile String updateDescription = "修复已知问题，提升稳定性";
    public volatile String updateUrl = "http://127.0.0.1/homemob-update.apk";

    private int orderSeq = 10000;

    public static UserCentre register(HttpServer server) throws IOException {
        final UserCentre centre = new UserCentre();
        centre.load(Http.resource("usercentre.txt"));
        server.createContext(IBANK_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                centre.handleIBank(ex);
            }
        });
        server.createContext(LIVE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                centre.handleLive(ex);
            }
        });
        return centre;
    }

    /** Makes every issued token unknown, as if the sessions had expired. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public synchronized Order findOrder(String orderCode) {
        for (Account account : accounts.values()) {
            for (Order order : account.orders) {
                if (order.orderCode.equals(orderCode)) {
                    return order;
                }
            }
        }
        return null;
    }

    private void load(String text) {
        List<String[]> rest = new ArrayList<String[]>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("account")) {
                accounts.put(f[1], new Account(f));
            } else if (f[0].equals("package")) {
                packages.add(new Package(f));
            } else {
                rest.add(f);
            }
        }
        for (String[] f : rest) {
            Account account = accounts.get(f[1]);
            if (f[0].equals("tv")) {
                account.tvDevices.add(new TvDevice(f));
            } else if (f[0].equals("pppoe")) {
                account.pppoeDevices.add(new PppoeDevice(f));
            } else if (f[0].equals("service")) {
                account.services.add(new Service(f));
            } else if (f[0].equals("order")) {
                account.orders.add(new Order(f[2], f[1], findPackage(f[3]), f[4], f[5], Integer.parseInt(f[6])));
            } else {
                throw new IllegalArgumentException("usercentre.txt: unknown record " + f[0]);
            }
        }
    }

    // ---- IBank ----

    private void handleIBank(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String op = path.substring(path.indexOf(IBANK_PATH) + IBANK_PATH.length());
            Map<String, String> form = Http.form(ex);
            if (!signatureValid(ex.getRequestHeaders(), form)) {
                Http.json(ex, SIGN_ERROR);
                return;
            }
            String reply;
            synchronized (this) {
                reply = dispatch(op, form);
            }
            if (reply == null) {
                Http.reply(ex, 404, "text/plain", ("no such service: " + op).getBytes(StandardCharsets.UTF_8));
            } else {
                Http.json(ex, reply);
            }
        } catch (RuntimeException e) {
            Http.reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Checks the signature as the receiver must: "k=v&" for every body parameter plus
     * "appID=..&", "ts=..&", "nonceStr=..&" from the headers, sorted case-insensitively and
     * concatenated, HMAC-SHA1 with the caller's secret, Base64, equal to the sign header.
     */
    private static boolean signatureValid(Headers headers, Map<String, String> form) {
        String appId = headers.getFirst("appID");
        String ts = headers.getFirst("ts");
        String nonceStr = headers.getFirst("nonceStr");
        String sign = headers.getFirst("sign");
        if (appId == null || ts == null || nonceStr == null || sign == null || !appId.equals(APP_ID)) {
            return false;
        }
        List<String> items = new ArrayList<String>();
        for (Map.Entry<String, String> e : form.entrySet()) {
            items.add(e.getKey() + "=" + e.getValue() + "&");
        }
        items.add("appID=" + appId + "&");
        items.add("ts=" + ts + "&");
        items.add("nonceStr=" + nonceStr + "&");
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
        StringBuilder joined = new StringBuilder();
        for (String item : items) {
            joined.append(item);
        }
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(APP_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encodeToString(mac.doFinal(joined.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), sign.getBytes(StandardCharsets.UTF_8));
    }

    private String dispatch(String op, Map<String, String> form) {
        switch (op) {
            case "uboss!uboss_androidUpdate.sy":
                return obj("version", Http.q(updateVersion), "necessary", String.valueOf(updateNecessary),
                        "description", Http.q(updateDescription), "url", Http.q(updateUrl));
            case "hsy!doNotNeedSessionAndSecurity_login.sy":
                return login(form);
            case "hsy!doNotNeedSessionAndSecurity_logout.sy":
                tokens.remove(form.get("token"));
                return ok("退出成功", null);
            case "hsy_userInfo.sy":
                return userInfo(form);
            case "hsy_userDevice.sy":
                return userDevice(form);
            case "hsy_serviceInfo.sy":
                return serviceInfo(form);
            case "hsy_userOrder.sy":
                return userOrder(form);
            case "hsy!hsy_PayOrCancel.sy":
                return payOrCancel(form);
            case "hsy_changePwd.sy":
                return changePwd(form);
            case "hsy_packageInfo.sy":
                return packageInfo(form);
            case "hsy_createOrder.sy":
                return createOrder(form);
            default:
                return null;
        }
    }

    private String login(Map<String, String> form) {
        Account account = accounts.get(form.get("cardNum"));
        if (account == null) {
            return fail("该卡号未开户", "201");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.icCard);
        return ok("登录成功", Http.q(token));
    }

    /** The reply when the card is unknown or the token is not one issued for it, else null. */
    private String checkSession(Map<String, String> form) {
        String cardNum = form.get("cardNum");
        if (!accounts.containsKey(cardNum)) {
            return fail("该卡号未开户", "201");
        }
        String tokenCard = tokens.get(form.get("token"));
        if (tokenCard == null || !tokenCard.equals(cardNum)) {
            return obj("success", "true", "msg", Http.q("登录已过期，请重新登录"), "retCode", Http.q(TOKEN_EXPIRED));
        }
        return null;
    }

    private String userInfo(Map<String, String> form) {
        String error = checkSession(form);
        if (error != null) {
            return error;
        }
        Account a = accounts.get(form.get("cardNum"));
        return ok("成功", obj("userName", Http.q(a.userName), "userPhone", Http.q(a.userPhone),
                "userAddress", Http.q(a.userAddress), "userStatus", Http.q(a.userStatus),
                "customerID", Http.q(a.customerID)));
    }

    private String userDevice(Map<String, String> form) {
        String error = checkSession(form);
        if (error != null) {
            return error;
        }
        Account a = accounts.get(form.get("cardNum"));
        List<String> tv = new ArrayList<String>();
        for (TvDevice d : a.tvDevices) {
            tv.add(obj("deviceName", Http.q(d.deviceName), "deviceNum", Http.q(d.deviceNum), "isMain", Http.q(d.isMain)));
        }
        List<String> pppoe = new ArrayList<String>();
        for (PppoeDevice d : a.pppoeDevices) {
            pppoe.add(obj("deviceName", Http.q(d.deviceName), "deviceNum", Http.q(d.deviceNum),
                    "deviceStatus", Http.q(d.deviceStatus)));
        }
        return ok("成功", obj("deviceTV", array(tv), "devicePPPOE", array(pppoe)));
    }

    private String serviceInfo(Map<String, String> form) {
        String error = checkSession(form);
        if (error != null) {
            return error;
        }
        Account a = accounts.get(form.get("cardNum"));
        List<String> list = new ArrayList<String>();
        for (Service s : a.services) {
            list.add(obj("serviceName", Http.q(s.serviceName), "endTime", Http.q(s.endTime), "codeID", Http.q(s.codeID)));
        }
        return ok("成功", obj("serviceInfo", array(list)));
    }

    private String userOrder(Map<String, String> form) {
        String error = checkSession(form);
        if (error != null) {
            return error;
        }
        Account a = accounts.get(form.get("cardNum"));
        int pageSize = Math.max(1, number(form.get("pageSize"), 5));
        int pageNum = Math.max(1, number(form.get("pageNum"), 1));
        int total = a.orders.size();
        int totalPage = (total + pageSize - 1) / pageSize;
        List<String> list = new ArrayList<String>();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(total, pageNum * pageSize); i++) {
            Order o = a.orders.get(i);
            list.add(obj("orderCode", Http.q(o.orderCode), "packageName", Http.q(o.pkg.packageName),
                    "realPrice", Http.q(o.realPrice), "packageCode", Http.q(o.pkg.packageID),
                    "createTime", Http.q(o.createTime), "serviceNames", Http.q(join(o.pkg.services, "、")),
                    "payStatus", String.valueOf(o.payStatus)));
        }
        // This reply's retCode is a number (the app reads it into an int).
        return obj("success", "true", "retCode", "200", "msg", Http.q("成功"),
                "obj", obj("totalPage", String.valueOf(totalPage), "list", array(list)));
    }

    /** payFlag 1 cancels an unpaid order; payFlag 0 hands out the pay string for payType 1 (Alipay) / 2 (WeChat). */
    private String payOrCancel(Map<String, String> form) {
        Order order = findOrder(form.get("orderNum"));
        if (order == null) {
            return fail("订单不存在", "201");
        }
        boolean open = order.payStatus == 1 || order.payStatus == 3;
        String payFlag = form.get("payFlag");
        if ("1".equals(payFlag)) {
            if (!open) {
                return fail("该订单不能取消", "201");
            }
            order.payStatus = 2;
            return ok("订单已取消", null);
        } else if ("0".equals(payFlag)) {
            if (!open) {
                return fail("该订单不能支付", "201");
            }
            String pay = payString(order, form.get("payType"));
            if (pay == null) {
                return fail("不支持的支付方式", "201");
            }
            return ok("成功", Http.q(pay));
        }
        return fail("参数错误", "201");
    }

    private String changePwd(Map<String, String> form) {
        String error = checkSession(form);
        if (error != null) {
            return error;
        }
        Account a = accounts.get(form.get("cardNum"));
        if (!a.password.equals(form.get("pwdOld"))) {
            return fail("原密码错误", "201");
        }
        String pwdNew = form.get("pwdNew");
        if (pwdNew == null || pwdNew.isEmpty()) {
            return fail("新密码不能为空", "201");
        }
        a.password = pwdNew;
        return ok("修改成功", null);
    }

    private String packageInfo(Map<String, String> form) {
        if (!accounts.containsKey(form.get("cardNum"))) {
            return fail("该卡号未开户", "201");
        }
        List<String> list = new ArrayList<String>();
        for (Package p : packages) {
            List<String> services = new ArrayList<String>();
            for (String s : p.services) {
                services.add(obj("serviceName", Http.q(s)));
            }
            list.add(obj("packageID", Http.q(p.packageID), "packagePrice", Http.q(p.packagePrice),
                    "duration", String.valueOf(p.duration), "DBFlag", String.valueOf(p.dbFlag),
                    "DBServiceID", Http.q(p.dbServiceID), "packageName", Http.q(p.packageName),
                    "timeUnit", Http.q(p.timeUnit), "serviceList", array(services)));
        }
        return ok("成功", array(list));
    }

    /** Creates an unpaid order for the package and answers with its pay string. */
    private String createOrder(Map<String, String> form) {
        Account a = accounts.get(form.get("cardNum"));
        if (a == null) {
            return fail("该卡号未开户", "201");
        }
        Package p = findPackage(form.get("packageID"));
        if (p == null) {
            return fail("套餐不存在", "201");
        }
        if (!samePrice(form.get("price"), p.packagePrice)) {
            return fail("套餐价格有误", "201");
        }
        if (!String.valueOf(p.duration).equals(form.get("duration"))) {
            return fail("套餐时长有误", "201");
        }
        if (p.dbFlag && !p.dbServiceID.equals(form.get("DBserviceID"))) {
            return fail("点播服务有误", "201");
        }
        String payType = form.get("payType");
        if (!"1".equals(payType) && !"2".equals(payType)) {
            return fail("不支持的支付方式", "201");
        }
        Date now = new Date();
        String code = "HSY" + new SimpleDateFormat("yyyyMMdd").format(now) + (++orderSeq);
        Order order = new Order(code, a.icCard, p, new BigDecimal(p.packagePrice).setScale(2).toPlainString(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now), 1);
        a.orders.add(0, order);
        return ok("下单成功", Http.q(payString(order, payType)));
    }

    /** The string the app hands to the pay SDK: an Alipay order string (1) or WeChat pay JSON (2). */
    private static String payString(Order order, String payType) {
        if ("1".equals(payType)) {
            String biz = obj("out_trade_no", Http.q(order.orderCode), "total_amount", Http.q(order.realPrice),
                    "subject", Http.q(order.pkg.packageName));
            return "app_id=YOUR_ALIPAY_APP_ID&biz_content=" + urlEncode(biz)
                    + "&charset=utf-8&method=alipay.trade.app.pay&timestamp="
                    + urlEncode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) + "&version=1.0";
        } else if ("2".equals(payType)) {
            String appId = "YOUR_WX_APP_ID";
            String partnerId = "YOUR_WX_PARTNER_ID";
            String prepayId = "wx" + order.orderCode;
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String signed = "appid=" + appId + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partnerId
                    + "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&key=YOUR_WX_API_KEY";
            return obj("appid", Http.q(appId), "partnerid", Http.q(partnerId), "prepayid", Http.q(prepayId),
                    "package", Http.q("Sign=WXPay"), "noncestr", Http.q(nonce), "timestamp", Http.q(timestamp),
                    "sign", Http.q(md5Upper(signed)));
        }
        return null;
    }

    private Package findPackage(String packageID) {
        for (Package p : packages) {
            if (p.packageID.equals(packageID)) {
                return p;
            }
        }
        return null;
    }

    // ---- live check ----

    /** GET .../live/live&ICNo=<card>&PhoneId=<id> (parameters in the path, no '?'). */
    private void handleLive(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        String tail = raw.substring(raw.indexOf(LIVE_PATH) + LIVE_PATH.length());
        int amp = tail.indexOf('&');
        String op = amp < 0 ? tail : tail.substring(0, amp);
        if (!op.equals("live")) {
            Http.reply(ex, 404, "text/plain", ("no such service: " + op).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> params = Http.parse(amp < 0 ? "" : tail.substring(amp + 1));
        int auth = admit(params.get("ICNo"), params.get("PhoneId")) ? 1 : 0;
        Http.json(ex, "{\"data\":{\"Auth\":" + auth + "}}");
    }

    /** A phone already let in stays in; a new one only while the card is under its viewer limit. */
    private synchronized boolean admit(String icCard, String phoneId) {
        Account account = accounts.get(icCard);
        if (account == null || phoneId == null || phoneId.isEmpty()) {
            return false;
        }
        Set<String> phones = viewers.get(icCard);
        if (phones == null) {
            phones = new LinkedHashSet<String>();
            viewers.put(icCard, phones);
        }
        if (phones.contains(phoneId)) {
            return true;
        }
        if (phones.size() < account.viewerLimit) {
            phones.add(phoneId);
            return true;
        }
        return false;
    }

    // ---- JSON text ----

    private static String ok(String msg, String objJson) {
        if (objJson == null) {
            return obj("success", "true", "msg", Http.q(msg), "retCode", Http.q("200"));
        }
        return obj("success", "true", "msg", Http.q(msg), "retCode", Http.q("200"), "obj", objJson);
    }

    private static String fail(String msg, String retCode) {
        return obj("success", "false", "msg", Http.q(msg), "retCode", Http.q(retCode));
    }

    /** An object from alternating keys and JSON value texts. */
    private static String obj(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(Http.q(keysAndValues[i])).append(':').append(keysAndValues[i + 1]);
        }
        return sb.append('}').toString();
    }

    private static String array(List<String> values) {
        return "[" + join(values, ",") + "]";
    }

    private static String join(List<String> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(v);
        }
        return sb.toString();
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean samePrice(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Upper(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
