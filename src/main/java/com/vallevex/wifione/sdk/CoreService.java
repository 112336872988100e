/*
 * Runs Wi-Fi portal login sessions in the background and watches connectivity and Wi-Fi scan
 * broadcasts. stateReceiver turns a change to mobile into a card refresh and a change to wifi into
 * an automatic dial. When a known network is nearby, it turns scan results into a notification.
 * ServiceBinder is the client API: dial starts DialThread and disconnect starts DisconnectThread,
 * and both threads write the shared fields dialer, connectTime, ssid, loginUser, startFlux,
 * checkTask and card. A connectTime of -1 means no session; while a session is up, CheckTask polls
 * internet access.
 */
package com.vallevex.wifione.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.vallevex.wifione.MainActivity;
import com.vallevex.wifione.R;
import com.vallevex.wifione.model.CardInfo;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.MockData;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CoreService extends Service {
	public static boolean isRunning;

	private ServiceBinder binder = new ServiceBinder();
	private WifiManager wifiManager;

	/**
	 * Wifi拨号连接器
	 */
	ServiceCallback dialer;
	/**
	 * Daemon timer for CheckTask; DialThread schedules the task 1000 ms after login and every
	 * 30000 ms after that.
	 */
	Timer timer = new Timer("CoreServiceTimer", true);
	/** 连网开始时间 */
	long connectTime = -1;
	/**
	 * Card number of the logged-in user, and the traffic counter taken at login; DisconnectThread
	 * subtracts startFlux from the current total.
	 */
	String loginUser = "";
	long startFlux = -1;
	CheckTask checkTask = null;
	/** The last disconnect started by the binder's disconnect; a dial waits for it to end. */
	Thread disconnecting;
	/** 当前拨号的wifi ssid */
	String ssid;
	/**
	 * BSSIDs the last scan notification was posted for.
	 */
	private List<String> foundBssids = null;
	/** 上一次监测到的网络环境类型 */
	private String lastNetworkType = null;
	/** 用户信息 */
	CardInfo card = null;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Wifi 状态监听
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		registerReceiver(stateReceiver, filter);
	}

	/**
	 * Wifi 状态监听的接收器 <br />
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			List<String> bssidList = null;
			// Acts only when the active network's type name differs from the last one seen, so
			// repeated broadcasts on the same network do not refetch or redial. Names other than
			// mobile and wifi are recorded but trigger nothing.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 网络类型切换
				NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
						.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					String name = info.getTypeName();
					if (!name.equals(lastNetworkType)) {
						if (name.equalsIgnoreCase("mobile")) {
							handleNetworkType(1);
						} else if (name.equalsIgnoreCase("wifi")) {
							handleNetworkType(0);
						}
						lastNetworkType = name;
						if (!TextUtils.isEmpty(lastNetworkType)) {
							Logger.debug("BEAN", "current network name："
									+ lastNetworkType);
						}
					}
				} else {
					Logger.debug("BEAN", "no network");
				}
			} else if (action
					.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// Wifi完成扫描
				if (dialer == null || connectTime < 0) {
					// Scan notifications are posted only while no session is active and the
					// whistle option is enabled.
					if (SdkConfig.getInstance().isWhistleEnabled()) {
						List<ScanResult> results = wifiManager.getScanResults();
						for (ScanResult result : results) {
							// Seeing any BSSID that was already notified discards the whole list
							// and stops, so the same area does not prompt twice; otherwise each
							// result whose SSID has a WifiHelper entry is collected. Example:
							// foundBssids holds A; a scan of B then A posts nothing.
							if (foundBssids != null
									&& foundBssids.contains(result.BSSID)) {
								bssidList = null;
								break;
							}

							if (WifiHelper.findEntry(result.SSID) != null) {
								if (bssidList == null) {
									bssidList = new ArrayList<String>();
								}
								bssidList.add(result.BSSID);
							}
						}
						if (bssidList != null) {
							foundBssids = bssidList;
							// 在后台通知栏提示
							NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

							NotificationCompat.Builder builder = new NotificationCompat.Builder(
									CoreService.this).setDefaults(
									Notification.DEFAULT_SOUND)
									.setSmallIcon(R.drawable.ic_launcher)
									.setOngoing(true).setTicker("找到可用的WiFi网络")
									.setContentTitle(getString(R.string.app_name_space))
									.setContentText("在您附近找到了可用的WiFi，请点击查看");

							Notification nn = builder
									.setContentIntent(
											PendingIntent
													.getActivity(
															CoreService.this,
															0,
															new Intent(
																	CoreService.this,
																	MainActivity.class),
															PendingIntent.FLAG_UPDATE_CURRENT))
									.setAutoCancel(true).build();
							// DialThread cancels this same id 4096 after a successful login.
							nm.notify(4096, nn);

							Log.v("DIZ", "notify WIFI ~~~~~~~~~~~~~");

						}
					}
				}
			}
		}

	};
	/**
	 * @param type 0 为 wifi 网络, 1 为移动网络
	 */
	private void handleNetworkType(int type) {
		// Ignored while a session is active. On wifi, dials the current SSID with the stored card;
		// that card may be null, in which case DialThread fetches one itself.
		if (!binder.isConnected()) {
			switch (type) {
			case 1:
				// 网络模式切换回移动网络
				try {
					// 切换到移动网络,则刷新卡信息
					new CardFetchThread(this).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 0:
				// wifi网络判断是否需要自动登录
				binder.dial(WifiUtils.getCurrentSsid(), card);
				break;
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(stateReceiver);
		if (dialer != null) {
			dialer.logout();
		}
		if (checkTask != null) {
			checkTask.cancel();
		}
	}

	final class ServiceBinder extends Binder implements Session {
		@Override
		public String getSsid() {
			return ssid;
		}

		@Override
		public void fetchOpenAd() {
			new OpenAdThread(CoreService.this).start();
		}

		@Override
		public void dial(final String ssid, final CardInfo in_customAccount) {
			// An active real session is ended first without a disconnect event. That runs
			// asynchronously, so it may not be finished when the checks below run; a dial waits
			// for it.
			if (dialer != null && connectTime >= 0 && !MockData.useMockData) {
				disconnect(false);
			}

			// Only an SSID whose WifiHelper entry yields a connector can be dialed; any other SSID
			// gets event code 4 with the SSID as text.
			if (WifiHelper.findEntry(ssid) != null && WifiHelper.findEntry(ssid).createConnecter() != null) {

				// When the device is not yet associated with the SSID, only a Wi-Fi connect is
				// requested; the later switch to wifi can reach dial again through
				// handleNetworkType. A DialThread starts only when a login openid is stored.
				if (!WifiHelper.isConnectedTo(CoreService.this, wifiManager, ssid)) {
					sendEvent("event_wificonn", -1, 0, null);
					WifiHelper.connect(wifiManager, ssid, false);
				} else {
					if (!TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
						Logger.debug("Halden", "dialToAsync " + ssid);
						new DialThread(CoreService.this, ssid, in_customAccount).start();
					}
				}
			} else {
				sendEvent("event_wifidial", 4, 0, ssid);
			}
		}

		/**
		 * 异步断开连接, in_notify 为真时发送断开事件
		 */
		@Override
		public void disconnect(boolean in_notify) {
			// Kept so the next DialThread can join it before it touches dialer.
			disconnecting = new DisconnectThread(CoreService.this, in_notify);
			disconnecting.start();
		}

		@Override
		public boolean isConnected() {
			// DialThread sets connectTime at login; DisconnectThread.disconnect resets it to -1.
			return (dialer != null) && connectTime >= 0;
		}

		@Override
		public long getConnectedTime() {
			return System.currentTimeMillis() - connectTime;
		}

	}

	final class CheckTask extends TimerTask {
		@Override
		public boolean cancel() {
			// Clears the service's field so later checks of checkTask do not cancel a task that
			// has already ended.
			checkTask = null;
			return super.cancel();
		}

		@Override
		public void run() {
			// Any nonzero result ends the session on the timer thread, with the record upload and
			// disconnect events.
			if (WifiUtils.checkInternetAccess() != 0) {
				DisconnectThread.disconnect(CoreService.this, true);
			}
		}
	}

	/**
	 * extra_msg is added only when in_text is non-null.
	 */
	public final void sendEvent(String in_tag, int in_code, int in_codex, String in_text) {
		Intent intent = new Intent("com.vallevex.wifione.sdk.CoreService.BROADCAST");
		intent.putExtra("extra_event", in_tag);
		intent.putExtra("extra_code", in_code);
		intent.putExtra("extra_codex", in_codex);
		if (in_text != null) {
			intent.putExtra("extra_msg", in_text);
		}
		// 发送广播
		Log.v("DIZ", String.format("Sending Broadcast : %s(%d/%d) %s", in_tag, in_code, in_codex, in_text));
		sendBroadcast(intent);
	}

	final int getDuration() {
		return (int) (System.currentTimeMillis() - connectTime);
	}

}
