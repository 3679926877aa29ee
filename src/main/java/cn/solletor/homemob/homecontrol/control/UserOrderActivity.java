/*
 * Lists the user's orders in pages of five and lets each order be paid or cancelled. onCreate
 * loads page 1. After that, LoadListView's load-more callback asks for the next page until pageNum
 * passes totalPages. Each successful page is appended both to orders and to the adapter, so a
 * row's list position indexes orders. The adapter gets this activity as its click listener, so the
 * row pay and cancel buttons land in onClick. Pay saves the row view and opens a bottom dialog
 * whose two buttons post to the pay-or-cancel endpoint with different payType values and pass the
 * returned obj to PayUtils. Cancel posts payFlag "1" and, on success, reloads from page 1.
 */
package cn.solletor.homemob.homecontrol.control;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.adapter.HomeRecordAdapter;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.app.LifeControlActivity;
import cn.solletor.homemob.homecontrol.http.SOLLETORHttpRequest;
import cn.solletor.homemob.homecontrol.model.PackageOrder;
import cn.solletor.homemob.homecontrol.model.UserOrder;
import cn.solletor.homemob.homecontrol.utils.BindUtil;
import cn.solletor.homemob.homecontrol.utils.DialogUtil;
import cn.solletor.homemob.homecontrol.utils.PayUtils;
import cn.solletor.homemob.homecontrol.widget.LoadListView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;

/**
 * 我的订单
 */

public class UserOrderActivity extends LifeControlActivity implements View.OnClickListener {

    private TextView titleView;
    /**
     * Every loaded order in row order. Positions from getPositionForView index into this list.
     */
    private ArrayList<UserOrder.ObjEntity.ListEntity> orders;
    private LoadListView orderListView;
    private HomeRecordAdapter orderAdapter;
    /**
     * The row button that opened the pay dialog. The dialog's own buttons are not inside a list
     * row, so they use this view to find the order.
     */
    private View selectedView;
    private Dialog payDialog;
    /**
     * Reused across pay attempts; each click overwrites payFlag, payType and orderNum.
     */
    private HashMap<String, String> payParams;
    private PackageOrder packageOrder;
    private RelativeLayout loadingLayout;
    /**
     * Next page to request, counted from 1. It is advanced only after a page loads successfully.
     */
    private int pageNum = 1;
    /**
     * Taken from the latest reply and 0 until the first one arrives.
     */
    private int totalPages;
    private HashMap<String, String> requestParams;
    private UserOrder userOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order);
        initViews();
        initData();
    }

    private void initViews() {
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_dataLoading);
        titleView = (TextView) findViewById(R.id.tv_topbar_title);
        titleView.setText("我的订单");
        orderListView = (LoadListView) findViewById(R.id.lv_userorderactivity);
        orderListView.setInterface(new LoadListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Example: with totalPages 3, after pages 1 to 3 load, pageNum is 4, and 4 > 3
                // ends loading. Before the first reply totalPages is 0, so the check 1 > 0 also
                // stops a load-more.
                if (pageNum > totalPages) {
                    orderListView.finishLoading();
                } else {
                    loadOrders(pageNum);
                }
            }
        });
    }

    private void initData() {
        orders = new ArrayList<UserOrder.ObjEntity.ListEntity>();
        loadOrders(pageNum);
        payParams = new HashMap<String, String>();
    }

    /**
     * The parameter shadows the field. The request sends the parameter, while the reply handler
     * reads and advances the field through UserOrderActivity.this.
     */
    private void loadOrders(int pageNum) {
        requestParams = new HashMap<String, String>();
        requestParams.put("cardNum", GlobalDef.curStbInfo.getStbICCard());
        requestParams.put("pageNum", "" + pageNum);
        requestParams.put("pageSize", "" + 5);
        requestParams.put("token", GlobalDef.curStbInfo.getSTBToken());
        // Uses the token saved by the last login on the profile screen.
        SOLLETORHttpRequest.post("http://203.0.113.1:80/IBank/base/hsy_userOrder.sy", "IBANK", requestParams, new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                loadingLayout.setVisibility(View.GONE);
                orderListView.finishLoading();
                Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
            }

            public void handleResponse(String response, int requestID) {
                loadingLayout.setVisibility(View.GONE);
                // The load-more footer is closed on every reply, even an error reply.
                orderListView.finishLoading();
                try {
                    /*使用Gson解析*/
                    userOrder = new Gson().fromJson(response, UserOrder.class);
                    boolean isSuccess = userOrder.isSuccess();
                    //成功
                    if (isSuccess) {
                        //登录状态 验证码
                        int retCode = userOrder.getRetCode();
                        if (retCode == 200) {
                            orders.addAll(userOrder.getObj().getList());
                            totalPages = userOrder.getObj().getTotalPage();
                            // Page 1 builds a new adapter, which cancelOrder relies on after it
                            // resets pageNum. Later pages are appended to the existing adapter.
                            if (UserOrderActivity.this.pageNum == 1) {
                                orderAdapter = new HomeRecordAdapter(UserOrderActivity.this, userOrder.getObj().getList(), GlobalDef.USERCENTER_ORDER, UserOrderActivity.this);
                                orderListView.setAdapter(orderAdapter);
                            } else {
                                orderAdapter.addItems(userOrder.getObj().getList());
                            }
                            /*加载到第几页了*/
                            UserOrderActivity.this.pageNum++;
                        } else {
                            Toast.makeText(getApplicationContext(), "登录过期！请重新登陆", Toast.LENGTH_SHORT).show();
                            // A non-200 code opens UserInfoActivity, whose onResume logs in again
                            // and saves a new token.
                            startActivity(new Intent(UserOrderActivity.this, UserInfoActivity.class));
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), userOrder.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.ib_userorder_confirm:
                    selectedView = v;
                    showPayDialog(v);
                    break;
                case R.id.ib_userorder_cancel:
                    cancelOrder(v);
                    break;
                case R.id.ib_topbar_back:
                    finish();
                    break;
                case R.id.ib_topbar_unbind:
                    BindUtil.unBind(UserOrderActivity.this);
                    break;
                //微信支付
                case R.id.ib_paydialog_wx:
                    payParams.put("payFlag", "0");
                    payParams.put("payType", "2");
                    // The order number comes from the row that opened the dialog, not from the
                    // button that was tapped.
                    payParams.put("orderNum", orders.get(orderListView.getPositionForView(selectedView)).getOrderCode());
                    SOLLETORHttpRequest.post("http://203.0.113.1:80/IBank/base/hsy!hsy_PayOrCancel.sy", "IBANK", payParams, new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            handleResponse(response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Toast.makeText(getApplicationContext(), "支付失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
                        }

                        public void handleResponse(String response, int requestID) {
                            try {
                                if (new JsonParser().parse(response).getAsJsonObject().get("success").getAsBoolean()) {
                                    packageOrder = new Gson().fromJson(response, PackageOrder.class);
                                    PayUtils.doWXPay(UserOrderActivity.this, packageOrder.getObj());
                                    // Dismissing the dialog also runs its dismiss listener, which
                                    // brings the window alpha back to 1.
                                    payDialog.dismiss();
                                } else {
                                    Toast.makeText(getApplicationContext(), "支付失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "支付失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                //支付宝支付
                case R.id.ib_paydialog_ali:
                    payParams.put("payFlag", "0");
                    payParams.put("payType", "1");
                    payParams.put("orderNum", orders.get(orderListView.getPositionForView(selectedView)).getOrderCode());
                    SOLLETORHttpRequest.post("http://203.0.113.1:80/IBank/base/hsy!hsy_PayOrCancel.sy", "IBANK", payParams, new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            handleResponse(response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Toast.makeText(getApplicationContext(), "支付失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
                        }

                        public void handleResponse(String response, int requestID) {
                            try {
                                if (new JsonParser().parse(response).getAsJsonObject().get("success").getAsBoolean()) {
                                    // This branch trims the reply before Gson parses it, while the
                                    // other pay branch does not.
                                    packageOrder = new Gson().fromJson(response.trim(), PackageOrder.class);
                                    PayUtils.doAlipay(UserOrderActivity.this, packageOrder.getObj());
                                    payDialog.dismiss();
                                } else {
                                    Toast.makeText(getApplicationContext(), "支付失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "支付失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    private void cancelOrder(final View v) {
        HashMap<String, String> cancelParams = new HashMap<String, String>();
        // The row position of the tapped cancel button picks the order.
        cancelParams.put("orderNum", orders.get(orderListView.getPositionForView(v)).getOrderCode());
        cancelParams.put("payFlag", "1");
        SOLLETORHttpRequest.post("http://203.0.113.1:80/IBank/base/hsy!hsy_PayOrCancel.sy", "IBANK", cancelParams, new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                Toast.makeText(getApplicationContext(), "取消订单失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
            }

            public void handleResponse(String response, int requestID) {
                try {
                    boolean isSuccess = new JsonParser().parse(response).getAsJsonObject().get("success").getAsBoolean();
                    if (isSuccess) {
                        // The reset comes before reloading: with pageNum at 1 and orders empty,
                        // the handler rebuilds the adapter from a clean list.
                        pageNum = 1;
                        orders.clear();
                        loadOrders(1);
                    } else {
                        Toast.makeText(getApplicationContext(), "取消订单失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "取消订单失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showPayDialog(View v) {
        // A new dialog is built each time the pay button is tapped.
        payDialog = new DialogUtil(this).createAppDialog2(R.layout.dialog_waytopay, R.style.AnimationBottomFade, Gravity.BOTTOM);
        final Window window = getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();

        //设置窗口背景颜色透明度
        layoutParams.alpha = 0.6f;
        window.setAttributes(layoutParams);
        payDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //设置窗口背景颜色透明度
                layoutParams.alpha = 1f;
                window.setAttributes(layoutParams);
            }
        });
        payDialog.show();
        TextView descriptionView = (TextView) payDialog.findViewById(R.id.tv_paydialog_description);
        TextView costView = (TextView) payDialog.findViewById(R.id.tv_paydialog_cost);
        // Description and price come from the order at the tapped row. For example, a realPrice of
        // 30 is shown as "30元,".
        descriptionView.setText(orders.get(orderListView.getPositionForView(v)).getPackageName() + "," + "售价：");
        costView.setText(orders.get(orderListView.getPositionForView(v)).getRealPrice() + "元,");
    }
}
