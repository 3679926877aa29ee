/*
 * Splash screen that restores the saved binding into GlobalDef, creates the SD card directory, and
 * resolves the device's Wi-Fi IPv4 address on a worker thread. The worker reports to
 * networkHandler, which runs on the main thread. On success the handler stores the address and
 * host name in HomeApplication and starts MainActivity with bind=enterBind. On failure it shows a
 * toast and the splash stays on screen.
 */
package cn.solletor.homemob.homecontrol.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.dlna.util.FileUtil;
import cn.solletor.homemob.homecontrol.model.StbInfo;
import cn.solletor.homemob.homecontrol.utils.ShareManager;

import com.umeng.analytics.MobclickAgent;

import java.net.InetAddress;
import java.net.UnknownHostException;

import qiu.niorgai.StatusBarCompat;

/**
 * 闪屏界面
 *
 */
public class SplashActivity extends AppCompatActivity {

	/**
	 * Set in onCreate before resolveLocalAddress runs. It is needed for the Wi-Fi service and for
	 * the toasts.
	 */
	private Context context;
	/**
	 * The worker thread writes this and hostAddress before sending its message. saveNetworkInfo
	 * then reads them on the main thread.
	 */
	private String hostName;
	private String hostAddress;
	private Boolean firstLaunch = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		StatusBarCompat.setStatusBarColor(SplashActivity.this, Color.WHITE,112);
		context = this;
		initSdCard();
		// Runs before address resolution, so GlobalDef.curStbInfo is already populated when
		// MainActivity is started.
		loadBinding(this);
		resolveLocalAddress();
	}

	/**
	 * 读取保存的绑定信息 (HomeApplication also calls it when the process starts)
	 */
	public static void loadBinding(Context context) {
		ShareManager sharedManager = new ShareManager(context);
		String savedStbToken = (String)sharedManager.loadObject(GlobalDef.SharePreferenceFileName, GlobalDef.ShareSTBInfo);
		String savedIcCard = (String)sharedManager.loadObject(GlobalDef.SharePreferenceFileName, GlobalDef.ShareUserAddressMG);

		// A non-empty saved IC card counts as bound. If the card is null or empty, the unbound
		// branch runs and no card is stored.
		if (null!=savedIcCard&&!savedIcCard.equals("")) {

			// Both branches build a new StbInfo with the saved token, the remote port, an empty IP
			// and online set to false. Only this branch marks it bound and stores the card.
			GlobalDef.curStbInfo = new StbInfo();
			GlobalDef.curStbInfo.setSTBToken(savedStbToken);
			GlobalDef.curStbInfo.setSTBPort(GlobalDef.RemoterPort);
			GlobalDef.curStbInfo.setSTBIp("");
			GlobalDef.curStbInfo.setStbOnline(false);
			GlobalDef.curStbInfo.setStbBinded(true);
			GlobalDef.isCanSearchDevice = true;
			GlobalDef.curStbInfo.setBindFlag(true);
			GlobalDef.curStbInfo.setStbICCard(savedIcCard);
			Log.e("add-res-startIC", savedIcCard);
		}else {
			GlobalDef.curStbInfo = new StbInfo();
			GlobalDef.curStbInfo.setSTBToken(savedStbToken);
			GlobalDef.curStbInfo.setSTBPort(GlobalDef.RemoterPort);
			GlobalDef.curStbInfo.setSTBIp("");
			GlobalDef.curStbInfo.setStbOnline(false);

			// Device search is enabled in both branches, so bound and unbound users can search
			// alike.
			GlobalDef.isCanSearchDevice = true;
			GlobalDef.curStbInfo.setStbBinded(false);
			GlobalDef.curStbInfo.setBindFlag(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initSdCard() {
		FileUtil.createSDCardDir(true);
	}

	/**
	 * 保存本机地址
	 *
	 * @param host 本机地址
	 */
	private void saveHostInetAddress(InetAddress host) {

		HomeApplication.setHostInetAddress(host);
	}

	/**
	 *本机主机地址
	 */
	private void saveNetworkInfo(){
		HomeApplication.setHostName(hostName);
		HomeApplication.setHostAddress(hostAddress);
	}

	/**
	 * 解析本机主机地址
	 */
	private void resolveLocalAddress() {
		new Thread(new Runnable(){
			public void run() {
				WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
				// The int holds the IPv4 address with the first octet in the lowest byte.
				int ipAsInt = wm.getConnectionInfo().getIpAddress();
				InetAddress host = null;
				Message msg = new Message();
				try {
					host = InetAddress.getByName(String.format("%d.%d.%d.%d", (ipAsInt & 0xff), (ipAsInt >> 8 & 0xff), (ipAsInt >> 16 & 0xff), (ipAsInt >> 24 & 0xff)));
					// getHostName can perform a reverse DNS lookup. Here it runs on the worker
					// thread, not the UI thread.
					hostName = host.getHostName();
					hostAddress = host.getHostAddress();
					msg.obj = host;
					msg.what = 1;
					// what=1 carries the InetAddress and means success. Code 0 below reports the
					// failure.
					networkHandler.sendMessage(msg);
				} catch (UnknownHostException e) {
					networkHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * The Handler is created with no Looper during activity construction, so handleMessage runs on
	 * the main thread and may start activities.
	 */
	@SuppressLint("HandlerLeak")
	Handler networkHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						InetAddress host = (InetAddress) msg.obj;
						//保存本机地址
						saveHostInetAddress(host);
						//保存本机联网信息
						saveNetworkInfo();

						// MainActivity receives bind=enterBind from here. UserBindActivity sends
						// autoBind to the same activity.
						Intent mIntent=new Intent();
						mIntent.putExtra("bind","enterBind");
						mIntent.setClass(SplashActivity.this, MainActivity.class);
						startActivity(mIntent);
						// Finishing removes the splash from the back stack, so pressing back in
						// MainActivity does not return here.
						finish();

					} else
						Toast.makeText(context, "网络异常,请检查", Toast.LENGTH_SHORT).show();

					break;
				// Resolution failed. The splash stays open and nothing retries.
				case 0:
					Toast.makeText(context, "网络异常,请检查", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};
}
