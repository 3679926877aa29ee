/*
 * Drives the user-centre screens under Robolectric against the HTTP server in standIns: login, the
 * account page, the device and service lists, password change, unbind and signed requests. Each
 * test checks what the screen does. It also checks what changed on the server, in the shared
 * GlobalDef fields and in the preferences. A test first binds a card through bound(card, token),
 * then builds an activity, clicks its views and polls with waitFor until the asynchronous reply
 * has been handled. The server threads write to standIns.userCentre's tokens and accounts maps, so
 * every read of them is made while holding that object's lock.
 */
package cn.solletor.homemob.homecontrol.control;

import android.app.Activity;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Callable;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import okhttp3.Call;
import standin.Http;
import standin.StandIns;
import standin.UserCentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** User centre: login, account page, devices and services, password change, unbind, signed requests. */
public class UserCentreTest extends AppTestCase {
    /**
     * Endpoint the signature test posts to directly; StandIns.useProxy chooses which local server
     * receives the request.
     */
    private static final String LOGIN_URL = "http://203.0.113.10:80/IBank/base/hsy!doNotNeedSessionAndSecurity_login.sy";

    /**
     * Builds the row view fresh from the adapter with no convertView, so its text can be read
     * without the ListView ever laying out; position is the adapter index.
     */
    private static String rowText(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /**
     * Polls because screens start the next activity only after an asynchronous reply.
     * getNextStartedActivity hands the intent out once, so the array keeps the one found by the
     * Callable and returns it.
     */
    private static Intent waitForNextActivity(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("a screen to be started", new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Login stores the token, marks the user logged in, remembers the password if asked and opens the account page. */
    @Test
    public void loginStoresTokenAndEyeBoxTogglesPassword() throws Exception {
        // No token is given, so the login click below must obtain one.
        bound(StandIns.CARD, null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText pwd = (EditText) activity.findViewById(R.id.et_loginactivity_pwd);
        CheckBox eye = (CheckBox) activity.findViewById(R.id.cb_loginactivity_eyeable);
        // The eye checkbox flips the field between masked and plain text and back again on each
        // click.
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        eye.performClick();
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        eye.performClick();
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

        pwd.setText("123456");
        // Ticked before logging in, so the reply handler writes the password to the preferences
        // checked further down.
        activity.findViewById(R.id.cb_loginactivity_remember_big).performClick();
        activity.findViewById(R.id.ib_loginactivity_login).performClick();
        // The token appears only when the login reply has been handled on another thread.
        waitFor("the token", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalDef.curStbInfo.getSTBToken() != null;
            }
        });
        // tokens maps each issued token to its card, so the token the app holds must lead back to
        // the card that logged in.
        synchronized (standIns.userCentre) {
            assertEquals(StandIns.CARD, standIns.userCentre.tokens.get(GlobalDef.curStbInfo.getSTBToken()));
        }
        assertTrue(GlobalDef.isLogined);
        assertEquals("123456", prefs().getString(GlobalDef.ShareUserPwd, null));
        assertEquals(UserInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginRefusalShowsServerMessageAndNetworkErrorAsksToRetry() throws Exception {
        // A card the server has no account for, so the refusal text comes from the server's reply.
        bound("8757000000000099", null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.ib_loginactivity_login).performClick();
        waitForToast("该卡号未开户");

        // With the server stopped, the same click fails at the network level and shows a different
        // toast; no token is stored.
        standIns.stop();
        activity.findViewById(R.id.ib_loginactivity_login).performClick();
        waitForToast("登录失败，请稍后尝试！");
        assertNull(GlobalDef.curStbInfo.getSTBToken());
    }

    @Test
    public void userInfoLogsInShowsAccountAndOpensItsPages() throws Exception {
        bound(StandIns.CARD, null);
        final UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // The account page logs in on its own, then loads the account; the name is the last thing
        // to arrive.
        waitFor("the account", new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, R.id.tv_userinfoactivity_name).equals("张三");
            }
        });
        View root = activity.getWindow().getDecorView();
        assertEquals("联系电话: 13800000001", text(root, R.id.tv_userinfoactivity_phone));
        assertEquals("地址: 幸福路1号3栋201室", text(root, R.id.tv_userinfoactivity_address));
        assertEquals("正常", text(root, R.id.tv_userinfoactivity_userstate));
        // The version label is "v" followed by the package's versionName.
        assertEquals("v" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                text(root, R.id.tv_userinfoactivity_version));

        activity.findViewById(R.id.rl_userinfoactivity_myservices).performClick();
        assertEquals(UserServiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.rl_userinfoactivity_mydevices).performClick();
        assertEquals(UserDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.rl_userinfoactivity_modifypwd).performClick();
        Intent modify = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModifyPwdActivity.class.getName(), modify.getComponent().getClassName());
        // The password page receives the customer ID of the loaded account as an extra.
        assertEquals("C0000001", modify.getStringExtra("customerID"));

        // Read before exiting, because the exit removes this token on the server.
        final String token = GlobalDef.curStbInfo.getSTBToken();
        activity.findViewById(R.id.ib_userinfoactivity_exit).performClick();
        // The exit logs out over HTTP before opening the login screen, so the next activity shows
        // up only later.
        assertEquals(LoginActivity.class.getName(), waitForNextActivity(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(GlobalDef.isLogined);
        synchronized (standIns.userCentre) {
            assertFalse(standIns.userCentre.tokens.containsKey(token));
        }
    }

    @Test
    public void passwordPageOpensWhenTheAccountDidNotLoad() throws Exception {
        bound(StandIns.CARD, null);
        // The server is down before the screen opens, so the account never loads, yet the password
        // entry must still open its page.
        standIns.stop();
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        waitForToast("登录失败，请稍后尝试！");
        activity.findViewById(R.id.rl_userinfoactivity_modifypwd).performClick();
        assertEquals(ModifyPwdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredTokenOpensLogin() throws Exception {
        bound(StandIns.CARD, null);
        UserInfoActivity activity;
        // The login waits at the user centre until the screen is up, so its reply is handled only below.
        synchronized (standIns.userCentre) {
            activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        }
        // The session expires between the login reply and the account request it leads to.
        long end = System.currentTimeMillis() + 15000;
        // Polls every 10 ms, for at most 15 s, until the login has registered a token. The tokens
        // are expired while the lock is still held, before the app's account request can use them.
        while (true) {
            synchronized (standIns.userCentre) {
                if (!standIns.userCentre.tokens.isEmpty()) {
                    standIns.userCentre.expireTokens();
                    break;
                }
            }
            assertTrue("login reached the user centre", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // The account request is refused as expired, so the screen sends the user back to login
        // with the expiry toast.
        assertEquals(LoginActivity.class.getName(), waitForNextActivity(activity).getComponent().getClassName());
        assertEquals("登录过期！请重新登陆", lastToast());
    }

    @Test
    public void devicesAndServicesAreListed() throws Exception {
        // An already issued token lets the lists load without a login step.
        bound(StandIns.CARD, issuedToken(StandIns.CARD));
        UserDeviceActivity devices = Robolectric.buildActivity(UserDeviceActivity.class).setup().get();
        final ListView tv = (ListView) devices.findViewById(R.id.lv_userdeviceactivity_tvdevice);
        final ListView pppoe = (ListView) devices.findViewById(R.id.lv_userdeviceactivity_banddevice);
        waitFor("the device lists", new Callable<Boolean>() {
            public Boolean call() {
                return tv.getAdapter() != null && pppoe.getAdapter() != null;
            }
        });
        // Two TV boxes; the row at index 1 is the secondary one.
        assertEquals(2, tv.getAdapter().getCount());
        assertEquals("设备名:卧室机顶盒", rowText(tv, 1, R.id.tv_deviceitem_nameorno));
        assertEquals("IC卡号:8757000000000011", rowText(tv, 1, R.id.tv_deviceitem_icoraccount));
        assertEquals("(副机)", rowText(tv, 1, R.id.tv_deviceitem_ismainorisonline));
        assertEquals(1, pppoe.getAdapter().getCount());
        assertEquals("账号:hsy10000001", rowText(pppoe, 0, R.id.tv_deviceitem_icoraccount));

        UserServiceActivity services = Robolectric.buildActivity(UserServiceActivity.class).setup().get();
        final ListView list = (ListView) services.findViewById(R.id.lv_userservice_service);
        waitFor("the service list", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("高清频道", rowText(list, 1, R.id.tv_userservice_servicename));
        assertEquals("2026-06-30", rowText(list, 1, R.id.tv_userservice_servicdate));
        assertEquals("(绑定设备：8757000000000001)", rowText(list, 1, R.id.tv_userservice_binddevice));
        // The third service has no bound device, so its device label is hidden rather than left
        // empty.
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list)
                .findViewById(R.id.tv_userservice_binddevice).getVisibility());
    }

    /** Opens the password page as the account page does and confirms the three entries. */
    private ModifyPwdActivity changePassword(String old, String pwdNew, String again) {
        // Each call rebinds with a fresh token, so every test starts with the server password at
        // its initial value.
        bound(StandIns.CARD, issuedToken(StandIns.CARD));
        // Carries the same customerID extra the account page puts on its intent.
        Intent intent = new Intent(app, ModifyPwdActivity.class).putExtra("customerID", "C0000001");
        ModifyPwdActivity activity = Robolectric.buildActivity(ModifyPwdActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_modifyactivity_pwdold)).setText(old);
        ((EditText) activity.findViewById(R.id.et_modifyactivity_pwdnew)).setText(pwdNew);
        ((EditText) activity.findViewById(R.id.et_modifyactivity_pwdnewagain)).setText(again);
        // A mismatch between the two new entries is rejected before any request, which is why its
        // test reads the toast at once without waiting.
        activity.findViewById(R.id.ib_modifyactivity_confirm).performClick();
        return activity;
    }

    private String accountPassword() {
        synchronized (standIns.userCentre) {
            // The server's stored password, read under the lock because the change request writes
            // it from a server thread.
            return standIns.userCentre.accounts.get(StandIns.CARD).password;
        }
    }

    @Test
    public void passwordChangeSavesTheNewPassword() throws Exception {
        final ModifyPwdActivity activity = changePassword("123456", "654321", "654321");
        waitForToast("修改成功！");
        assertTrue(activity.isFinishing());
        // Success updates both the server account and the remembered password in the preferences.
        assertEquals("654321", accountPassword());
        assertEquals("654321", prefs().getString(GlobalDef.ShareUserPwd, null));
    }

    @Test
    public void differingNewPasswordsAreRefused() throws Exception {
        ModifyPwdActivity activity = changePassword("123456", "654321", "654320");
        assertEquals("两次输入新密码不一致！请重新输入", lastToast());
        // The mismatch clears the new-password field and keeps the screen open.
        assertEquals("", text(activity, R.id.et_modifyactivity_pwdnew));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        ModifyPwdActivity activity = changePassword("111111", "654321", "654321");
        waitForToast("原密码错误");
        assertFalse(activity.isFinishing());
        // The server's refusal clears the old-password field, and neither the stored password nor
        // the preferences change.
        assertEquals("", text(activity, R.id.et_modifyactivity_pwdold));
        assertEquals("123456", accountPassword());
        assertFalse(prefs().contains(GlobalDef.ShareUserPwd));
    }

    @Test
    public void unbindFromEachUserCentreScreenReturnsToMain() throws Exception {
        // Every screen here carries the top bar's unbind button.
        Class<?>[] screens = {LoginActivity.class, UserInfoActivity.class, UserDeviceActivity.class,
                UserServiceActivity.class, UserOrderActivity.class, ModifyPwdActivity.class, PayFeeActivity.class};
        for (Class<?> screen : screens) {
            // Rebinding on each pass is needed because the previous pass's unbind cleared the card
            // and the binding.
            bound(StandIns.CARD, issuedToken(StandIns.CARD));
            @SuppressWarnings("unchecked")
            final Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            // A screen without the loading overlay counts as loaded at once; the others must hide
            // it first.
            waitFor(screen.getSimpleName() + " to load", new Callable<Boolean>() {
                public Boolean call() {
                    View loading = activity.findViewById(R.id.rl_dataLoading);
                    return loading == null || loading.getVisibility() == View.GONE;
                }
            });
            activity.findViewById(R.id.ib_topbar_unbind).performClick();
            Intent main = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen.getSimpleName(), MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            // Unbinding empties the card number, clears the bound flag and removes the saved
            // address preference.
            assertEquals("", GlobalDef.curStbInfo.getStbICCard());
            assertFalse(GlobalDef.curStbInfo.getStbBinded());
            assertFalse(prefs().contains(GlobalDef.ShareUserAddressMG));
        }
    }

    /** A login signed by SOLLETORHttpRequest.post is accepted as sent and refused once its sign is altered. */
    @Test
    public void tamperedSignatureIsRefused() throws Exception {
        // Filled by the capture server with the headers of the one request it receives.
        final com.sun.net.httpserver.Headers[] sent = new com.sun.net.httpserver.Headers[1];
        // Port 0 lets the system pick a free port, which is read back below for the proxy.
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                sent[0] = ex.getRequestHeaders();
                Http.json(ex, "{}");
            }
        });
        capture.start();
        // Sends the app's request to the capture server, which answers "{}" so the callback fires.
        StandIns.useProxy(capture.getAddress().getPort());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cardNum", StandIns.CARD);
        params.put("uuid", IMEI);
        final String[] reply = new String[1];
        StringCallback callback = new StringCallback() {
            public void onError(Call call, Exception e, int id) {
                reply[0] = "error " + e;
            }

            public void onResponse(String response, int id) {
                reply[0] = response;
            }
        };
        // post adds the signing headers; the four read below are appID, ts, nonceStr and sign.
        SOLLETORHttpRequest.post(LOGIN_URL, "IBANK", params, callback);
        Callable<Boolean> replied = new Callable<Boolean>() {
            public Boolean call() {
                return reply[0] != null;
            }
        };
        waitFor("the signed request", replied);
        capture.stop(0);
        // Routes requests back to the standIns server so the replays reach the user centre's sign
        // check.
        StandIns.useProxy(standIns.http.getAddress().getPort());

        HashMap<String, String> headers = new HashMap<String, String>();
        for (String name : new String[]{"appID", "ts", "nonceStr", "sign"}) {
            headers.put(name, sent[0].getFirst(name));
        }
        String sign = headers.get("sign");
        // Changes only the first character: to "A", or to "B" when it already is "A". For example
        // "Q1f..." becomes "A1f..." and "A1f..." becomes "B1f...".
        headers.put("sign", (sign.charAt(0) == 'A' ? "B" : "A") + sign.substring(1));
        reply[0] = null;
        // Sent through OkHttpUtils directly so the headers go out exactly as captured, with no new
        // signature.
        OkHttpUtils.post().headers(headers).params(params).url(LOGIN_URL).build().execute(callback);
        waitFor("the tampered reply", replied);
        // The altered sign is refused with the user centre's sign error, and no token is issued.
        assertEquals(UserCentre.SIGN_ERROR, reply[0]);
        synchronized (standIns.userCentre) {
            assertTrue(standIns.userCentre.tokens.isEmpty());
        }

        // The same headers with the original sign are accepted, so the refusal above came from the
        // sign alone.
        headers.put("sign", sign);
        reply[0] = null;
        OkHttpUtils.post().headers(headers).params(params).url(LOGIN_URL).build().execute(callback);
        waitFor("the genuine reply", replied);
        assertTrue(reply[0], reply[0].contains("\"success\":true"));
        synchronized (standIns.userCentre) {
            assertEquals(1, standIns.userCentre.tokens.size());
        }
    }
}
