/*
 * Shows a web page in a WebView for one of four serializable models passed as the "message" extra:
 * a push message, a tab config, a discovery item or a charge record, each supplying the URL and
 * sometimes the title. onCreate picks the URL, appends encoded query parameters for lottery, movie
 * or aipingji pages, then loads it. A WebViewClient keeps navigation inside the view and reports
 * errors and completion to uiHandler, which toggles the loading layout. Page script can call
 * checkLogin, sendBeans and robGoods through the javatojs bridge, which is attached only while the
 * current URL has the same host as the first one. A shared Timer runs a repeating login check
 * until onDestroy cancels it.
 */
package com.vallevex.wifione;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.vallevex.wifione.asynctask.GrabGoodsTask;
import com.vallevex.wifione.model.Discovery;
import com.vallevex.wifione.model.ChargeRecord;
import com.vallevex.wifione.model.PushMessage;
import com.vallevex.wifione.model.TabConfig;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.StringEncoder;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.MyLoadingLayout;

import java.io.Serializable;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推送消息。
 */

public class PushMessageActivity extends FragmentActivity implements
		View.OnClickListener {
	private WebView webView;
	private MyLoadingLayout loadingLayout;
	/**
	 * Set from TabConfig.tabCode, or to "movies" for a Discovery item; it decides which parameters
	 * are appended and how links are handled.
	 */
	private String pageType = "";
	/**
	 * Second ':'-separated piece of the aipingji start URL; links that do not contain it are sent
	 * to an external viewer.
	 */
	private String urlKeyword= "";
	private String subType = "";
	private String url = "";
	/**
	 * Host of the first URL, fixed in onCreate; updateJavascriptBridge compares every later URL
	 * against it.
	 */
	private String bridgeHost;
	private boolean pendingRetry = false;
	/**
	 * Created with the activity and shared by every login check; onDestroy cancels it.
	 */
	private Timer timer = new Timer();
	/**
	 * Filled only from a ChargeRecord id; robGoods does nothing while it is empty.
	 */
	private String taskId = "";
	private int fromSource = -1;//来自于什么地方，比如通知栏点击进入的，从主界面进入的。

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Without a model extra there is nothing to show, so the activity closes before any layout
		// is inflated.
		Serializable ser = intent.getSerializableExtra("message");
		if (ser == null) {
			finish();
			return;
		}

		setContentView(R.layout.push_message);
		
		// With 0, both back routes start MainActivity before finishing; the -1 default just
		// finishes.
		fromSource = intent.getIntExtra("from", -1);

		TextView title = (TextView) findViewById(R.id.title);

		if (ser instanceof PushMessage) {
			PushMessage pm = (PushMessage) ser;
			url = pm.url;
			// Code 1 records the message as read: its id is added once to the "pushs" array stored
			// under push_message, e.g. {"pushs":[{"id":7,"clickDate":"..."}]}; opening message 7
			// again finds the entry and writes nothing.
			if (pm.code == 1) { //推送记录，记录阅读情况
				int id = Integer.parseInt(pm.messageId);
				SharedPreferences sp = getSharedPreferences("WLAN_LOGIN_INFOS",
						MODE_PRIVATE);
				String info = sp.getString("push_message", null);
				try {
					// A missing or empty stored string starts a fresh object; malformed stored
					// JSON throws, and the catch skips the recording.
					JSONObject op = TextUtils.isEmpty(info) ? new JSONObject()
							: new JSONObject(info);
					JSONArray data = op.optJSONArray("pushs");
					if (data == null) {
						data = new JSONArray();
						op.put("pushs", data);
					}
					boolean hasItem = false;
					for (int i = 0; i < data.length(); i++) {
						JSONObject obj = data.getJSONObject(i);
						if (id == obj.optInt("id")) {
							hasItem = true;
							break;
						}
					}
					if (!hasItem) {
						JSONObject o = new JSONObject();
						o.put("id", id);
						// "kk" is the hour of day as 01-24 in Android's DateFormat.
						o.put("clickDate", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()));
						data.put(o);
						info = op.toString();
						sp.edit().putString("push_message", info).commit();
					}
				} catch (Exception e) {
				}
			} else {
				title.setText(R.string.notify_detail_title);
			}
		} else if (ser instanceof TabConfig) {
			TabConfig tab = (TabConfig) ser;
			url = tab.tabUrl;
			pageType = tab.tabCode;
			subType = tab.tabPath;
			title.setText(tab.tabName);
		} else if (ser instanceof Discovery) {
			Discovery activity = (Discovery) ser;
			url = activity.action;
			pageType = "movies";
			title.setText(activity.title);
		} else if(ser instanceof ChargeRecord){
			ChargeRecord record = (ChargeRecord) ser;
			url = record.url;
			Logger.debug("Aysen", "Url: "+url);
			taskId = record.id+"";
			title.setText(getResources().getString(R.string.welfare_commune_title));
		}else{
			finish();
			return;
		}

		loadingLayout = (MyLoadingLayout) findViewById(R.id.loading_progressbar);
		findViewById(R.id.btnback).setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webviewhelp);
		// Taken before any parameters are appended. A null url leaves bridgeHost null, so the
		// bridge is never attached.
		bridgeHost = url == null ? null : Uri.parse(url).getHost();
		// Must follow the bridgeHost assignment so the first page gets javatojs.
		updateJavascriptBridge(url);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		//抽奖页面则附加参数
		if(url != null){
			// Lottery pages get an info parameter: a JSON object holding the key, an empty phone,
			// the openid and os "AD", passed through StringEncoder.encode. If anything throws, url
			// is left unchanged because the assignment comes last.
			if(url.indexOf("type=lottery")>=0){
				try {
					JSONObject obj = new JSONObject();
					obj.put("LOTTERY_KEY", "YOUR_LOTTERY_KEY");
					obj.put("phone", "");//用户手机号码
					obj.put("openid", WifiUtils.getLoginOpenid());//OPENID
					obj.put("os", "AD");
					String info = StringEncoder.encode(obj.toString());
					url = url+"&method=clientReq&info="+info;
				} catch (Exception e) {
				}
			}
		}

		// For the aipingji tab, urlKeyword remembers part of the start URL, then ct, the id from
		// Capi and wf are appended; wf=0 when getNetworkType returns 3, otherwise wf=1.
		if (TabConfig.surfingsTab.equals(pageType) && !TextUtils.isEmpty(subType) && subType.equals("aipingji")) {
			//TODO单独处理爱拼机网页
			urlKeyword = url.split(":")[1];
			String nt = WifiUtils.getNetworkType(this) == 3 ? "&wf=0" : "&wf=1";
			url += "&ct=A&imei="+new Capi().getid(this) + nt;
		} else if("movies".equals(pageType)){
			//TODO 爱电影
			try {
				// Movie pages add the same kind of info parameter, which also carries the
				// subscriber and device IDs from TelephonyManager. Null or empty IDs are replaced
				// by empty strings.
				JSONObject obj = new JSONObject();
				obj.put("FREEZONE_KEY", "YOUR_FREEZONE_KEY");
				obj.put("phone", "");//用户手机号码
				obj.put("openid", WifiUtils.getLoginOpenid());//OPENID
				obj.put("os", "AD");
				
				TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
				String imsi = manager.getSubscriberId();
				String imei = manager.getDeviceId();
				if(TextUtils.isEmpty(imsi)){
					imsi = "";
				}
				if(TextUtils.isEmpty(imei)){
					imei  = "";
				}
				obj.put("imsi", imsi);
				obj.put("imei", imei);
				
				String info = StringEncoder.encode(obj.toString());
				url = url+"&info="+info;
			} catch (Exception e) {
			}
		}
		
		// Tapping the loading layout after an error reloads the current url, which
		// shouldOverrideUrlLoading may have replaced, and swaps the refresh view back to the
		// spinner.
		loadingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.setVisibility(View.VISIBLE);
				webView.loadUrl(url);
				loadingLayout.showLoading(true);
				loadingLayout.showRefresh(false);
			}
		});

		webView.loadUrl(url);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		// 为此 WebView 提供一个处理程序，该程序能接收影响内容的各种通知和请求。
		WebViewClient webViewClient = new WebViewClient() {
			// Set on the first error and never reset, so onPageFinished stops hiding the loading
			// layout for every later page; onProgressChanged still can.
			private boolean hasError = false;

			// 判断是否为本 View，返回false为本View，否则为其他浏览器
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// In aipingji mode, links without urlKeyword open through ACTION_VIEW and the view
				// steps back, while links with it are reloaded with ct, the id and wf appended
				// again. Returning true in every branch means the WebView never follows a link on
				// its own.
				if (TabConfig.surfingsTab.equals(pageType) && !TextUtils.isEmpty(subType) && subType.equals("aipingji")) {
					if (url.indexOf(urlKeyword) < 0) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						webView.goBack();
					} else {
						String nt = WifiUtils.getNetworkType(PushMessageActivity.this) == 3 ? "&wf=0" : "&wf=1";
						webView.loadUrl(url + "&ct=A&imei="+new Capi().getid(PushMessageActivity.this) + nt);
					}
				} else {
					// Storing the link makes later reloads (message 1, a tap on the loading
					// layout) return to it, and the bridge is attached or removed before the page
					// loads.
					PushMessageActivity.this.url = url;
					updateJavascriptBridge(url);
					webView.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Message 3 hides the page and shows the refresh view.
				uiHandler.sendEmptyMessage(3);
				hasError = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!hasError) {
					// Message 4 hides the loading layout.
					uiHandler.sendEmptyMessage(4);
				}
				super.onPageFinished(view, url);

				// After each finished page, injected script calls play() on every video element.
				webView.loadUrl("javascript:(function() { var videos = document.getElementsByTagName('video'); for(var i=0;i<videos.length;i++){videos[i].play();}})()");
			}
		};

		// 帮助 WebView 处理各种通知、请求等事件。
		WebChromeClient webChromeClient = new WebChromeClient() {
			// Progress 100 sends message 4 whether or not hasError is set.
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					uiHandler.sendEmptyMessage(4);
				}
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Only ReferenceErrors are logged; the default handling still runs for every
				// message.
				if (consoleMessage.message().contains("Uncaught ReferenceError")) {
					Logger.debug("Aysen", "consoleMessage.message(): "
							+ consoleMessage.message());
				}
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Logger.debug("Aysen", "onJsAlert: " + message);
				return super.onJsAlert(view, url, message, result);
			}
		};
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);

		// 下载交给外部程序处理
		webView.setDownloadListener(new ExternalDownloadListener());
	}

	// 仅对与初始页面同一主机的页面提供 javatojs 接口
	private void updateJavascriptBridge(String target) {
		// A null or hostless target gives a null host, which never matches, so the bridge is
		// removed. The host comparison ignores case. removeJavascriptInterface exists only from
		// API 11, so below that a bridge once added stays.
		String host = target == null ? null : Uri.parse(target).getHost();
		if (bridgeHost != null && bridgeHost.equalsIgnoreCase(host)) {
			webView.addJavascriptInterface(this, "javatojs");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("javatojs");
		}
	}

	// webview download
	private final class ExternalDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			// Every download URL is handed to whichever app handles ACTION_VIEW, and the WebView
			// itself saves nothing.
			Uri uri = Uri.parse(url);

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		};
	};
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Created on the first checkLogin call and then acts as the guard, so later calls schedule
	 * nothing more.
	 */
	TimerTask loginCheckTask;
	@JavascriptInterface // targetSdk 22: only annotated methods reach the page
	public void checkLogin(){
		// Called from page script. The first call schedules a check one minute later and every
		// minute after that. Each run starts a LoginCheckThread only on movie pages and only when
		// WifiUtils.checkInternetAccess returns nonzero.
		if (loginCheckTask == null) {
			loginCheckTask = new TimerTask() {
				@Override
				public void run() {
					//需要登录的页面，需要检测数据的
					if (WifiUtils.checkInternetAccess() != 0
							&&
							"movies".equals(pageType)) {

						new LoginCheckThread(PushMessageActivity.this).start();

					}
				}
			};
			try {
				if (timer != null) {
					// Delay and period are both 60000 ms. Timer.schedule throws on a cancelled
					// timer, e.g. after onDestroy, and the catch absorbs that.
					timer.schedule(loginCheckTask, 60000, 60000);
				}
			} catch (Exception e) {
			}
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * 刷金豆数据
	 * @param info 的值为{"activityId":"","taskId":"","description":""};
	 */
	@JavascriptInterface
	public void sendBeans(String info){
		// Empty info is ignored. getString throws if activityId, taskId or description is missing,
		// and the catch swallows it.
		try {
			if(!TextUtils.isEmpty(info)){
				JSONObject obj = new JSONObject(info);
				String activityId = obj.getString("activityId");
				String taskId = obj.getString("taskId");
				String description = obj.getString("description");
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 抢商品
	 */
	@JavascriptInterface
	public void robGoods(){
		Logger.debug("Aysen", "robGoods");
		try {
			// Runs only for charge-record pages. Bridge calls arrive off the UI thread, so the
			// task is created and executed through runOnUiThread. Message 1 is sent at once, not
			// when the task finishes, and reloads url.
			if(!TextUtils.isEmpty(taskId)){
				Logger.debug("Aysen", "robGoods: "+ taskId);
				runOnUiThread(new Runnable() {
					public void run() {
						new GrabGoodsTask(PushMessageActivity.this, taskId).execute(new String[0]);
					}
				});
				uiHandler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		timer.cancel(); // ends the login checks and the timer's thread
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back here behaves like the back button in onClick: source 0 first starts MainActivity,
		// then this activity finishes.
		if(fromSource == 0){
			goToMain();
		}
		finish();
		super.onBackPressed();
	}

	/**
	 * Created with the activity on the main thread, so WebView and bridge callbacks reach the
	 * views through it. Messages that arrive after finishing has begun are dropped.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}

			switch (msg.what) {
			case 3:// web uiHandler error
				loadingLayout.setVisibility(View.VISIBLE);
				loadingLayout.showLoading(false);
				loadingLayout.showRefresh(true);
				webView.setVisibility(View.GONE);
				break;
			case 4:// 停止加载
				loadingLayout.setVisibility(View.GONE);
				break;
			case 1://触发网页刷新
				// Reloads the latest url, including any parameters appended in onCreate or by
				// navigation.
				if(!TextUtils.isEmpty(url)){
					webView.loadUrl(url);
				}
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	//返回主界面。
	private void goToMain(){
    	Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(i);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnback:
			if(fromSource == 0){
				goToMain();
			}
			finish();
			break;
		default:
			break;
		}
	}

}
