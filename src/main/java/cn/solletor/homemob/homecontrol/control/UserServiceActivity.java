/*
 * Shows the services attached to the user's account and refreshes them every time the screen
 * resumes. loadServices posts the IC card number and the token stored by the last login. It checks
 * the success flag, then retCode, in the same way as the profile screen, then parses obj into
 * UserService and gives its service list to a new HomeRecordAdapter. A non-200 code is treated as
 * an expired login and opens UserInfoActivity, whose resume logs in again. The only clicks handled
 * are back and unbind.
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
import cn.solletor.homemob.homecontrol.model.UserService;
import cn.solletor.homemob.homecontrol.utils.BindUtil;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

/**
 * 用户服务界面
 */
public class UserServiceActivity extends LifeControlActivity {

    private TextView titleView;
    private HomeRecordAdapter serviceAdapter;
    private ListView serviceListView;
    private RelativeLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_service);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initViews();
        loadServices();
    }

    private void initViews() {
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_dataLoading);
        titleView = (TextView) findViewById(R.id.tv_topbar_title);
        titleView.setText("我的服务");
        serviceListView = (ListView) findViewById(R.id.lv_userservice_service);
    }

    private void loadServices() {
        HashMap<String, String> infoParams = new HashMap<String, String>();
        infoParams.put("cardNum", GlobalDef.curStbInfo.getStbICCard());
        infoParams.put("token", GlobalDef.curStbInfo.getSTBToken());
        // This outer try covers only exceptions thrown while the request is being started.
        // Failures in the reply are handled inside the callback.
        try {
            SOLLETORHttpRequest.post("http://203.0.113.1:80/IBank/base/hsy_serviceInfo.sy", "IBANK", infoParams, new StringCallback() {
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
                        Log.e("UserCenter-service", response);
                        //成功
                        boolean success = new JsonParser().parse(response).getAsJsonObject().get("success").getAsBoolean();
                        // If msg is missing, this throws and the generic network toast below is
                        // shown instead of the server message.
                        String msg = new JsonParser().parse(response).getAsJsonObject().get("msg").getAsString();
                        if (success) {
                            //验证码
                            int retCode = new JsonParser().parse(response).getAsJsonObject().get("retCode").toString().replace("\"", "").equals("200") ? 200 : 201;
                            if (retCode == 200) {
                                Gson gson = new Gson();
                                UserService service = gson.fromJson(new JsonParser().parse(response).getAsJsonObject().get("obj").getAsJsonObject(), UserService.class);
                                // A new adapter is built on each load, using the three-argument
                                // constructor with no click listener, so rows here do not call
                                // back into this activity.
                                serviceAdapter = new HomeRecordAdapter(UserServiceActivity.this, service.getServiceInfo(), GlobalDef.USERCENTER_SERVICE);
                                serviceListView.setAdapter(serviceAdapter);
                            } else {
                                Toast.makeText(getApplicationContext(), "登录过期！请重新登陆", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(UserServiceActivity.this, UserInfoActivity.class));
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
     * Not an override: the class implements no click interface. A null view is ignored, and ids
     * other than back and unbind do nothing.
     */
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                //返回
                case R.id.ib_topbar_back:
                    finish();
                    break;
                case R.id.ib_topbar_unbind:
                    BindUtil.unBind(UserServiceActivity.this);
                    break;
                default:
                    break;
            }
        }
    }
}
