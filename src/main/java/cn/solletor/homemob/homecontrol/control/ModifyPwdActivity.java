/*
 * Changes the user's password on the server. onCreate reads the customerID extra and binds the
 * three password fields. The confirm button requires the two new-password entries to match before
 * changePassword posts the login token, card number, old password and new password to
 * GlobalDef.UrlUserModifyPwd. On success with retCode 200, the reply handler stores the new
 * password under the ShareManager key LoginActivity reads and closes the screen. A success with
 * any other retCode sends the user to LoginActivity, while a refused request shows the server msg
 * and clears every field.
 */
package cn.solletor.homemob.homecontrol.control;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.app.LifeControlActivity;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.utils.BindUtil;
import cn.solletor.homemob.homecontrol.utils.ShareManager;

import com.google.gson.JsonParser;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

public class ModifyPwdActivity extends LifeControlActivity {
    private TextView  titleText;
    private EditText oldPwdEdit,newPwdEdit,confirmPwdEdit;
    private String customerId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);
        loadCustomerId();
        initViews();
    }

    private void loadCustomerId() {
        customerId = this.getIntent().getStringExtra("customerID");
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.tv_topbar_title);
        titleText.setText(R.string.userinfo_modifypwd);
        
        oldPwdEdit = (EditText) findViewById(R.id.et_modifyactivity_pwdold);
        newPwdEdit = (EditText) findViewById(R.id.et_modifyactivity_pwdnew);
        confirmPwdEdit = (EditText) findViewById(R.id.et_modifyactivity_pwdnewagain);
    }
    
    /**
     * Dispatches top-bar and confirm clicks by view id; the back button simply finishes.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.ib_topbar_back:
            finish();
            break;
        case R.id.ib_topbar_unbind:
            BindUtil.unBind(ModifyPwdActivity.this);
            break;
        case R.id.ib_modifyactivity_confirm:
            String newpwd1 = newPwdEdit.getText().toString();
            String newpwd2 = confirmPwdEdit.getText().toString();
            // Only equality of the two new entries is checked here; two empty entries are equal
            // and go ahead. A mismatch such as "abc" against "abd" clears all three fields,
            // including the old password.
            if(newpwd1.equals(newpwd2)) {
                changePassword();
            } else {
                Toast.makeText(getApplicationContext(), "两次输入新密码不一致！请重新输入", Toast.LENGTH_SHORT).show();
                newPwdEdit.setText("");
                confirmPwdEdit.setText("");
                oldPwdEdit.setText("");
            }
            break;
        default:
            break;
        }
    }
    
    private void changePassword() {
        HashMap<String, String> data = new HashMap<String, String>();
        // The token is the one LoginActivity stored on GlobalDef.curStbInfo, so a login must have
        // completed before this request.
        data.put("token",  GlobalDef.curStbInfo.getSTBToken());
        data.put("cardNum", GlobalDef.curStbInfo.getStbICCard());
        data.put("pwdOld", oldPwdEdit.getText().toString());
        data.put("pwdNew", newPwdEdit.getText().toString());
        String url = GlobalDef.UrlUserModifyPwd;
        SOLLETORHttpRequest.post(url, "IBANK", data, new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                // Transport failure: only a toast is shown and the typed fields are kept for a
                // retry.
                Toast.makeText(getApplicationContext(), "修改失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id) {
                parseChangeResponse(response, id);
            }
            
            public void parseChangeResponse(String response, int id) {
                  Log.e("UserCenter-modifyPwd", response);
                  // success and msg are required keys; get returns null for an absent key, so
                  // getAsBoolean or getAsString would then throw.
                  boolean success = new JsonParser().parse(response)
                          .getAsJsonObject().get("success").getAsBoolean();
                  String msg = new JsonParser().parse(response)
                          .getAsJsonObject().get("msg").getAsString();
                  if(success) {
                      // Same quote stripping as in LoginActivity, so a numeric 200 and a string
                      // "200" both match.
                      String code = new JsonParser().parse(response)
                              .getAsJsonObject().get("retCode").toString();
                      code = code.replace("\"", "");
                      if(code.equals("200")) {
                          //修改密码成功，更改保存的密码
                          ShareManager shareManager = new ShareManager(ModifyPwdActivity.this.getApplicationContext());
                          // Stored without regard to the remember choice made at login, under the
                          // key loadSavedPwd reads, so the next login screen shows the new
                          // password.
                          shareManager.storageObject(
                                  GlobalDef.SharePreferenceFileName,
                                  GlobalDef.ShareUserPwd, newPwdEdit.getText().toString());
                          Toast.makeText(getApplicationContext(), "修改成功！",
                                  Toast.LENGTH_SHORT).show();
                          ModifyPwdActivity.this.finish();
                      }else {
                          // Any retCode other than 200 after success is reported as an expired
                          // login. LoginActivity is started without finishing this activity, so it
                          // stays on the back stack.
                          Toast.makeText(getApplicationContext(), "登录过期！请重新登陆",
                                  Toast.LENGTH_SHORT).show();
                          Intent itc = new Intent(ModifyPwdActivity.this, LoginActivity.class);
                          startActivity(itc);
                      }
                  } else {
                      // The server refused the change: its msg is shown and all three fields are
                      // cleared for a fresh attempt.
                      Toast.makeText(getApplicationContext(), msg,
                              Toast.LENGTH_SHORT).show();
                      newPwdEdit.setText("");
                      confirmPwdEdit.setText("");
                      oldPwdEdit.setText("");
                  }
            }
        });
    }


}
