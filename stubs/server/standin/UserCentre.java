/*
 * Stand-in for the operator's user centre (not the app), JDK only: the signed "IBank" form API
 * under /IBank/base/ (login token, user info, devices, services, paged orders, packages, create
 * order, pay-or-cancel, change password, app update) and the live-viewing check under
 * /uboss-cas/api/app/live/ with its viewer limit per IC card. Accounts, packages and orders come
 * from usercentre.txt beside this class; everything after that lives in memory. Replies have the
 * shapes that the app's user-centre screens and live check parse.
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

import standin.Http.Obj;

public class UserCentre {
    private static final String IBANK_PATH = "/IBank/base/";
    private static final String LIVE_PATH = "/uboss-cas/api/app/live/";
    /** The only IBank caller the stand-in knows, with its signing secret. */
    private static final String APP_ID = "YOUR_IBANK_APP_ID";
    private static final String APP_SECRET = "YOUR_IBANK_APP_SECRET";
    public static final String SIGN_ERROR = fail("签名错误", "401");
    /**
     * retCode of a call with an unknown or expired token. The call itself is answered (success
     * true): the session state is in retCode, which the app compares with "200".
     */
    private static final String TOKEN_EXPIRED = "10001";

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
        /** The tv, pppoe and service records of usercentre.txt for this card. */
        public final List<String[]> tvDevices = new ArrayList<String[]>();
        public final List<String[]> pppoeDevices = new ArrayList<String[]>();
        public final List<String[]> services = new ArrayList<String[]>();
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
            services = Arrays.asList(f[8].split(","));
        }
    }

    public static class Order {
        public final String orderCode;
        public final Package pkg;
        public final String realPrice;
        public final String createTime;
        /** 0 paid, 1 unpaid, 2 cancelled, 3 payment failed, 4 processing failed. */
        public int payStatus;

        Order(String orderCode, Package pkg, String realPrice, String createTime, int payStatus) {
            this.orderCode = orderCode;
            this.pkg = pkg;
            this.realPrice = realPrice;
            this.createTime = createTime;
            this.payStatus = payStatus;
        }
    }

    /** By IC card. */
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** Offered to every account. */
    private final List<Package> packages = new ArrayList<Package>();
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
        centre.load(Http.records("usercentre.txt"));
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

    /** Accounts and packages first, as the other records refer to them. */
    private void load(List<String[]> records) {
        for (String[] f : records) {
            if (f[0].equals("account")) {
                accounts.put(f[1], new Account(f));
            } else if (f[0].equals("package")) {
                packages.add(new Package(f));
            }
        }
        for (String[] f : records) {
            Account account = accounts.get(f[1]);
            if (f[0].equals("tv")) {
                account.tvDevices.add(f);
            } else if (f[0].equals("pppoe")) {
                account.pppoeDevices.add(f);
            } else if (f[0].equals("service")) {
                account.services.add(f);
            } else if (f[0].equals("order")) {
                account.orders.add(new Order(f[2], findPackage(f[3]), f[4], f[5], Integer.parseInt(f[6])));
            }
        }
    }

    // ---- IBank ----

    private void handleIBank(HttpExchange ex) throws IOException {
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
        Http.json(ex, reply);
    }

    /**
     * Checks the signature as the receiver must: "k=v&" for every body parameter plus
     * "appID=..&", "ts=..&", "nonceStr=..&" from the headers, sorted case-insensitively and
     * concatenated, HMAC-SHA1 with the caller's secret, Base64, equal to the sign header.
     */
    private static boolean signatureValid(Headers headers, Map<String, String> form) {
        String appId = headers.getFirst("appID");
        List<String> items = new ArrayList<String>();
        for (Map.Entry<String, String> e : form.entrySet()) {
            items.add(e.getKey() + "=" + e.getValue() + "&");
        }
        items.add("appID=" + appId + "&");
        items.add("ts=" + headers.getFirst("ts") + "&");
        items.add("nonceStr=" + headers.getFirst("nonceStr") + "&");
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(APP_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(
                    mac.doFinal(Http.join(items, "").getBytes(StandardCharsets.UTF_8)));
            return APP_ID.equals(appId) && expected.equals(headers.getFirst("sign"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String dispatch(String op, Map<String, String> form) {
        switch (op) {
            case "uboss!uboss_androidUpdate.sy":
                return new Obj().put("version", updateVersion).raw("necessary", String.valueOf(updateNecessary))
                        .put("description", updateDescription).put("url", updateUrl).toString();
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
                return packageInfo();
            case "hsy_createOrder.sy":
                return createOrder(form);
            default:
                throw new IllegalArgumentException("no such service: " + op);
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

    /** The account of the call's card when its token was issued for that card, else null. */
    private Account session(Map<String, String> form) {
        String cardNum = form.get("cardNum");
        return cardNum.equals(tokens.get(form.get("token"))) ? accounts.get(cardNum) : null;
    }

    private static String expired() {
        return result(true, "登录已过期，请重新登录", TOKEN_EXPIRED).toString();
    }

    private String userInfo(Map<String, String> form) {
        Account a = session(form);
        if (a == null) {
            return expired();
        }
        return ok("成功", new Obj().put("userName", a.userName).put("userPhone", a.userPhone)
                .put("userAddress", a.userAddress).put("userStatus", a.userStatus)
                .put("customerID", a.customerID).toString());
    }

    private String userDevice(Map<String, String> form) {
        Account a = session(form);
        if (a == null) {
            return expired();
        }
        List<String> tv = new ArrayList<String>();
        for (String[] d : a.tvDevices) {
            tv.add(new Obj().put("deviceName", d[2]).put("deviceNum", d[3]).put("isMain", d[4]).toString());
        }
        List<String> pppoe = new ArrayList<String>();
        for (String[] d : a.pppoeDevices) {
            pppoe.add(new Obj().put("deviceName", d[2]).put("deviceNum", d[3]).put("deviceStatus", d[4])
                    .toString());
        }
        return ok("成功", new Obj().raw("deviceTV", Http.array(tv)).raw("devicePPPOE", Http.array(pppoe))
                .toString());
    }

    private String serviceInfo(Map<String, String> form) {
        Account a = session(form);
        if (a == null) {
            return expired();
        }
        List<String> list = new ArrayList<String>();
        for (String[] s : a.services) {
            list.add(new Obj().put("serviceName", s[2]).put("endTime", s[3]).put("codeID", s[4]).toString());
        }
        return ok("成功", new Obj().raw("serviceInfo", Http.array(list)).toString());
    }

    private String userOrder(Map<String, String> form) {
        Account a = session(form);
        if (a == null) {
            return expired();
        }
        int pageSize = Integer.parseInt(form.get("pageSize"));
        int pageNum = Integer.parseInt(form.get("pageNum"));
        List<String> list = new ArrayList<String>();
        for (Order o : Http.page(a.orders, pageNum, pageSize)) {
            list.add(new Obj().put("orderCode", o.orderCode).put("packageName", o.pkg.packageName)
                    .put("realPrice", o.realPrice).put("packageCode", o.pkg.packageID)
                    .put("createTime", o.createTime).put("serviceNames", Http.join(o.pkg.services, "、"))
                    .put("payStatus", o.payStatus).toString());
        }
        // This reply's retCode is a number (the app reads it into an int).
        return new Obj().raw("success", "true").put("retCode", 200).put("msg", "成功")
                .raw("obj", new Obj().put("totalPage", Http.pages(a.orders.size(), pageSize))
                        .raw("list", Http.array(list)).toString()).toString();
    }

    /**
     * payFlag 1 cancels an unpaid order; payFlag 0 hands out the pay string for payType 1 (Alipay) /
     * 2 (WeChat). The app offers both only on unpaid orders.
     */
    private String payOrCancel(Map<String, String> form) {
        Order order = findOrder(form.get("orderNum"));
        if ("1".equals(form.get("payFlag"))) {
            order.payStatus = 2;
            return ok("订单已取消", null);
        }
        return ok("成功", Http.q(payString(order, form.get("payType"))));
    }

    private String changePwd(Map<String, String> form) {
        Account a = session(form);
        if (a == null) {
            return expired();
        }
        if (!a.password.equals(form.get("pwdOld"))) {
            return fail("原密码错误", "201");
        }
        String pwdNew = form.get("pwdNew");
        if (pwdNew.isEmpty()) {
            return fail("新密码不能为空", "201");
        }
        a.password = pwdNew;
        return ok("修改成功", null);
    }

    private String packageInfo() {
        List<String> list = new ArrayList<String>();
        for (Package p : packages) {
            List<String> services = new ArrayList<String>();
            for (String s : p.services) {
                services.add(new Obj().put("serviceName", s).toString());
            }
            list.add(new Obj().put("packageID", p.packageID).put("packagePrice", p.packagePrice)
                    .put("duration", p.duration).raw("DBFlag", String.valueOf(p.dbFlag))
                    .put("DBServiceID", p.dbServiceID).put("packageName", p.packageName)
                    .put("timeUnit", p.timeUnit).raw("serviceList", Http.array(services)).toString());
        }
        return ok("成功", Http.array(list));
    }

    /** Creates an unpaid order for the package (as the app read it from packageInfo) and answers with its pay string. */
    private String createOrder(Map<String, String> form) {
        Account a = accounts.get(form.get("cardNum"));
        Package p = findPackage(form.get("packageID"));
        Date now = new Date();
        String code = "HSY" + new SimpleDateFormat("yyyyMMdd").format(now) + (++orderSeq);
        Order order = new Order(code, p, new BigDecimal(p.packagePrice).setScale(2).toPlainString(),
                Http.dateTime(now.getTime()), 1);
        a.orders.add(0, order);
        return ok("下单成功", Http.q(payString(order, form.get("payType"))));
    }

    /** The string the app hands to the pay SDK: an Alipay order string (1) or WeChat pay JSON (2). */
    private static String payString(Order order, String payType) {
        if ("1".equals(payType)) {
            String biz = new Obj().put("out_trade_no", order.orderCode).put("total_amount", order.realPrice)
                    .put("subject", order.pkg.packageName).toString();
            // This order string carries no sign or sign_type parameter, unlike the order strings a
            // real server hands to Alipay's app-pay SDK, which must be signed with the merchant
            // key.
            return "app_id=YOUR_ALIPAY_APP_ID&biz_content=" + urlEncode(biz)
                    + "&charset=utf-8&method=alipay.trade.app.pay&timestamp="
                    + urlEncode(Http.dateTime(System.currentTimeMillis())) + "&version=1.0";
        }
        String appId = "YOUR_WX_APP_ID";
        String partnerId = "YOUR_WX_PARTNER_ID";
        // The prepay id is made up here from the order code, whereas a real server obtains it from
        // WeChat Pay's unified-order call before handing it to the app.
        String prepayId = "wx" + order.orderCode;
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String signed = "appid=" + appId + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partnerId
                + "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&key=YOUR_WX_API_KEY";
        return new Obj().put("appid", appId).put("partnerid", partnerId).put("prepayid", prepayId)
                .put("package", "Sign=WXPay").put("noncestr", nonce).put("timestamp", timestamp)
                .put("sign", md5Upper(signed)).toString();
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
        Map<String, String> params = Http.parse(raw.substring(raw.indexOf('&') + 1));
        int auth = admit(params.get("ICNo"), params.get("PhoneId")) ? 1 : 0;
        Http.json(ex, "{\"data\":{\"Auth\":" + auth + "}}");
    }

    /** A phone already let in stays in; a new one only while the card is under its viewer limit. */
    private synchronized boolean admit(String icCard, String phoneId) {
        Set<String> phones = viewers.get(icCard);
        if (phones == null) {
            phones = new LinkedHashSet<String>();
            viewers.put(icCard, phones);
        }
        if (phones.contains(phoneId)) {
            return true;
        }
        if (phones.size() < accounts.get(icCard).viewerLimit) {
            phones.add(phoneId);
            return true;
        }
        return false;
    }

    // ---- JSON text ----

    private static Obj result(boolean success, String msg, String retCode) {
        return new Obj().raw("success", String.valueOf(success)).put("msg", msg).put("retCode", retCode);
    }

    private static String ok(String msg, String objJson) {
        Obj reply = result(true, msg, "200");
        return (objJson == null ? reply : reply.raw("obj", objJson)).toString();
    }

    private static String fail(String msg, String retCode) {
        return result(false, msg, retCode).toString();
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
