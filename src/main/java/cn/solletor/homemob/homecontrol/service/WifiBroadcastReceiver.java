/*
 * Reacts to Wi-Fi state broadcasts. When the state is disabled it shows a warning dialog, marks
 * GlobalDef.curStbInfo offline and stops the given player; every other state is ignored.
 */
package cn.solletor.homemob.homecontrol.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.player.MediaPlayerView;
import cn.solletor.homemob.homecontrol.widget.WarnDialog;

public class WifiBroadcastReceiver extends BroadcastReceiver {
	private MediaPlayerView mediaPlayer;
	/**
	 * Leaves mediaPlayer null, so only the dialog and status update run.
	 */
	public WifiBroadcastReceiver() {
	}
	public WifiBroadcastReceiver(MediaPlayerView mediaPlayer) {
		if (mediaPlayer != null) {
			this.mediaPlayer = mediaPlayer;
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra yields 0, which is WIFI_STATE_DISABLING and matches no case.
		int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
		switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLED:
				// The cast requires the receiver to be registered with an Activity context.
				WarnDialog.show((Activity) context, "检测到Wifi已断开，请重新开启Wifi", true, null).show();
				if (GlobalDef.curStbInfo != null) {
					GlobalDef.curStbInfo.setStbOnline(false);
				}
				if (mediaPlayer != null) {
					mediaPlayer.stopPlay();
				}
				break;
		}
	}
}
