package cn.solletor.homemob.homecontrol.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetUtils {

	/**
	 * 判断 Wifi 是否能用
	 * 
	 * @param ic
	 * @return false 不能用 true 能用
	 */
	public static boolean isWifiConnected(Context ic) {

		boolean result = true;

		WifiManager mgr = (WifiManager) ic
				.getSystemService(Context.WIFI_SERVICE);

		// Only checks that Wi-Fi is switched on, not that it is connected; no WifiManager counts
		// as false.
		if (null == mgr || ((null != mgr) && !mgr.isWifiEnabled())) {
			result = false;
		}

		return result;
	}
}
