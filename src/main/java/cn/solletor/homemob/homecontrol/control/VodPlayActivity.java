/*
 * Shows web pages in a stack of WebViews inside one FrameLayout, where each new link opens in a
 * fresh WebView laid over the previous one, so the back key peels off the top page. Only pages
 * whose scheme, host and port match homeUrl get the JsBridge object, exposed to scripts as
 * "PhoneWeb". Through it, scripts can read the set-top box card number, cast a video through
 * DMCControl and open RemoterActivity, hide the keyboard, or navigate back. Bridge methods are
 * called on a WebView background thread, so each one posts its work with runOnUiThread.
 */
package cn.solletor.homemob.homecontrol.control;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.app.LifeControlActivity;
import cn.solletor.homemob.homecontrol.dlna.dmc.DMCControl;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class VodPlayActivity extends LifeControlActivity {
	private FrameLayout container;
	/**
	 * Refreshed only in onBackPressed; it holds the child count as read there.
	 */
	private int viewCount;// 界面view数量
	private String homeUrl = "http://10.0.0.66:78/cellphone_app/index.html";// 首页地址
	/**
	 * URLs opened as overlay views, in stack order. The home page is never added, so the list size
	 * stays one less than the container's child count.
	 */
	private List<String> urlHistory = new ArrayList<String>();// url历史记录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vod_play);
		initContainer();
		// The home page becomes the bottom view and is never recorded in urlHistory.
		loadPage(homeUrl);
	}
	private void initContainer() {
		container = (FrameLayout) findViewById(R.id.wv_vodactivity_main);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void loadPage(String url) {
		WebView wv = new WebView(this);
		wv.setWebViewClient(new UrlLoadingClient());
		wv.setWebChromeClient(new WebChromeClient());
		if (isHomeOrigin(url)) {
			wv.addJavascriptInterface(new JsBridge(), "PhoneWeb");// 注入js
		}
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(false);
		wv.clearCache(true);
		wv.loadUrl(url);
		container.addView(wv);
	}

	/**
	 * Uri.getPort returns -1 when no port is written, so an explicit default port does not match
	 * an omitted one. A null scheme or host in the target makes equalsIgnoreCase return false.
	 */
	private boolean isHomeOrigin(String url) {
		if (url == null) {
			return false;
		}
		Uri home = Uri.parse(homeUrl);
		Uri target = Uri.parse(url);
		return home.getScheme().equalsIgnoreCase(target.getScheme())
				&& home.getHost().equalsIgnoreCase(target.getHost())
				&& home.getPort() == target.getPort();
	}
	@Override
	public void onBackPressed() {
		// With the home view plus two overlays, the count is 3: index 2 and the last URL are
		// removed, leaving 2. With only the home view left, the activity closes.
		viewCount = container.getChildCount();
		if (viewCount > 1) {
			container.removeViewAt(viewCount - 1);
			urlHistory.remove(urlHistory.size() - 1);
		} else {
			finish();
		}
	}

	// 重写shouldOverrideUrlLoading()方法，使得打开网页时不调用系统浏览器，而是在叠加的新WebView中显示
	private class UrlLoadingClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("VodPlayActivity", "UrlLoading" + url);
			if(!urlHistory.contains(url)){
				loadPage(url);
				urlHistory.add(url);
				return true;
			}else{
				if (isHomeOrigin(url)) {
					view.addJavascriptInterface(new JsBridge(), "PhoneWeb");
				} else {
					view.removeJavascriptInterface("PhoneWeb");
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	}
	// 与网页交互的接口
	public class JsBridge {
		@JavascriptInterface
		public String getICNum() {
			return GlobalDef.curStbInfo.getStbICCard();
		}
		@JavascriptInterface
		public void showVideo(final String videoUrl)
			{
			runOnUiThread(new Runnable() { public void run() {
		    	if (videoUrl!=null) {

		    		// The metadata describes a single mp4 video item with an empty title.
		    		DMCControl dmcControl = new DMCControl(VodPlayActivity.this,3,HomeApplication.currentDeviceItem,HomeApplication.upnpService,videoUrl,
		    				"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:sec=\"http://www.sec.co.kr/\">\n  <item id=\"video-item\" parentID=\"1\" restricted=\"0\">\n    <dc:title></dc:title>\n    <dc:creator>unknow</dc:creator>\n    <upnp:class>object.item.videoItem</upnp:class>\n    <upnp:albumArtURI></upnp:albumArtURI>\n    <dc:description/>\n    <res protocolInfo=\"http-get:*:video/mp4:*\" size=\"\" duration=\"\" resolution=\"1920x1080\"></res>\n  </item>\n</DIDL-Lite>");
		    		dmcControl.getProtocolInfos("video/mp4");
		    		Intent intent = new Intent(VodPlayActivity.this,RemoterActivity.class);
		    		startActivity(intent);
				} else {
					// Reached when the page passes a null URL; nothing is cast.
					Toast.makeText(VodPlayActivity.this, "播放失败，请重新尝试", Toast.LENGTH_SHORT).show();
				}

			}});
			}
		@JavascriptInterface
		public void hideInput(){
			runOnUiThread(new Runnable() { public void run() {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// peekDecorView returns null before the window's decor exists, and then there is
			// nothing to hide.
			View view = getWindow().peekDecorView();
			if (view != null) {
				im.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			}});
		}
		@JavascriptInterface
		public void backMain(){
			// Closes the whole activity, however many pages are stacked.
			runOnUiThread(new Runnable() { public void run() { finish(); }});
		}
		@JavascriptInterface
		public void goBack(){
			// Pops one page, exactly like the back key.
			runOnUiThread(new Runnable() { public void run() { VodPlayActivity.this.onBackPressed(); }});
		}

	}
}
