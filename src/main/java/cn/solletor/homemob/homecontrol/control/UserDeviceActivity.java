/*
 * User-center device list. Every resume re-reads the views and posts the card number and token.
 * The reply's obj is split into TV devices and PPPOE devices, each shown in its own ListView
 * through a HomeRecordAdapter. If success is false, the server's msg is shown. If success is true
 * but retCode is not 200, an expired-login toast appears and UserInfoActivity opens. Any other
 * exception shows a network toast.
 */
package cn.solletor.homemob.homecontrol.control;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.adapter.HomeRecordAdapter;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.app.LifeControlActivity;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.model.UserDevice;
import cn.solletor.homemob.homecontrol.utils.BindUtil;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

/**
 * 用户中心--设备管理
 */
public class UserDeviceActivity extends LifeControlActivity {

    private ListView tvDeviceList;
    private ListView pppoeDeviceList;

    private TextView titleView;
    private RelativeLayout loadingLayout;

    private HomeRecordAdapter pppoeAdapter;
    private HomeRecordAdapter tvAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_device);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs in onResume, not onCreate, so the list reloads every time the screen returns to the
        // front, for example after UserInfoActivity.
        initViews();
        loadDevices();
    }

    private void initViews() {
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_dataLoading);

        titleView = (TextView) findViewById(R.id.tv_topbar_title);
        titleView.setText("我的设备");

        tvDeviceList = (ListView) findViewById(R.id.lv_userdeviceactivity_tvdevice);
        pppoeDeviceList = (ListView) findViewById(R.id.lv_userdeviceactivity_banddevice);

    }

    private void loadDevices() {
        HashMap<String, String> deviceParams = new HashMap<>();
        // Needs GlobalDef.curStbInfo to hold the card and token, as loaded by
        // SplashActivity.loadBinding.
        deviceParams.put("cardNum", GlobalDef.curStbInfo.getStbICCard());
        deviceParams.put("token", GlobalDef.curStbInfo.getSTBToken());

        try {
            // The spinner is hidden on every path below: error, any response, or an exception.
            SOLLETORHttpRequest.post(GlobalDef.UrlUserDevices,"IBANK", deviceParams, new StringCallback() {

                @Override
                public void onError(Call call, Exception e, int id) {
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String response, int id) {
                    loadingLayout.setVisibility(View.GONE);
                    try {
                        Log.e("UserCenter-device",response);
                        // The response is parsed again for each field. If success or msg is
                        // missing, an exception is thrown and the catch below handles it.
                        boolean success = new JsonParser().parse(response).getAsJsonObject().get("success").getAsBoolean();
                        String msg = new JsonParser().parse(response).getAsJsonObject().get("msg").getAsString();
                        if (success) {
                            // The element is read with toString and its quotes stripped, so both
                            // 200 and "200" in the JSON compare equal to "200".
                            String errorCode = new JsonParser().parse(response).getAsJsonObject().get("retCode").toString().replace("\"", "");
                            if (errorCode.equals("200")) {
                                // Only the obj member is mapped into UserDevice. Its TV list and
                                // PPPOE list each get their own adapter and type constant.
                                UserDevice userDevice = new Gson().fromJson(new JsonParser().parse(response).getAsJsonObject().get("obj"), UserDevice.class);
                                tvAdapter = new HomeRecordAdapter(UserDeviceActivity.this, userDevice.getDeviceTV(), GlobalDef.USERCENTER_DEVICE_TV);
                                tvDeviceList.setAdapter(tvAdapter);

                                pppoeAdapter = new HomeRecordAdapter(UserDeviceActivity.this, userDevice.getDevicePPPOE(), GlobalDef.USERCENTER_DEVICE_PPPOE);
                                pppoeDeviceList.setAdapter(pppoeAdapter);
                            } else {
                                Toast.makeText(getApplicationContext(), "登录过期！请重新登陆", Toast.LENGTH_SHORT).show();
                                // UserInfoActivity opens on top of this screen. Returning from it
                                // triggers onResume and a new request.
                                startActivity(new Intent(UserDeviceActivity.this, UserInfoActivity.class));
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches by view id. Back closes the screen, and unbind hands off to BindUtil.unBind.
     */
    public void onClick(View source) {
        if (source != null) {
            switch (source.getId()) {
                case R.id.ib_topbar_back:
                    finish();
                    break;
                case R.id.ib_topbar_unbind:
                    BindUtil.unBind(UserDeviceActivity.this);
                    break;
                default:
                    break;
            }
        }
    }
}
