/*
 * Shows nearby Wi-Fi networks in a three-group expandable list, with a status panel above it that
 * follows connection and login state. onResume binds CoreService, registers one receiver for
 * system Wi-Fi broadcasts and for the service's own broadcast, and starts a timer that requests
 * scans; onPause undoes all three. The receiver and handler route events into showScanResults,
 * updateWifiState, showConnected and showStatus. showConnected runs an internet check on a worker
 * thread, and its result returns through the handler to choose a status. The stateBeans status
 * starts the BeanCountdownManager countdown, whose callback adjusts beans and then redials or
 * disconnects.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallevex.wifione.expandlistview.CustomExpandableListView;
import com.vallevex.wifione.expandlistview.PullToRefreshBase;
import com.vallevex.wifione.expandlistview.PullToRefreshScrollView;
import com.vallevex.wifione.sdk.CoreService;
import com.vallevex.wifione.sdk.Session;
import com.vallevex.wifione.sdk.WifiHelper;
import com.vallevex.wifione.utils.BeanCountdownManager;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.MyNetStateLayout;
import com.vallevex.wifione.view.WiFiDisableLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the list's child-click listener, so a tap on any network row arrives in
 * onChildClick.
 */
public class NetFragmentNetList extends Fragment implements ExpandableListView.OnChildClickListener {

	/**
	 * Inflated once and kept across onCreateView calls; later calls detach it from its old parent
	 * and return it again.
	 */
	private View rootView;
	private CustomExpandableListView listView;
	private ScrollView scrollView;
	// 下拉刷新框架
	private PullToRefreshScrollView refreshView;
	private WifiNetExpandableAdapter groupAdapter;
	private WifiManager wifiManager;
	/**
	 * Set in onServiceConnected and null until the first bind completes; every dial call and
	 * isConnected check in this class dereferences it.
	 */
	private Session coreBinder;
	private Timer scanTimer;
	/**
	 * Read and written only on the scan timer's thread; it limits startScan to once per 5 s
	 * window.
	 */
	private long lastScanTime = 0;
	private ProgressDialog progressDialog = null;

	/**
	 * The SSID last passed to showConnected; onResume and onHiddenChanged refresh the panel only
	 * when the current SSID differs from it, so nothing refreshes while it is still null.
	 */
	private String connectedSsid;
	private MyNetStateLayout netStateLayout;
	private WiFiDisableLayout disableLayout;
	/**
	 * Starts as UNKNOWN so the first real network state always differs; repeated broadcasts
	 * carrying the same state are ignored by the receiver.
	 */
	private NetworkInfo.State lastState = NetworkInfo.State.UNKNOWN;

	public NetFragmentNetList() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK dials connectedSsid through the service; other codes
		// and results are ignored.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				coreBinder.dial(connectedSsid, null);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.debug("Kestrel", "onCreateView");
		wifiManager = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		// A View can have only one parent, so the cached rootView is removed from any previous
		// container before it is returned again.
		if (rootView == null) {
			rootView = View.inflate(getActivity(), R.layout.main_net_wifilist,
					null);
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			rootView.setLayoutParams(l);
			// 初始化下拉刷新框架
			refreshView = (PullToRefreshScrollView) rootView
					.findViewById(R.id.pull_refresh_scrollview);
			refreshView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
						@Override
						public void onRefresh() {
							// The task posts NFN_MSG_UPDATEUI and keeps the spinner visible for 2
							// s before onRefreshComplete runs.
							new PullRefreshTask().execute();
						}
					});
			scrollView = refreshView.getRefreshableView();

			// 初始化wifilist
			listView = (CustomExpandableListView) rootView
					.findViewById(android.R.id.list);
			listView.setGroupIndicator(null);
			// The order of these labels gives group positions 0, 1 and 2 in the adapter.
			ArrayList<String> groups = new ArrayList<String>();
			groups.add(getActivity().getString(R.string.str_freessid));
			groups.add(getActivity().getString(R.string.str_operators));
			groups.add(getActivity().getString(R.string.str_needpwd));

			groupAdapter = new WifiNetExpandableAdapter(getActivity(), groups);
			listView.setAdapter(groupAdapter);
			// 默认展开所有列表项
			for (int i = 0; i < groups.size(); i++) {
				listView.expandGroup(i);
			}
			// 设置组不能点击
			listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent,
						View v, int groupPosition, long id) {
					// Returning true consumes the click, so the default expand or collapse never
					// happens.
					return true;
				}
			});
			// 更新wifi状态
			updateWifiState(wifiManager.getWifiState());

			listView.setOnChildClickListener(this);

			netStateLayout = (MyNetStateLayout) rootView
					.findViewById(R.id.net_state_layout);

			disableLayout = (WiFiDisableLayout) rootView.findViewById(R.id.wifidisable_layout);
		} else {
			ViewGroup p = (ViewGroup) rootView.getParent();
			// 如果ViewGroup存在，先移除旧的View
			if (p != null) {
				p.removeView(rootView);
			}
		}

		// 获取上次备份的数据
		if (savedInstanceState != null) {
			// Bundle.getLong returns 0 when the key is absent, which happens when the service was
			// not connected at save time.
			long startLoginTime = savedInstanceState
					.getLong("countdownBeginTime");
			Logger.debug("Kestrel", "startLoginTime: " + startLoginTime);
			// Restores the countdown start time written by onSaveInstanceState.
			BeanCountdownManager.getInstance().setStartTime(startLoginTime);
		}

		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Logger.debug("Kestrel", "onHiddenChanged");
		super.onHiddenChanged(hidden);

		// Any show or hide returns the list to the top.
		if (scrollView != null) {
			scrollView.smoothScrollTo(0, 0);
		}
		if (!hidden) {
			String s = WifiUtils.getCurrentSsid();
			// The panel is refreshed only when a previous SSID is known, the current one is
			// readable and the two differ.
			if (connectedSsid != null && s != null && !connectedSsid.equals(s)) {
				showConnected(s);
			}
		}

	}

	@Override
	public void onResume() {
		Logger.debug("Kestrel", "onResume");
		// A new connection is created on each resume and released by the matching unbindService in
		// onPause.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast relies on CoreService returning a Session as its binder.
				coreBinder = (Session) service;
				if (coreBinder.isConnected()) {
					Intent intent = new Intent(
							"com.vallevex.wifione.sdk.CoreService.BROADCAST");
					intent.putExtra("extra_event",
							"event_wifidial");
					intent.putExtra("extra_code",
							0);
					// If the service is already connected when it binds, this fakes an
					// event_wifidial broadcast with code 0. The receiver then takes the same path
					// to stateBeans as a real broadcast.
					receiver.onReceive(getActivity(), intent);
				}
			}
		};
		// BIND_AUTO_CREATE starts CoreService if it is not already running.
		getActivity().bindService(new Intent(getActivity(), CoreService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction("com.vallevex.wifione.sdk.CoreService.BROADCAST");
		// Where the system has the flag (API 33+), it is not exported: only the system and this
		// app's CoreService reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter);
		}

		// Ticks every 1000 ms from no delay on the timer's own thread. Because lastScanTime starts
		// at 0 the first tick scans; after a scan at t=0, ticks at 1 s through 5 s skip (5000 is
		// not greater than 5000), and the tick at about 6 s scans again.
		scanTimer = new Timer();
		scanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				long cur = System.currentTimeMillis();
				// 5s内最多扫描一次
				if (cur - lastScanTime > 5 * 1000) {
					wifiManager.startScan();
					lastScanTime = System.currentTimeMillis();
				}
			}
		}, 0, 1000);
		String s = WifiUtils.getCurrentSsid();
		if (connectedSsid != null && s != null && !connectedSsid.equals(s)) {
			showConnected(s);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// A cancelled Timer cannot be scheduled again, which is why onResume builds a new one each
		// time.
		scanTimer.cancel();
		getActivity().unregisterReceiver(receiver);
		getActivity().unbindService(serviceConnection);
		netStateLayout.clearPanelState();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Only ENABLED and DISABLED change anything; ENABLING, DISABLING and UNKNOWN leave the view as
	 * it is.
	 */
	private void updateWifiState(int newState) {
		if (newState == WifiManager.WIFI_STATE_ENABLED) {
			wifiManager.startScan();
			if (disableLayout != null && refreshView != null) {
				disableLayout.setVisibility(View.GONE);
				refreshView.setVisibility(View.VISIBLE);
			}
		} else if (newState == WifiManager.WIFI_STATE_DISABLED) {
			if (disableLayout != null && refreshView != null) {
				disableLayout.setVisibility(View.VISIBLE);
				refreshView.setVisibility(View.GONE);
			}
		}
	}

	// 刷新wifi列表，并根据是否有热点显示提示
	private void showScanResults(List<ScanResult> results) {
		// The adapter's boolean decides which hint shows. Each lookup is wrapped, so a null
		// getView() after the view is gone leaves the hints untouched; the empty branch does not
		// change l_searching.
		boolean hasWifi = groupAdapter.setScanResults(results);
		if (hasWifi) {
			try {
				getView().findViewById(R.id.l_noaps).setVisibility(
						View.GONE);
			} catch (Exception e) {
			}
			try {
				getView().findViewById(R.id.l_searching)
						.setVisibility(View.GONE);
			} catch (Exception e) {
			}
		} else {
			try {
				getView().findViewById(R.id.l_noaps).setVisibility(
						View.VISIBLE);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Records the SSID, shows it as connected with the checking prompt, and then runs
	 * checkInternetAccess off the main thread. Its int result is boxed into msg.obj of
	 * NFN_MSG_CONNECTED_CHECKED for the handler.
	 */
	private void showConnected(String ssid) {
		connectedSsid = ssid;
		netStateLayout.setProgressState(1);
		netStateLayout.setWifiName(ssid
				+ getActivity().getString(R.string.str_connected));
		netStateLayout.updateOperatorLogo(ssid);
		// 每次连接wifi的时候出现的提示文字
		showStatus(stateChecking, null);
		new Thread() {
			@Override
			public void run() {
				int result = WifiUtils.checkInternetAccess();
				handler.sendMessage(handler.obtainMessage(
						NFN_MSG_CONNECTED_CHECKED, result));
			}
		}.start();
	}

	private ServiceConnection serviceConnection = null;
	/** 界面更新消息 **/
	private static final int NFN_MSG_UPDATEUI = 0x1;
	/** 网络检查结果消息 **/
	private static final int NFN_MSG_CONNECTED_CHECKED = 0;
	/** 开始积分倒计时 **/
	private static final int NFN_MSG_START_COUNTDOWN = 68;
	/** 检查积分是否足够 **/
	private static final int NFN_MSG_CHECK_BEANS = 71;
	/**
	 * 处理消息
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NFN_MSG_UPDATEUI:
				// 刷新wifi列表
				if (wifiManager != null) {
					showScanResults(wifiManager.getScanResults());
				}
				break;
			case NFN_MSG_CONNECTED_CHECKED:
				// 获取当前已连接的SSID
				String currentSsid = WifiUtils.unquoteSsid(wifiManager
						.getConnectionInfo().getSSID());
				// The Integer comes from showConnected's checking thread. For a supported SSID, 0
				// reports and starts the countdown, -1 shows the failure text, and any other value
				// leads to login or the bean check depending on the stored openid. For an
				// unsupported SSID, 40000 shows the login link and anything else hides the panel.
				Integer state = (Integer) msg.obj;
				if (WifiHelper.findEntry(currentSsid) != null) {
					if (state == 0) {
						// The what codes handled below, NFN_MSG_START_COUNTDOWN and
						// NFN_MSG_CHECK_BEANS, are the ones passed to executeReport here together
						// with this handler.
						BeanCountdownManager.getInstance().executeReport(
								handler, NFN_MSG_START_COUNTDOWN,
								"NFN_MSG_CONNECTED_CHECKED");
					} else if (state == -1) {
						// 提示网络连接失败，无法访问外网
						showStatus(stateMessage, getActivity().getString(
								R.string.str_checkfailed));
					} else {
						// 网络检查通过，未登录或者登录失败，登录
						if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
							// 提示需要验证上网
							showStatus(stateNeedAuth, null);
						} else {
							BeanCountdownManager.getInstance().executeReport(
									handler, NFN_MSG_CHECK_BEANS,
									"NFN_MSG_CONNECTED_CHECKED");
						}
					}
				} else {
					// 不是支持的wifi,根据检查结果显示状态
					if (state == 40000) {
						showStatus(stateNeedLogin, null);
					} else {
						showStatus(stateHidden, null);
					}
				}
				break;
			case NFN_MSG_START_COUNTDOWN:
				showStatus(stateBeans, null);
				break;
			case NFN_MSG_CHECK_BEANS:
				// With enough beans the login button is offered; otherwise only the shortage text
				// is shown.
				if (BeanCountdownManager.getInstance().isBeansEnough()) {
					showStatus(stateLogin, null);
				} else {
					showStatus(stateMessage, getActivity().getString(
							R.string.str_notenough));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * One receiver handles the four system Wi-Fi actions plus the service's broadcast, and it is
	 * also called directly from onServiceConnected.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				showScanResults(wifiManager.getScanResults());
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				updateWifiState(wifiState);
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				String s = wifiManager.getConnectionInfo().getSSID();
				// getSSID may return an empty value, so unquoting happens only for a non-empty
				// string.
				if (!TextUtils.isEmpty(s)) {
					s = WifiUtils.unquoteSsid(s);
				}
				// The panel reacts only to state transitions, which filters out the repeated
				// broadcasts carrying an unchanged state.
				if (lastState != networkInfo.getState()) {
					lastState = networkInfo.getState();
					Logger.debug("Kestrel", "state: " + networkInfo.getState() + " ssid: " + s);
					// An SSID that fails isValidSsid changes nothing on the panel, although
					// lastState is still updated.
					if (WifiUtils.isValidSsid(s)) {
						if (networkInfo.getState()
								.equals(NetworkInfo.State.DISCONNECTED)) {
							netStateLayout
									.setProgressState(1);
							showStatus(stateHidden, null);
						} else if (networkInfo.getState().equals(
								NetworkInfo.State.CONNECTED)) {
							showConnected(s);
						} else if (networkInfo.getState().equals(
								NetworkInfo.State.CONNECTING)) {
							netStateLayout
									.setProgressState(0);
							netStateLayout.setConnectingText(s
									+ getActivity().getString(
											R.string.str_connecting));
						} else if (networkInfo.getState().equals(
								NetworkInfo.State.DISCONNECTING)) {
							netStateLayout
									.setProgressState(1);
							netStateLayout
									.setWifiName(s
											+ getActivity()
													.getString(
															R.string.str_disconnecting));
						}
					}
				}
			} else if (action.equals("com.vallevex.wifione.sdk.CoreService.BROADCAST")) {
				String event = intent.getStringExtra("extra_event");
				// extra_code defaults to 0 when it is absent, so a broadcast without a code takes
				// the success branch.
				int code = intent.getIntExtra("extra_code", 0);
				String msg = null;
				// 正在处理，提示当前连接的状态
				if (code == -1) {
					if (!event.equals("event_disconnected")) {
						showStatus(
								stateMessage,
								getString(event.equals("event_wificonn") ? R.string.net_cons_wifi
										: R.string.net_cons_dial));
					} else {
						showStatus(stateDisconnecting, null);
					}
				} else if (code == 0) {
					// Code 0 starts the bean countdown after a dial and offers login after a
					// disconnect; other events with code 0 change nothing.
					if (event.equals("event_wifidial")) {
						showStatus(stateBeans, null);
					} else if (event.equals("event_disconnected")) {
						showStatus(stateLogin, null);
					}
				} else if (code == 1) {
					showStatus(stateNeedAuth, null);
				} else if (code == 4) {
					msg = getString(R.string.net_cons_unspportedwifi,
							intent.getStringExtra("extra_msg"));
					Toast.makeText(getActivity(), msg, 1000)
							.show();
				} else {
					// This is reached by codes other than -1, 0, 1 and 4. Codes 2, 3 and 255 get
					// specific text and any other code leaves msg null. The retry prompt appears
					// only when the current SSID is a known entry.
					if (code == 3) {
						msg = getString(R.string.net_cons_erraccount);
					} else if (code == 2) {
						msg = getString(R.string.net_cons_errinnet);
					} else if (code == 255) {
						msg = intent.getStringExtra("extra_msg");
						if (TextUtils.isEmpty(msg))
							msg = event.equals("event_wificonn") ? getString(R.string.net_cons_wififail)
									: getString(R.string.net_cons_locked);
					}
					if (WifiHelper.findEntry(WifiUtils.getCurrentSsid()) != null) {
						showStatus(stateRetry, msg);
					}
				}
			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
				// calculateSignalLevel with 101 levels maps the RSSI onto 0 to 100, so the
				// strongest signal reports 100. The value is passed on only when a countdown
				// listener is set.
				int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
				if (BeanCountdownManager.getInstance().getListener() != null)
					BeanCountdownManager.getInstance().getListener()
							.onBeanChanged(WifiManager.calculateSignalLevel(rssi, 101));
			}
		}
	};

	/**
	 * 连接wifi
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The adapter stores the row's ViewHolder as the view tag. A row with stored account info
		// dials through the service, an open network (security type 0) connects directly, and
		// anything else opens the password dialog.
		WifiUtils.ApScanEntry entry = ((ViewHolder) v.getTag()).entry;
		if (entry.ssidInfo != null) {
			// 已经保存的账号，直接连接
			coreBinder.dial(entry.scanResult.SSID, null);
			scrollView.fullScroll(ScrollView.FOCUS_UP);
		} else if (WifiHelper.getSecurityType(entry.scanResult) == 0) {
			// 无密码的wifi
			WifiHelper.connect(wifiManager, entry.scanResult.SSID, true);
			scrollView.fullScroll(ScrollView.FOCUS_UP);
		} else {
			// 密码wifi
			new DialogFragmentPwd(wifiManager, entry, new DialogFragmentPwd.ConnectListener() {
				@Override
				public void onConnected() {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			}).show(getFragmentManager(), "dialog");
		}
		return false;
	}

	/**
	 * These values are case labels in showStatus; being final ints with constant initializers
	 * makes them constant expressions, which a switch requires.
	 */
	private final int stateHidden = -1;
	// 请登录
	private final int stateNeedLogin = 0;
	// 需要验证上网
	private final int stateNeedAuth = 1;
	// 登录并连接，在满足上网的条件下触发
	private final int stateLogin = 2;
	// 下方显示一段文字提示
	private final int stateMessage = 3;
	// 重试
	private final int stateRetry = 4;
	// 开始积分倒计时
	private final int stateBeans = 5;
	// 断开中
	private final int stateDisconnecting = 6;
	// 检查网络
	private final int stateChecking = 7;

	/**
	 * Maps a state code to one panel layout; message is used only by stateMessage and stateRetry.
	 */
	private void showStatus(int status, String message) {
		switch (status) {
		case stateHidden:
			netStateLayout.showNormal(false, null, false, null);
			break;
		case stateNeedLogin:
			netStateLayout.showNormal(true, getString(R.string.str_needlogin),
					true, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("http://www.baidu.com"));
							startActivity(i);
						}
					});
			break;
		case stateNeedAuth:
			netStateLayout.showPrompt(getString(R.string.net_cons_needlogin),
					getString(android.R.string.ok), true, null, false,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((RadioGroup) getActivity().findViewById(R.id.rg_tab))
									.check(R.id.tab_exchange);
						}
					}, null);
			break;
		case stateLogin:
			netStateLayout.showNormal(true, getString(R.string.str_login),
					true, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The SSID is read again at click time, and the dial happens only for
							// a supported network.
							String currentSsid = WifiUtils
									.unquoteSsid(wifiManager.getConnectionInfo()
											.getSSID());
							if (WifiHelper.findEntry(currentSsid) != null) {
								coreBinder.dial(currentSsid, null);
							}
						}
					});
			break;
		case stateMessage:
			netStateLayout.showPrompt(message, null, false, null, false, null,
					null);
			break;
		case stateRetry:
			netStateLayout.showPrompt(message,
					getString(R.string.str_tryagain), true,
					getString(R.string.str_cancel), true,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String currentSsid = WifiUtils
									.unquoteSsid(wifiManager.getConnectionInfo()
											.getSSID());
							if (WifiHelper.findEntry(currentSsid) != null) {
								coreBinder.dial(currentSsid, null);
							}
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancel falls back to the plain login button.
							showStatus(stateLogin, null);
						}
					});
			break;
		case stateBeans:
			// The countdown restarts each time this state is shown, before the disconnect button
			// and the per-tick callback are attached.
			BeanCountdownManager.getInstance().startCountdown();
			netStateLayout.showOperators(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) getActivity())
							.getCoreService().disconnect(true);
				}
			}, new BeanCountdownManager.CountdownCallback() {

				// Runs only while a listener is registered. It clamps the displayed points to the
				// score, stamps a start time if none is set, pushes the remaining time, and steps
				// the status counter. For example, status 59 becomes 60, and on the following call
				// 60 resets to 1 and reloads the available beans. The remaining time is then
				// refreshed before the connection checks run.
				@Override
				public void onFinished() {
					if (BeanCountdownManager.getInstance().getListener() != null) {
						// When the panel shows more points than the stored score, the beans are
						// set to the score and a new countdown round begins with status 0.
						if (netStateLayout.getPointLeft() > WifiUtils
								.getScore()) {
							// 如果显示的时间过长，超过现有积分，则将积分置为现有积分，并开始下一轮计时
							BeanCountdownManager.getInstance().setBeans(
									WifiUtils.getScore());
							BeanCountdownManager.getInstance().getListener()
									.onCountChanged(
											BeanCountdownManager.getInstance()
													.getBeans());
							BeanCountdownManager.getInstance()
									.startCountdown();
							BeanCountdownManager.getInstance().setStatus(0);
						}
						if (BeanCountdownManager.getInstance().getStartTime() <= 0) {
							BeanCountdownManager.getInstance().setStartTime(
									System.currentTimeMillis());
						}
						BeanCountdownManager.getInstance().getListener()
								.onTimeChanged(
										BeanCountdownManager.getInstance()
												.getRemainingTimeMs());
						 int countdownStatus = BeanCountdownManager.getInstance()
						 .getStatus();
						 if (countdownStatus == 60) {
						 // 重新获取积分
						 BeanCountdownManager.getInstance().setStatus(1);
						 BeanCountdownManager.getInstance().setBeans(
						 BeanCountdownManager.getInstance()
						 .getAvailableBeans());
						 BeanCountdownManager.getInstance().getListener()
						 .onCountChanged(
						 BeanCountdownManager
						 .getInstance()
						 .getBeans());
						 } else {
						 BeanCountdownManager.getInstance().setStatus(
						 countdownStatus + 1);
						 }
						 BeanCountdownManager.getInstance()
						 .refreshRemainingTime();
						// These checks run only while connected. Near expiry the current
						// supported SSID is dialed again; otherwise, when
						// beans run short, disconnect(true) is called on the activity's
						// service.
						if (coreBinder.isConnected()
								&& BeanCountdownManager.getInstance()
										.isAlmostExpired()) {
							String currentSsid = WifiUtils
									.unquoteSsid(wifiManager.getConnectionInfo()
											.getSSID());
							if (WifiHelper.findEntry(currentSsid) != null) {
								coreBinder.dial(currentSsid, null);
							}
						} else if (coreBinder.isConnected()
								&& !BeanCountdownManager.getInstance()
										.isBeansEnough()) {
							Logger.debug("Kestrel", "beans is not enough");
							((MainActivity) getActivity())
									.getCoreService().disconnect(true);
						}
					}
				}
			});
			break;
		case stateDisconnecting:
			// The countdown is reset before the disconnecting prompt appears, so no bean callback
			// fires during the disconnect.
			BeanCountdownManager.getInstance().resetCountdown();
			netStateLayout.showPrompt(
					getString(R.string.net_cons_disconnecting), null, false,
					null, false, null, null);
			break;
		case stateChecking:
			netStateLayout.showPrompt(getString(R.string.str_netchecking), null, false,
					null, false, null, null);
			break;

		default:
			break;
		}
	}

	final class PullRefreshTask extends
			AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			return refresh();
		}

		@Override
		protected void onPostExecute(String[] result) {
			refreshView.onRefreshComplete();
			super.onPostExecute(result);
		}

		private String[] refresh() {
			// The message is queued from the background thread, and the handler performs the list
			// refresh on the main thread. The 2 s sleep only keeps the spinner visible, and the
			// null result is never used.
			handler.sendEmptyMessage(NFN_MSG_UPDATEUI);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			return null;
		}
	}

	/**
	 * Caches a row's views in its tag; onChildClick reads entry from here to decide how to
	 * connect.
	 */
	public static final class ViewHolder {
		public ImageView levelIcon;
		public ImageView lockIcon;
		public ImageView icon;
		public TextView nameText;
		public TextView operatorText;
		public TextView subtitleText;
		public TextView percentText;
		public WifiUtils.ApScanEntry entry;
	}

	@Override
	public void onDestroy() {
		Logger.debug("Kestrel", "onDestroy");
		super.onDestroy();
		// The field is cleared only after the view and the receiver registration have already
		// ended in onPause.
		receiver = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// 倒计时开关是否打开
		if (coreBinder != null && coreBinder.isConnected()) {
			// 存储
			outState.putLong("countdownBeginTime",
					BeanCountdownManager.getInstance().getStartTime());
		}
		super.onSaveInstanceState(outState);
	}


	/**
	 * Sorts scan entries strongest first. With left at -40 dBm and right at -70 dBm, compare
	 * returns -30, so left goes first. A non-ApScanEntry argument throws ClassCastException.
	 */
	public static final class ScanResultComparator implements Comparator {

		/**
		 * A shared instance, so callers need not allocate a comparator for each sort.
		 */
		public static ScanResultComparator INSTANCE = new ScanResultComparator();

		public ScanResultComparator() {
		}

		@Override
		public int compare(Object left, Object right) {
			WifiUtils.ApScanEntry leftEntry = (WifiUtils.ApScanEntry) left;
			WifiUtils.ApScanEntry rightEntry = (WifiUtils.ApScanEntry) right;
			return rightEntry.scanResult.level - leftEntry.scanResult.level;
		}
	}
}
