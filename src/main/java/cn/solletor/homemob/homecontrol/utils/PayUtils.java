/*
 * Starts Alipay or WeChat payments through the com.tsy SDK wrappers and turns their callbacks into
 * toasts, or on success into a dialog. Both pay methods share showPaySucceedDialog, which dims the
 * activity window while the dialog shows and restores it on dismiss. The dialog's button routes by
 * the current set-top box state in GlobalDef.curStbInfo: a non-empty IC card number leads to
 * UserInfoActivity when a token is also set or LoginActivity otherwise, and an empty one leads to
 * CaptureActivity.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.control.LoginActivity;
import cn.solletor.homemob.homecontrol.control.UserInfoActivity;
import cn.solletor.homemob.homecontrol.zxing.activity.CaptureActivity;

import com.tsy.sdk.pay.alipay.Alipay;
import com.tsy.sdk.pay.weixin.WXPay;

public class PayUtils {

	/**
	 * 支付宝支付
	 * @param activity
	 * @param payInfo
	 */
	public static void doAlipay(final Activity activity, String payInfo) {
		Alipay alipay = new Alipay(activity, payInfo, new Alipay.AlipayResultCallBack() {
			
			@Override
			public void onSuccess() {
				//支付成功
				PayUtils.showPaySucceedDialog(activity);
			}
			
			@Override
			public void onError(int code) {
				// Codes 1 to 3 get specific messages; any other code falls to the generic one.
				switch (code) {
				case 1://支付结果解析错误
					Toast.makeText(activity, "支付失败:支付结果解析错误", Toast.LENGTH_SHORT).show();
					break;
					
				case 2://支付失败
					Toast.makeText(activity, "未安装支付宝或支付宝版本过低", Toast.LENGTH_SHORT).show();
					break;
					
				case 3://网络错误
					Toast.makeText(activity, "支付失败:网络连接错误", Toast.LENGTH_SHORT).show();
					break;
					
				default:
					Toast.makeText(activity, "支付错误", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			
			@Override
			public void onDealing() {
				//支付处理中
				Toast.makeText(activity, "支付处理中...", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
				//支付取消
				Toast.makeText(activity, "支付取消", Toast.LENGTH_SHORT).show();
			}
		});
		// Nothing is paid until doPay runs; the outcome arrives through the callback above.
		alipay.doPay();
	}
	
	/**
	 * 微信支付
	 * @param activity
	 * @param payInfo
	 */
	public static void doWXPay(final Activity activity, String payInfo) {
		WXPay.init(activity, "YOUR_WX_APP_ID");
		// init runs on every payment call, before getInstance is used.
		WXPay.getInstance().doPay(payInfo, new WXPay.WXPayResultCallBack() {
			
			@Override
			public void onSuccess() {
				//成功
				PayUtils.showPaySucceedDialog(activity);
			}
			
			@Override
			public void onError(int errorCode) {
				// Codes other than 1 to 3 show no message, unlike the Alipay handler's default
				// branch.
				switch (errorCode) {
				case 1:
					Toast.makeText(activity, "未安装微信或微信版本过低", Toast.LENGTH_SHORT).show();
					break;
					
				case 2:
					Toast.makeText(activity, "参数错误", Toast.LENGTH_SHORT).show();
					break;
					
				case 3:
					Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			
			@Override
			public void onCancel() {
				Toast.makeText(activity, "支付取消", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 弹出支付成功提示对话框
	 * @param activity
	 */
	private static void showPaySucceedDialog(final Activity activity){
		
		DialogUtil dialogUtil = new DialogUtil(activity);
		Dialog dialog = dialogUtil.createAppDialog1(R.layout.layout_paysucceed, R.style.WarnDialogTheme, Gravity.CENTER);
		
		final Window window = activity.getWindow(); 
		final WindowManager.LayoutParams wl = window.getAttributes(); 
		// 0.6 dims the host activity's window; the same LayoutParams object is set back to 1.0 on
		// dismiss.
		wl.alpha = 0.6f; 
		window.setAttributes(wl); 
		
		//当Dialog消失的时候调用
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
		    @Override 
		    public void onDismiss(DialogInterface dialog) { 
		        wl.alpha = 1.0f; 
		        window.setAttributes(wl); 
		    } 
		});
		
		dialog.show();
		
		TextView tv_describe = (TextView)dialog.findViewById(R.id.tv_paysucceeddialog_describe);
		// The string resource is parsed as HTML so its markup renders in the TextView.
		tv_describe.setText(Html.fromHtml(activity.getResources().getString(R.string.pay_succeed_go)));
		
		Button btn_go = (Button)dialog.findViewById(R.id.btn_paysucceeddialog_go);
		btn_go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The card number counts as set only when non-null and not empty; the token uses
				// the same test.
				if((null!=GlobalDef.curStbInfo.getStbICCard() && !GlobalDef.curStbInfo.getStbICCard().equals(""))){
					if((null!=GlobalDef.curStbInfo.getSTBToken() && !GlobalDef.curStbInfo.getSTBToken().equals("")))
						intent.setClass(activity, UserInfoActivity.class);
					else
						intent.setClass(activity, LoginActivity.class);
					
					// On this branch the saved value under ShareUserAddressMG replaces the card
					// number before the next screen starts; the cast needs a String to have been
					// stored.
					String icCardNum = (String) new ShareManager(activity).loadObject(GlobalDef.SharePreferenceFileName, GlobalDef.ShareUserAddressMG);
					GlobalDef.curStbInfo.setStbICCard(icCardNum);
				}
				else
					intent.setClass(activity, CaptureActivity.class);
				
				// The chosen screen starts from the host activity.
				activity.startActivity(intent);
			}
		});
	}
}
