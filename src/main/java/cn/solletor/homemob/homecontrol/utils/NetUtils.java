package cn.solletor.homemob.homecontrol.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetUtils {

	/**
	 * 判断 Wifi 是否能用
	 * 
	 * @param context
	 * @return false 不能用 true 能用
	 */
	public static boolean isWifiEnabled(Context context) {

		boolean result = true;

		WifiManager mgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// Only checks that Wi-Fi is switched on, not that it is connected; no WifiManager counts
		// as false.
		if (null == mgr || ((null != mgr) && !mgr.isWifiEnabled())) {
			result = false;
		}

		return result;
	}
}
