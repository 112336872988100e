/*
 * Single-row status bar driven by numbered connection states. setState first drops any listener,
 * timer and callback held by the shared BeanCountdownManager. It then sets the view's visibility,
 * a title made of the current SSID plus a status string, the subtitle, the progress spinner, and
 * the authState that getAuthState returns. In the saved-connection state it may register a time
 * listener, notifies stateCallback, and for auth APs starts a one-second UI-thread timer plus the
 * heartbeat. That state therefore needs setStateCallback called first and an Activity as the
 * context.
 */
package com.vallevex.wifione.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallevex.wifione.R;
import com.vallevex.wifione.sdk.WifiHelper;
import com.vallevex.wifione.utils.BeanCountdownManager;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.ProgressController;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MyNetStateLayoutV1 extends LinearLayout {
	Context		context;

	private Timer refreshTimer = null;
	private RelativeLayout contentLayout;
	private FrameLayout progressContainer;
	private TextView titleView;
	TextView subtitleView;
	private ProgressBar progressBar;
	private ProgressController progressController;
	private ImageView logoView, moreView;
	
	/**
	 * Stays -1 until a state sets it: state 4 gives 0, 6 gives 1, 5 gives 2 and 12 gives 3, while
	 * other states keep the previous value.
	 */
	private int authState = -1;
	StateCallback stateCallback;
	
	public MyNetStateLayoutV1(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public MyNetStateLayoutV1(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public MyNetStateLayoutV1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}
	
	// 初始化界面
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.main_net_status_v1d1, this);

		contentLayout = (RelativeLayout) v.findViewById(R.id.l_content);
		progressContainer = (FrameLayout) v.findViewById(R.id.fl_progressbar);
		logoView = (ImageView) v.findViewById(R.id.iv_logo);
		moreView = (ImageView) v.findViewById(R.id.iv_more);
		titleView = (TextView) v.findViewById(R.id.tv_title);
		subtitleView = (TextView) v.findViewById(R.id.tv_subtitle);
		
		progressBar = (ProgressBar) v.findViewById(R.id.pb_progressbar);
		// setProgressVisible starts this controller or asks it to stop, alongside the bar's
		// visibility.
		progressController = new ProgressController(progressBar);
	}
	
	public final void setState(int newState) {
		Logger.debug("Kelvo", "state: " + newState);
		// Runs on every call, so a listener or timer left by state 6 never outlives it, even when
		// the new state is the same one or unknown.
		clearListeners();
		
		// Read once per call; String.valueOf turns a null SSID into the text "null" in the titles.
		String ssid = WifiUtils.getCurrentSsid();
		switch (newState) {
		// State -1 hides the whole view. States 2, 6, 7, 8 and 10 do not touch the view's own
		// visibility, so they show only if an earlier state made it visible.
		case -1: { // Idle
			setProgressVisible(View.INVISIBLE);
			moreView.setVisibility(View.GONE);
			setVisibility(View.GONE);
		}
			break;
		case 0: { // Wifi connected
			setVisibility(View.VISIBLE);
			setProgressVisible(View.INVISIBLE);
			moreView.setVisibility(View.VISIBLE);
			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_connected)).toString());
			subtitleView.setText("");
			subtitleView.setVisibility(View.INVISIBLE);
		}
			break;
		case 1: { // wifi connecting
			setVisibility(View.VISIBLE);
			setProgressVisible(View.VISIBLE);
			moreView.setVisibility(View.GONE);
			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_connecting)).toString());
			subtitleView.setText("");
			subtitleView.setVisibility(View.INVISIBLE);
		}
			break;
		// Disconnect changes only the texts; the spinner and the more button keep whatever the
		// previous state set.
		case 2: { // Disconnect
			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_disconnecting)).toString());
			subtitleView.setText("");
			subtitleView.setVisibility(View.INVISIBLE);
		}
			break;
		case 3: { // Network connected, checking
			setVisibility(View.VISIBLE);
			setProgressVisible(View.VISIBLE);
			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_connected)).toString());
			subtitleView.setText(context.getString(R.string.str_netchecking));
			subtitleView.setVisibility(View.VISIBLE);
		}
			break;
		case 4: { // Need auth
			setVisibility(View.VISIBLE);
			setProgressVisible(View.INVISIBLE);
			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_connected)).toString());
			subtitleView.setText(context.getString(R.string.str_needauth));
			subtitleView.setVisibility(View.VISIBLE);
			authState = 0;
		}
			break;
		case 5: { // Need login
			setVisibility(View.VISIBLE);
			setProgressVisible(View.INVISIBLE);

			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_connected)).toString());
			subtitleView.setText(context.getString(R.string.str_needlogin));
			subtitleView.setVisibility(View.VISIBLE);
			authState = 2;
		}
		break;
		case 6: { // Connection saved
			setProgressVisible(View.INVISIBLE);
			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_saveconnect)).toString());
			subtitleView.setText("");
			subtitleView.setVisibility(View.INVISIBLE);
			authState = 1;

			// The listener is added only for an auth AP; it shows the elapsed connection time when
			// the SSID entry's feature is 1, and a free-time string otherwise.
			if (WifiUtils.isAuthAp() && BeanCountdownManager.getInstance().getListener() == null) {
				BeanCountdownManager.getInstance().setListener(new BeanCountdownManager.BeanListener() {
					@Override
					public void onTimeChanged(long milliseconds) {
						subtitleView.setVisibility(View.VISIBLE);
						String currentSsid = WifiUtils.getCurrentSsid();
						WifiHelper.SsidInfo ssidInfo = WifiHelper
								.findEntry(currentSsid);
						if (ssidInfo.getFeature() == 1) {
							subtitleView.setText(new StringBuilder(context.getString(R.string.net_conntime)).append(
									WifiHelper.formatDuration(milliseconds)).toString());
						} else {
							subtitleView.setText(context.getString(R.string.net_conntime_free));
						}
					}
	
					@Override
					public void onBeanChanged(int beans) {
					}
	
					@Override
					public void onCountChanged(int countdown) {
					}
				});
			}
			// Called on every entry to state 6, even for a non-auth AP, so stateCallback must
			// already be set.
			stateCallback.onStateChanged();
			
			// Ticks start at once and repeat every second on a background thread, and each one is
			// posted to the UI thread. It invokes whatever callback the manager holds at that
			// moment.
			if (WifiUtils.isAuthAp()) { // Begin count down
				// Create the timer.
				refreshTimer = new Timer();
				// Refresh every second on the UI thread
				refreshTimer.schedule(new TimerTask() {
					final Runnable refresh = new Runnable() {
						public void run() {
							try {
								if (BeanCountdownManager.getInstance().getCallback() != null) {
									BeanCountdownManager.getInstance().getCallback().onFinished();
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
				BeanCountdownManager.getInstance().startHeartbeat();
			}
		}
			break;
		case 7: { // authing
			setProgressVisible(View.VISIBLE);
			
			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_authing)).toString());
			subtitleView.setText("");
			subtitleView.setVisibility(View.INVISIBLE);
		}
			break;
		case 8: { // auth failed
			setProgressVisible(View.INVISIBLE);
			
			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_authingfail)).toString());
			subtitleView.setText("");
			subtitleView.setVisibility(View.INVISIBLE);
		}
			break;
		case 10: { // logging off
			setProgressVisible(View.VISIBLE);

			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_logoffing)).toString());
			subtitleView.setText("");
			subtitleView.setVisibility(View.INVISIBLE);

			// Logging off also resets the shared countdown, in addition to the cleanup done at the
			// start.
			BeanCountdownManager.getInstance().resetCountdown();
		}
			break;
		case 11: { // Network check failed
			setVisibility(View.VISIBLE);
			// GONE still stops the controller, since only VISIBLE starts it.
			setProgressVisible(View.GONE);
			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_connected)).toString());
			subtitleView.setText(context.getString(R.string.str_netcheckfail));
			subtitleView.setVisibility(View.VISIBLE);
		}
			break;
		case 12: { // Need login
			setVisibility(View.VISIBLE);
			setProgressVisible(View.INVISIBLE);

			titleView.setText(new StringBuilder(String.valueOf(ssid)).append(
					context.getString(R.string.str_connected)).toString());
			subtitleView.setText(context.getString(R.string.str_needloginop));
			subtitleView.setVisibility(View.VISIBLE);
			authState = 3;
		}
		break;
		// Unknown states, such as 9, change nothing beyond the cleanup done at the start.
		default:
			break;
		}
	}
	
	private void setProgressVisible(int visible) {
		progressBar.setVisibility(visible);
		// INVISIBLE and GONE both ask the controller to stop; only VISIBLE starts it.
		if (visible == VISIBLE) {
			progressController.start();
		} else {
			progressController.requestStop();
		}
	}
	
	// 离开某个状态时清空状态变量
	public final void clearListeners() {
		// Clears whichever listener and callback the shared manager holds, including ones set by
		// other views.
		if (BeanCountdownManager.getInstance().getListener() != null) {
			BeanCountdownManager.getInstance().setListener(null);
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (BeanCountdownManager.getInstance().getCallback() != null) {
			BeanCountdownManager.getInstance().setCallback(null);
		}
	}
	
	public final int getAuthState() {
		return authState;
	}
	
	public final void setMoreClickListener(OnClickListener clickListener) {
		moreView.setOnClickListener(clickListener);
	}
	
	public final void setStateCallback(StateCallback callback) {
		stateCallback = callback;
	}
	
	/**
	 * Notified from setState each time the saved-connection state 6 is entered.
	 */
	public interface StateCallback {
		void onStateChanged();
	}
}
