/*
 * Shows the login screen and exchanges the set-top box card number for a session token. onCreate
 * clears GlobalDef.isLogined and reads any stored password through ShareManager into savedPwd.
 * initViews then fills the password field and wires the remember and show-password checkboxes. The
 * login button posts the STB card number and phone IMEI to GlobalDef.UrlGetToken. Only a reply
 * with success true and retCode 200 stores the returned token on GlobalDef.curStbInfo, sets
 * isLogined, saves the password key and moves on to UserInfoActivity; both back routes return to
 * MainActivity.
 */
package cn.solletor.homemob.homecontrol.control;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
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

public class LoginActivity extends LifeControlActivity {
    /**
     * 标题
     */
    private TextView  titleText;
    /**
    * 密码框
    * */
    private EditText  pwdEdit;
    /**
     * 记住密码框
     */
    private CheckBox  rememberCheck,eyeCheck,rememberBigCheck;
    /**
     * 记住密码标志
     */
    private boolean   remembered = false;
    /**数据加载图像**/
    private RelativeLayout loadingLayout;
    /**
     * 请求加载保存的密码
     */
    private ShareManager shareManager;
    /**
     * saved password
     */
    private String savedPwd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Cleared on entry so a previous login does not carry over while this screen is shown;
        // parseLoginResponse sets it to true again only after a token is received.
        GlobalDef.isLogined = false;
        // Must run before initViews, which copies savedPwd into the password field and uses it to
        // decide whether remember starts checked.
        loadSavedPwd();
        initViews();
    }

    /**
     * Dispatches clicks by view id; a null view is ignored. The back button here does the same as
     * onBackPressed.
     */
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.ib_topbar_back:{
                Intent itc = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(itc);
                finish();break;
            }
            case R.id.ib_topbar_unbind:
                BindUtil.unBind(LoginActivity.this);
                break;
            case R.id.ib_loginactivity_login:
                login();
                break;
            default:
                break;
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // After the default back handling, MainActivity is started explicitly, so leaving by back
        // lands on the main screen just like the top-bar back button.
        super.onBackPressed();
        Intent itc = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(itc);
        finish();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        rememberBigCheck = (CheckBox) findViewById(R.id.cb_loginactivity_remember_big);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_dataLoading);
        titleText = (TextView) findViewById(R.id.tv_topbar_title);
        titleText.setText(R.string.login_title);
        pwdEdit = (EditText) findViewById(R.id.et_loginactivity_pwd);
        pwdEdit.setText(savedPwd);     
        rememberCheck = (CheckBox) findViewById(R.id.cb_loginactivity_remember);
        // Null or empty counts as nothing saved; any stored value, e.g. "1234", is shown in the
        // field with remember checked. The listener on rememberCheck is attached only further
        // down, so setChecked does not fire it and remembered has to be set by hand here.
        if(savedPwd != null && !savedPwd.equals("")) {
            rememberCheck.setChecked(true);
            remembered = true;
        }

        // The large checkbox only mirrors its state into rememberCheck, whose own listener then
        // updates remembered; there is no path back from rememberCheck to this box.
        rememberBigCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                rememberCheck.setChecked(isChecked);
            }
        });

        rememberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                remembered = isChecked;
            }
        });

        eyeCheck = (CheckBox) findViewById(R.id.cb_loginactivity_eyeable);
        // The field starts masked and eyeCheck starts checked before its listener is attached.
        // Checked means masked; unchecked shows plain text through
        // HideReturnsTransformationMethod.
        pwdEdit.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        eyeCheck.setChecked(true);
        eyeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    pwdEdit.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                } else {
                    pwdEdit.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                }
            }
        });
    }
    
    private void loadSavedPwd() {
        //加载保存的密码
        shareManager = new ShareManager(LoginActivity.this);
        // A NullPointerException during the lookup is treated as no stored password. A null result
        // from loadObject is left as null, and initViews accepts that.
        try{
            savedPwd = (String) shareManager.loadObject(
                    GlobalDef.SharePreferenceFileName,
                    GlobalDef.ShareUserPwd);
        } catch(NullPointerException e) {
            savedPwd = "";
        }
    }
    
    private void login() {
        // Request body: the STB card number from GlobalDef.curStbInfo and the phone IMEI as uuid.
        // curStbInfo must already be set, or this line throws before any request is sent.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("cardNum", GlobalDef.curStbInfo.getStbICCard());
        data.put("uuid", GlobalDef.phoneIMEI);
        String url = GlobalDef.UrlGetToken;
        // The reply is delivered to the StringCallback; onError covers transport failures and
        // onResponse hands the body to parseLoginResponse.
        SOLLETORHttpRequest.post(url, "IBANK", data, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this.getApplicationContext(),
                        "登录失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
            }

			@Override
			public void onResponse(String response, int id) {
				parseLoginResponse(response, id);
			}
			
			public void parseLoginResponse(String response, int id) {
                loadingLayout.setVisibility(View.GONE);
                try {
                    // The body is parsed again for each field. A non-object body, or a missing msg
                    // or success key, throws and falls through to the catch below as a network
                    // error.
                    String msg = new JsonParser().parse(response)
                            .getAsJsonObject().get("msg").getAsString();
                    boolean success = new JsonParser().parse(response)
                            .getAsJsonObject().get("success").getAsBoolean();
                    
                    if(success){
                        // toString keeps JSON quotes on a string value, so they are stripped. Both
                        // a numeric 200 and a string "200" end up as 200 and pass the check.
                        String code = new JsonParser().parse(response)
                                .getAsJsonObject().get("retCode").toString();
                        code = code.replace("\"", "");    
                        if (code.equals("200")) {
                            // obj holds the token, with the same quote stripping, e.g. "abc"
                            // becomes abc.
                            String STBToken = new JsonParser().parse(response)
                                    .getAsJsonObject().get("obj").toString();
                            STBToken = STBToken.replace("\"", "");
                            GlobalDef.curStbInfo.setSTBToken(STBToken);
                            GlobalDef.isLogined = true;
                            // Saves the typed password when remembered is true; otherwise passes
                            // null under the same key that loadSavedPwd reads on the next start.
                            shareManager.storageObject(GlobalDef.SharePreferenceFileName,
                                    GlobalDef.ShareUserPwd, remembered ? pwdEdit.getText().toString() : null);
                            // finish removes the login screen so that back from UserInfoActivity
                            // does not return here.
                            startActivity(new Intent(LoginActivity.this, UserInfoActivity.class));
                            finish();
                        } else {
                            // success is true but retCode is not 200: the server msg is shown and
                            // the user stays here without a token.
                            Toast.makeText(LoginActivity.this
                                    .getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this
                                .getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                    
                } catch (Exception e) {
                    // Any parse failure ends here with a fixed message instead of the server msg.
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(LoginActivity.this.getApplicationContext(),
                            "网络异常！登录失败", Toast.LENGTH_SHORT).show();
                }
            }
		});
    }
}
