/*
 * Shows the packages that can be bought for the bound card, lets the user pick one, and creates a
 * paid order through Alipay or WeChat Pay. loadPackages posts the card number, parses the reply
 * into userPackage, and builds the adapter over selectedFlags, a list it shares with this
 * activity. Tapping a row records the index, sets hasSelection, rebuilds payParams and caches the
 * name and price shown in the dialog. The pay button opens the payment dialog only after a tap,
 * and each dialog button adds payType, posts the order request and hands the returned order to
 * PayUtils. loadPackages must succeed before any tap, because the click handler reads userPackage
 * and adapter.
 */
package cn.solletor.homemob.homecontrol.control;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.adapter.HomeRecordAdapter;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.app.LifeControlActivity;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.model.PackageOrder;
import cn.solletor.homemob.homecontrol.model.UserPackage;
import cn.solletor.homemob.homecontrol.utils.BindUtil;
import cn.solletor.homemob.homecontrol.utils.DialogUtil;
import cn.solletor.homemob.homecontrol.utils.PayUtils;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;

import qiu.niorgai.StatusBarCompat;

/**
 * 缴费界面
 */
public class PayFeeActivity extends LifeControlActivity {

    private ListView orderList;
    private ImageButton payButton;
    private TextView titleView;

    /**
     * One flag per package row. The adapter holds this same list, so notifyDataSetChanged redraws
     * rows from whatever is stored here.
     */
    private ArrayList<Boolean> selectedFlags;
    /**
     * False until a row is tapped. The pay button checks it, so the dialog and the order requests
     * only run once payParams has been built.
     */
    private boolean hasSelection;
    private int selectedIndex;

    private UserPackage userPackage;
    private HomeRecordAdapter adapter;
    /**
     * Body of the create-order request. It is rebuilt on every row tap, and the chosen dialog
     * button completes it with payType.
     */
    private HashMap<String, String> payParams;
    private PackageOrder packageOrder;

    /**
     * A new dialog is created by each showPayDialog call. The order callbacks dismiss it after the
     * order is handed to the payment call.
     */
    private Dialog payDialog;
    /**
     * Cached from the tapped row together with packagePrice, only for the text in the payment
     * dialog.
     */
    private String packageName;
    private String packagePrice;

    private RelativeLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payfee);
        StatusBarCompat.setStatusBarColor(PayFeeActivity.this, Color.WHITE,112);
        initViews();
        // Runs after initViews because the callbacks hide loadingLayout and set the adapter on
        // orderList.
        loadPackages();
    }

    private void initViews() {
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_dataLoading);
        orderList = (ListView) findViewById(R.id.lv_payfeeactivity_order);
        payButton = (ImageButton) findViewById(R.id.ib_payfeeactivity_pay);

        titleView = (TextView) findViewById(R.id.tv_topbar_title);
        titleView.setText(R.string.pay_title);

        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes both userPackage.getObj() and selectedFlags, because the
                // adapter was built from that same package list.
                selectedIndex = position;
                hasSelection = true;
                for (int i = 0; i < userPackage.getObj().size(); i++) {
                    if (i == position) {
                        selectedFlags.add(position,true);
                    } else {
                        selectedFlags.add(i,false);
                    }
                }
                adapter.notifyDataSetChanged();
                // Switches the pay button to its selected look. Only a row tap does this, since no
                // other code path changes the background.
                payButton.setBackgroundResource(R.drawable.confirm_pay_select);
                payParams = new HashMap<>();
                payParams.put("packageID",userPackage.getObj().get(selectedIndex).getPackageID());
                payParams.put("price",userPackage.getObj().get(selectedIndex).getPackagePrice());
                // For example, tapping row 2 takes packageID, price and duration from element 2 of
                // the list, and cardNum from the bound set-top box.
                payParams.put("requestFrom", "1");
                payParams.put("packageName","1");
                payParams.put("cardNum", GlobalDef.curStbInfo.getStbICCard());
                payParams.put("duration",String.valueOf(userPackage.getObj().get(selectedIndex).getDuration()));
                // DBserviceID is sent only for packages whose isDBFlag is true. For other packages
                // the key is left out of the map entirely.
                if(userPackage.getObj().get(position).isDBFlag()) {
                    payParams.put("DBserviceID", userPackage.getObj().get(position).getDBServiceID());
                }
                packageName = userPackage.getObj().get(position).getPackageName();
                packagePrice = userPackage.getObj().get(position).getPackagePrice();
            }
        });
    }
    private void loadPackages() {
        // Resets the selection state. A new flag list is created, so the adapter built in the
        // callback starts from fresh flags.
        hasSelection = false;
        selectedFlags = new ArrayList<>();

        HashMap<String, String> packageParams = new HashMap<>();
        packageParams.put("cardNum", GlobalDef.curStbInfo.getStbICCard());

        // Uses the card of the bound set-top box, so GlobalDef.curStbInfo must already be set, as
        // SplashActivity.loadBinding does.
        SOLLETORHttpRequest.post(GlobalDef.UrlUserGetPayPackage,"IBANK", packageParams, new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                // On failure only the spinner is hidden. No adapter is set and no row can be
                // tapped, so hasSelection stays false.
                loadingLayout.setVisibility(View.GONE);
            }


            @Override
            public void onResponse(String response, int id) {
                loadingLayout.setVisibility(View.GONE);
                Log.e("UserCenter-package",response);
                Gson gson = new Gson();
                userPackage = gson.fromJson(response, UserPackage.class);
                // There are three outcomes. Success with packages builds the list, success with
                // none shows a toast, and failure shows the server's msg.
                if (userPackage.isSuccess()) {
                    if(userPackage.getObj().size() != 0) {
                        // Each row starts unselected. For example, three packages give the list
                        // [false, false, false] before the adapter is created.
                        for (int i = 0; i < userPackage.getObj().size(); i++){
                            selectedFlags.add(false);
                        }
                        adapter = new HomeRecordAdapter(PayFeeActivity.this, userPackage.getObj(), GlobalDef.USERCENTER_PACKAGE,selectedFlags);
                        orderList.setAdapter(adapter);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "没有可购买的套餐", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), userPackage.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Dispatches by view id. It covers the top bar buttons, the pay button and the two buttons
     * inside the payment dialog.
     */
    public void onClick(View source) {
        if (source != null) {
            switch (source.getId()) {
                case R.id.ib_topbar_back:
                    finish();
                    break;
                case R.id.ib_topbar_unbind:
                    BindUtil.unBind(PayFeeActivity.this);
                    break;
                case R.id.ib_payfeeactivity_pay:
                    if(hasSelection)
                    {
                        showPayDialog();
                    }else{
                        Toast.makeText(getApplicationContext(), "您还未选择购买的套餐！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.ib_paydialog_ali:{
                    // payType is "1" for the Alipay button and "2" for WeChat. Both buttons write
                    // into the same map, so the last button pressed decides.
                    payParams.put("payType", "1");
                    SOLLETORHttpRequest.post(GlobalDef.UrlCreateOrder, "IBANK", payParams, new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }

                        @Override
                        public void onResponse(String response, int id) {
                            // Any failure while parsing or starting the payment falls to the toast
                            // below. In that case the dialog stays open.
                            try {
                                Gson gson = new Gson();
                                packageOrder = gson.fromJson(response.trim(),PackageOrder.class);
                                PayUtils.doAlipay(PayFeeActivity.this, packageOrder.getObj());
                                payDialog.dismiss();
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "网络错误！支付失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                }
                case R.id.ib_paydialog_wx:{
                    payParams.put("payType","2");
                    SOLLETORHttpRequest.post(GlobalDef.UrlCreateOrder,"IBANK", payParams, new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                Gson gson = new Gson();
                                // Same flow as the Alipay branch, except the response is parsed
                                // without trimming and the order goes to doWXPay.
                                packageOrder = gson.fromJson(response,PackageOrder.class);
                                PayUtils.doWXPay(PayFeeActivity.this,packageOrder.getObj());
                                payDialog.dismiss();
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "网络错误！支付失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Builds a bottom dialog from dialog_waytopay and dims the activity window to alpha 0.6 while
     * the dialog is open.
     */
    private void showPayDialog() {
        DialogUtil dialogUtil = new DialogUtil(PayFeeActivity.this);
        payDialog = dialogUtil.createAppDialog2(R.layout.dialog_waytopay, R.style.AnimationBottomFade, Gravity.BOTTOM);

        final Window window = this.getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.6f;
        window.setAttributes(params);
        // The listener restores alpha 1.0 through the same params object, so the window is
        // undimmed however the dialog is dismissed.
        payDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                params.alpha = 1.0f;
                window.setAttributes(params);
            }
        });
        payDialog.show();
        TextView tvDescription = (TextView) payDialog.findViewById(R.id.tv_paydialog_description);
        TextView tvCost = (TextView) payDialog.findViewById(R.id.tv_paydialog_cost);
        // Fills the dialog with the cached values. For example, name "A" and price "30" show as
        // "A,售价：" and "30元,".
        tvDescription.setText(packageName+",售价：");
        tvCost.setText(packagePrice+"元,");
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume () {
        super.onResume();
        // Paired with MobclickAgent.onPause so the analytics SDK can record the time spent on this
        // screen.
        MobclickAgent.onResume(PayFeeActivity.this);

    }

    @Override
    public void onPause () {
        super.onPause();
        MobclickAgent.onPause(PayFeeActivity.this);
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }


}
