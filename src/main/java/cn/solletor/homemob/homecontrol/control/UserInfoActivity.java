/*
 * Shows the signed-in account's profile and links to the order, service, device, fee and password
 * screens. Every onResume first looks up the views again, then runs two requests in a chain. The
 * first is a login POST with the IC card number and phone ID, and the token it returns is stored
 * in GlobalDef.curStbInfo. The second is a profile POST with that token; its obj is parsed into
 * userInfo and shown. Both replies are checked the same way: the success flag first, then a
 * retCode that counts as 200 only when its text is exactly "200". Logout posts the stored token
 * and, whatever the reply, clears GlobalDef.isLogined and opens LoginActivity.
 */
package cn.solletor.homemob.homecontrol.control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.app.LifeControlActivity;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.model.UserInfo;
import cn.solletor.homemob.homecontrol.utils.BindUtil;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

import qiu.niorgai.StatusBarCompat;

/**
 * 用户信息界面
 */
public class UserInfoActivity extends LifeControlActivity {

    private TextView titleView;
    private TextView versionView;
    private TextView nameView;
    private TextView phoneView;
    private TextView addressView;
    /**
     * Stays null until the profile reply is parsed. The modify-password click checks for null for
     * this reason.
     */
    private UserInfo userInfo;
    private TextView statusView;
    /**
     * Loading overlay. Every exit path of the login and profile callbacks sets it to GONE, whether
     * the call succeeds, fails or throws.
     */
    private RelativeLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE, 112);
    }

    /**
     * 登录获取账户资料
     */
    private void loadUserInfo() {
        // The profile request needs a fresh token, so loading always means logging in again first.
        // Each resume therefore costs two network calls.
        login();
    }

    /**
     * Must run before login() starts, because the callbacks write to loadingLayout and the text
     * views. onResume keeps that order.
     */
    private void initViews() {
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_dataLoading);
        titleView = (TextView) findViewById(R.id.tv_topbar_title);
        titleView.setText(R.string.userinfo);
        versionView = (TextView) findViewById(R.id.tv_userinfoactivity_version);
        statusView = (TextView) findViewById(R.id.tv_userinfoactivity_userstate);
        nameView = (TextView) findViewById(R.id.tv_userinfoactivity_name);
        addressView = (TextView) findViewById(R.id.tv_userinfoactivity_address);
        phoneView = (TextView) findViewById(R.id.tv_userinfoactivity_phone);
    }

    private void showUserInfo() {
        // getVersionName returns "" when the package lookup fails, so the label then reads just
        // "v".
        versionView.setText("v" + getVersionName(this));
        nameView.setText(userInfo.getUserName());
        phoneView.setText("联系电话: " + userInfo.getUserPhone());
        addressView.setText("地址: " + userInfo.getUserAddress());
        statusView.setText(userInfo.getUserStatus());
    }

    /**
     * Not an override: the class implements no click interface. It dispatches by view id and
     * ignores a null view.
     */
    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {
                //退出
                case R.id.ib_userinfoactivity_exit:
                    HashMap<String, String> logoutParams = new HashMap<String, String>();
                    // Sends whatever token the last login stored in curStbInfo.
                    logoutParams.put("token", GlobalDef.curStbInfo.getSTBToken());
                    SOLLETORHttpRequest.post("http://203.0.113.1:80/IBank/base/hsy!doNotNeedSessionAndSecurity_logout.sy", "IBANK", logoutParams, new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            handleResponse(response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }

                        // The reply body is never inspected, so any answer from the server logs
                        // the user out. finish() removes this screen before LoginActivity is
                        // started.
                        public void handleResponse(String response, int requestID) {
                            finish();
                            GlobalDef.isLogined = false;
                            startActivity(new Intent(UserInfoActivity.this, LoginActivity.class));
                        }
                    });
                    break;
                case R.id.rl_userinfoactivity_myservices:
                    startActivity(new Intent(UserInfoActivity.this, UserServiceActivity.class));
                    break;
                case R.id.rl_userinfoactivity_mydevices:
                    startActivity(new Intent(UserInfoActivity.this, UserDeviceActivity.class));
                    break;
                case R.id.rl_userinfoactivity_myorders:
                    startActivity(new Intent(UserInfoActivity.this, UserOrderActivity.class));
                    break;
                case R.id.rl_userinfoactivity_payfee:
                    startActivity(new Intent(UserInfoActivity.this, PayFeeActivity.class));
                    break;
                case R.id.rl_userinfoactivity_modifypwd:
                    Intent intent = new Intent();
                    // If the profile has not loaded yet, the extra is null instead of the call
                    // throwing.
                    intent.putExtra("customerID", userInfo == null ? null : userInfo.getCustomerID());
                    intent.setClass(UserInfoActivity.this, ModifyPwdActivity.class);
                    startActivity(intent);
                    break;
                //返回
                case R.id.ib_topbar_back:
                    finish();
                    break;
                //解绑
                case R.id.ib_topbar_unbind:
                    BindUtil.unBind(UserInfoActivity.this);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with MobclickAgent.onPause in onPause to bracket the analytics session for this
        // screen.
        MobclickAgent.onResume(this);
        /*初始化视图组件*/
        initViews();
        /*加载用户资料*/
        loadUserInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static and dependent only on the given context, so it works from any Context. It returns ""
     * rather than null when NameNotFoundException is caught.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Login phase of the chain. On a 200 it saves the token and then issues the profile request
     * from inside its own reply handler, so the profile call never runs without a new token.
     */
    private void login(){
        HashMap<String, String> loginParams = new HashMap<String, String>();
        loginParams.put("cardNum", GlobalDef.curStbInfo.getStbICCard());// 机顶盒IC卡号
        loginParams.put("uuid", GlobalDef.phoneIMEI);//手机设备ID
        SOLLETORHttpRequest.post("http://203.0.113.1:80/IBank/base/hsy!doNotNeedSessionAndSecurity_login.sy", "IBANK", loginParams, new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "登录失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
            }

            public void handleResponse(String response, int requestID) {
                loadingLayout.setVisibility(View.GONE);
                try {
                    // msg is read before success because both failure branches below toast it. If
                    // the field is missing, this throws and the generic catch runs instead.
                    String msg = new JsonParser().parse(response).getAsJsonObject().get("msg").getAsString();
                    //成功
                    boolean success = new JsonParser().parse(response).getAsJsonObject().get("success").getAsBoolean();
                    if (success) {//获取Token
                        //登录 验证码
                        int retCode = new JsonParser().parse(response).getAsJsonObject().get("retCode").toString().replace("\"", "").equals("200") ? 200 : 201;
                        if (retCode == 200) {
                            // obj is read as raw JSON text with its quotes removed, giving the
                            // bare token string.
                            String token = new JsonParser().parse(response).getAsJsonObject().get("obj").toString().replace("\"", "");
                            //保存Token
                            GlobalDef.curStbInfo.setSTBToken(token);
                            // The token is read back from curStbInfo right after being saved
                            // there, so this request and later screens use the same value.
                            HashMap<String, String> infoParams = new HashMap<String, String>();
                            infoParams.put("cardNum", GlobalDef.curStbInfo.getStbICCard());// 机顶盒IC卡号
                            infoParams.put("token", GlobalDef.curStbInfo.getSTBToken());
                            SOLLETORHttpRequest.post("http://203.0.113.1:80/IBank/base/hsy_userInfo.sy", "IBANK", infoParams, new StringCallback() {
                                @Override
                                public void onResponse(String response, int id) {
                                    handleResponse(response, id);
                                }

                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    loadingLayout.setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
                                }

                                public void handleResponse(String response, int requestID) {
                                    loadingLayout.setVisibility(View.GONE);
                                    try {
                                        Log.e("UserCenter-login", response);
                                        boolean infoSuccess = new JsonParser().parse(response).getAsJsonObject().get("success").getAsBoolean();
                                        String infoMsg = new JsonParser().parse(response).getAsJsonObject().get("msg").getAsString();
                                        //成功
                                        if (infoSuccess) {
                                            //验证码
                                            int infoRetCode = new JsonParser().parse(response).getAsJsonObject().get("retCode").toString().replace("\"", "").equals("200") ? 200 : 201;
                                            if (infoRetCode == 200) {
                                                // userInfo is assigned only here, and showUserInfo
                                                // runs right after it, so showUserInfo never sees a
                                                // null userInfo.
                                                userInfo = new Gson().fromJson(new JsonParser().parse(response).getAsJsonObject().get("obj"), UserInfo.class);
                                                showUserInfo();
                                            } else {
                                                // A non-200 code on the profile call is treated as
                                                // an expired login. LoginActivity is started without
                                                // finishing this screen.
                                                Toast.makeText(getApplicationContext(), "登录过期！请重新登陆", Toast.LENGTH_SHORT).show();
                                                startActivity(new Intent(UserInfoActivity.this, LoginActivity.class));
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), infoMsg, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        loadingLayout.setVisibility(View.GONE);
                                        Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Catches malformed JSON, missing fields, and anything thrown while starting
                    // the nested profile request.
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "网络异常！登录失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
