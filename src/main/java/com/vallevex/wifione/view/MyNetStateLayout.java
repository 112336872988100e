/*
 * Shows a network status strip with either a progress area or the current WiFi name and operator
 * logo, plus a bottom panel that can be swapped. Callers choose the panel through showNormal,
 * showPrompt or showOperators. Each of these stores button settings in fields, and then showPanel
 * empties the panel, calls clearPanelState and inflates the matching layout. The operators panel
 * registers a listener with the shared BeanCountdownManager, starts a one-second Timer that
 * forwards ticks to refreshCallback on the UI thread, and starts the heartbeat. clearPanelState
 * undoes the listener and timer before any later panel is built, and the context must be an
 * Activity for the timer's runOnUiThread cast.
 */
package com.vallevex.wifione.view;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallevex.wifione.R;
import com.vallevex.wifione.sdk.WifiHelper;
import com.vallevex.wifione.utils.BeanCountdownManager;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MyNetStateLayout extends LinearLayout {
	Context		context;
	/**
	 * Button and prompt settings are staged here by setLeftButton, setRightButton and showPrompt;
	 * showPanel reads them when it builds the next panel, so they must be set before it runs.
	 */
	private boolean leftButtonVisible = false;
	private String leftButtonText = null;
	private OnClickListener leftButtonListener = null;
	private boolean rightButtonVisible = false;
	private String rightButtonText = null;
	private OnClickListener rightButtonListener = null;
	private String promptText = null;

	/**
	 * Non-null only while an operators panel is up; clearPanelState cancels it and clears it.
	 */
	private Timer refreshTimer = null;
	private LinearLayout progressView, statusView, panelView;
	private TextView wifiNameView, connectingView;
	private Timer pendingTimer = null;
	private ImageView logoView;
	
	/**
	 * The listener this view registered with the shared BeanCountdownManager, kept so
	 * clearPanelState can unregister it only if it is still the current one.
	 */
	private BeanCountdownManager.BeanListener beanListener;
	/**
	 * Called once per second by refreshTimer while the operators panel shows; showOperators sets
	 * it after the panel is built.
	 */
	BeanCountdownManager.CountdownCallback refreshCallback;
	private int pointCount = 0;
	/**
	 * Points label of the most recent operators panel, read back by getPointLeft; clearPanelState
	 * does not reset it.
	 */
	TextView pointLeftView = null;
	
	public MyNetStateLayout(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public MyNetStateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public MyNetStateLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}
	
	// 初始化界面
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with this view as root attaches the layout directly to this LinearLayout, so
		// the lookups below search inside it.
		View v = inflater.inflate(R.layout.main_net_status, this);

		progressView = (LinearLayout) v.findViewById(R.id.net_status_progress);
		statusView = (LinearLayout) v.findViewById(R.id.net_status_show);

		panelView = (LinearLayout) v.findViewById(R.id.net_status_panel);

		wifiNameView = (TextView) v.findViewById(R.id.status_wifi_name);
		connectingView = (TextView) v.findViewById(R.id.mns_wifi_connecting);
		logoView = (ImageView) v.findViewById(R.id.status_wifi_logo);
	}
	
	// 根据SSID更新ISP Logo显示
	public final void updateOperatorLogo(String ssid) {
		// A null entry falls back to the default image; a known entry whose name matches none of
		// the three operator strings leaves the current logo unchanged.
		WifiHelper.SsidInfo ssidInfo = WifiHelper.findEntry(ssid);
	
		if (ssidInfo != null) {
			// 设置运营商Logo
			if (ssidInfo.getName().equalsIgnoreCase(context.getString(R.string.str_chinanet)))
				logoView.setImageResource(R.drawable.ic_chinanet);
			else if (ssidInfo.getName().equalsIgnoreCase(context.getString(R.string.str_cmcc)))
				logoView.setImageResource(R.drawable.ic_cmcc);
			else if (ssidInfo.getName().equalsIgnoreCase(context.getString(R.string.str_chinaunicom)))
				logoView.setImageResource(R.drawable.ic_chinaunicom);
		} else {
			// 设置默认图示
			logoView.setImageResource(R.drawable.default_img);
		}
	}
	
	// 显示当前的WiFi信号名称
	public final void setWifiName(String name) {
		wifiNameView.setText(name);
	}
	// 显示连接状态标志
	public final void setConnectingText(String text) {
		connectingView.setText(text);
	}
	
	// 显示进度条/显示当前扫描到的wifi
	public final void setProgressState(int state) {
		// Any state other than 0 or 1 leaves both views as they are.
		switch (state) {
		case 0: // 显示进度条
			progressView.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.GONE);
			break;

		case 1: // 显示当前的wifi
			progressView.setVisibility(View.GONE);
			statusView.setVisibility(View.VISIBLE);
			break;
		}
	}

	// 弹出一个不同状况的面板
	private void showPanel(int status) {
		// Emptying first keeps at most one inflated panel inside panelView.
		panelView.removeAllViews();

		// Stops the previous operators timer and listener before a new panel may start its own, so
		// switching panels never leaves two timers ticking.
		clearPanelState();

		switch (status) {
		case STATUS_NORMAL: { // 普通按钮,包括正常状态的面板
			// 更新几个按钮的状态
			View normal = LayoutInflater.from(context).inflate(
					R.layout.main_net_status_normal, null);
			TextView left = (TextView) normal
					.findViewById(R.id.net_status_btn_left);
			TextView right = (TextView) normal
					.findViewById(R.id.net_status_btn_right);

			left.setVisibility(leftButtonVisible ? View.VISIBLE : View.GONE);
			right.setVisibility(rightButtonVisible ? View.VISIBLE : View.GONE);

			// A null or empty text becomes an empty string, so the button always gets a defined
			// label even when hidden.
			left.setText(TextUtils.isEmpty(leftButtonText) ? ""
					: leftButtonText);
			right.setText(TextUtils.isEmpty(rightButtonText) ? ""
					: rightButtonText);

			left.setOnClickListener(leftButtonListener);
			right.setOnClickListener(rightButtonListener);

			panelView.addView(normal);
			
			panelView.setVisibility(View.VISIBLE);
		}
			break;

		case STATUS_PROMPT: { // 提示类面板,包括提示和按钮
			// 更新提示信息
			View prompt = LayoutInflater.from(context).inflate(
					R.layout.main_net_status_prompt, null);
			TextView prompt_t = (TextView) prompt
					.findViewById(R.id.net_status_prompt);
			TextView left = (TextView) prompt
					.findViewById(R.id.net_status_btn_left);
			TextView right = (TextView) prompt
					.findViewById(R.id.net_status_btn_right);

			prompt_t.setText(TextUtils.isEmpty(promptText) ? "" : promptText);

			// When neither button is requested, both are hidden and only the prompt text remains.
			if (leftButtonVisible || rightButtonVisible) {
				left.setVisibility(leftButtonVisible ? View.VISIBLE : View.GONE);
				right.setVisibility(rightButtonVisible ? View.VISIBLE
						: View.GONE);
			} else {
				left.setVisibility(View.GONE);
				right.setVisibility(View.GONE);
			}
			left.setText(TextUtils.isEmpty(leftButtonText) ? ""
					: leftButtonText);
			right.setText(TextUtils.isEmpty(rightButtonText) ? ""
					: rightButtonText);

			left.setOnClickListener(leftButtonListener);
			right.setOnClickListener(rightButtonListener);

			panelView.addView(prompt);
			
			panelView.setVisibility(View.VISIBLE);			
		}
			break;

		case STATUS_OPERATORS: {
			// 更新流量和时间信息
			View operators = LayoutInflater.from(context).inflate(
					R.layout.main_net_status_operators, null);
			TextView left = (TextView) operators
					.findViewById(R.id.net_status_btn_left);
			TextView right = (TextView) operators
					.findViewById(R.id.net_status_btn_right);

			// This panel ignores the staged button texts: the left button uses leftButtonListener
			// under the disconnect label, and the right button toggles the detail rows.
			left.setText(context.getString(R.string.net_cons_btndisconnect));
			right.setText(context.getString(R.string.str_detail));

			// The tag holds the expanded flag; it starts as false (collapsed), so the first tap
			// expands.
			right.setTag(false);

			left.setOnClickListener(leftButtonListener);

			right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isExpand = (Boolean) v.getTag();

					// Collapsing hides rows 1, 2 and 4 but keeps row 5; expanding shows all four
					// rows and swaps the label.
					if (isExpand) {
						((TextView) v).setText(context
								.getString(R.string.str_detail));
						v.setTag(false);
						operators.findViewById(R.id.relativeLayout1)
								.setVisibility(View.GONE);
						operators.findViewById(R.id.relativeLayout2)
								.setVisibility(View.GONE);
						operators.findViewById(R.id.relativeLayout4)
								.setVisibility(View.GONE);
						operators.findViewById(R.id.relativeLayout5)
								.setVisibility(View.VISIBLE);
					} else {
						((TextView) v).setText(context
								.getString(R.string.str_curtail));
						v.setTag(true);
						operators.findViewById(R.id.relativeLayout1)
								.setVisibility(View.VISIBLE);
						operators.findViewById(R.id.relativeLayout2)
								.setVisibility(View.VISIBLE);
						operators.findViewById(R.id.relativeLayout4)
								.setVisibility(View.VISIBLE);
						operators.findViewById(R.id.relativeLayout5)
								.setVisibility(View.VISIBLE);
					}
				}
			});

			TextView tv_ap = (TextView) operators.findViewById(R.id.tv_apname);
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			tv_ap.setText(WifiUtils.unquoteSsid(info.getSSID()));

			pointLeftView = (TextView) operators.findViewById(R.id.tv_pointleft);
			// Seeds the points label with the current bean count; onCountChanged later overwrites
			// it with the countdown value.
			pointLeftView.setText(""+BeanCountdownManager.getInstance().getBeans());
			TextView tv_signal = (TextView) operators
					.findViewById(R.id.tv_signal);
			// calculateSignalLevel with 101 levels maps the RSSI onto 0..100, so the number reads
			// as a percentage; for example, level 73 shows "73%".
			tv_signal
					.setText(Integer.toString(WifiManager.calculateSignalLevel(
							((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
									.getConnectionInfo().getRssi(), 101))
							+ "%");

			// The callbacks reach their views through the captured operators layout, so they only
			// touch this panel instance.
			beanListener = new BeanCountdownManager.BeanListener() {
				@Override
				public void onTimeChanged(long milliseconds) {
					((TextView) operators.findViewById(R.id.tv_conntime))
					.setText(WifiHelper.formatDuration(milliseconds));
				}

				@Override
				public void onBeanChanged(int beans) {
					((TextView) operators.findViewById(R.id.tv_signal)).setText(Integer
							.toString(beans));
				}

				@Override
				public void onCountChanged(int countdown) {
					pointLeftView.setText(""+countdown);
				}
			};
			// This replaces whatever listener the shared manager held; clearPanelState later
			// compares against beanListener before clearing it.
			BeanCountdownManager.getInstance().setListener(beanListener);

			// Create the timer.
			refreshTimer = new Timer();
			// Refresh every second on the UI thread
			refreshTimer.schedule(new TimerTask() {
				final Runnable refresh = new Runnable() {
					public void run() {
						try {
							// Exceptions from the callback are logged, so a failing tick does not
							// propagate out of the runnable.
							if (refreshCallback != null) {
								refreshCallback.onFinished();
							}
						} catch (Exception e) {
							Log.w("CAT", "Exception on refresh timer : ", e);
						}
					}
				};

				@Override
				public void run() {
					((Activity) context).runOnUiThread(refresh);
				}
			}, 0, 1000);
			// The heartbeat starts only after the listener and timer are in place.
			BeanCountdownManager.getInstance().startHeartbeat();

			panelView.addView(operators);
			
			panelView.setVisibility(View.VISIBLE);
		}
			break;
		default:
			// others : panel hides.
			panelView.setVisibility(View.GONE);
			break;
		}
	}
	
	// 离开某个状态时清空状态变量
	public final void clearPanelState() {
		// 停止之前的计时器
		if (beanListener != null) {
			// The manager's listener is cleared only while it is still this view's, so a listener
			// set elsewhere in the meantime survives.
			if (BeanCountdownManager.getInstance().getListener() == beanListener)
				BeanCountdownManager.getInstance().setListener(null);
			beanListener = null;
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (refreshCallback != null) {
			// Because this nulls the callback, showOperators must assign its callback after
			// showPanel.
			refreshCallback = null;
		}
	}
	
	// 获取界面显示的点数
	public final int getPointLeft() {
		// Returns 0 until an operators panel has been shown, or when the label is empty; otherwise
		// the label text is parsed, so "12" gives 12.
		if (pointLeftView != null) {
			String text = pointLeftView.getText().toString();
			if (!TextUtils.isEmpty(text)) {
				return Integer.parseInt(text);
			}
		}
		return 0;
	}
	
	private void setLeftButton(boolean visible, final String text,
			final OnClickListener l) {
		leftButtonVisible = visible;
		leftButtonText = text;
		leftButtonListener = l;
	}

	private void setRightButton(boolean visible, final String text,
			final OnClickListener l) {
		rightButtonVisible = visible;
		rightButtonText = text;
		rightButtonListener = l;
	}

	// 显示普通面板
	public final void showNormal(boolean showLogin, String loginText,
			boolean spinerVisible, OnClickListener loginListener) {
		// Left-button visibility follows spinerVisible, while showLogin only decides between the
		// normal panel and hiding it through status -1.
		setLeftButton(spinerVisible, loginText, loginListener);
		setRightButton(false, null, null);
		showPanel(showLogin ? STATUS_NORMAL : -1);
	}

	// 显示提示面板
	public final void showPrompt(String promptTip, String left,
			boolean isShowLeft, String right, boolean isShowRight,
			OnClickListener leftListener, OnClickListener rightListener) {
		promptText = promptTip;

		setLeftButton(isShowLeft, left, leftListener);
		setRightButton(isShowRight, right, rightListener);

		showPanel(STATUS_PROMPT);
	}

	// 显示统计信息面板
	public final void showOperators(OnClickListener l,
			BeanCountdownManager.CountdownCallback callback) {
		// Only the listener is stored, because STATUS_OPERATORS sets its own button texts.
		leftButtonListener = l;

		// Order matters here: showPanel clears refreshCallback through clearPanelState, so the
		// callback is assigned afterwards and also handed to the shared manager.
		showPanel(STATUS_OPERATORS);

		this.refreshCallback = callback;
		BeanCountdownManager.getInstance().setCallback(refreshCallback);
	}

	/**
	 * Status codes understood by showPanel; any other value hides the panel.
	 */
	final static int STATUS_NORMAL = 0;
	final static int STATUS_PROMPT = 1;
	final static int STATUS_OPERATORS = 2;
}
