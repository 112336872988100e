/*
 * Checks the MyNetStateLayoutV1 strip on MainActivity for each network state and login case. setUp
 * resets the static flags and the countdown singleton that outlive a test, and launch joins a
 * network and may log in. network() sends a Wi-Fi state broadcast and runs the main looper, so the
 * strip updates before the next assertion. text() reads a field only while it is visible, so a
 * hidden field reads as empty. The last test drives MyNetStateLayout's operator panel directly
 * through the countdown listener.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.vallevex.wifione.utils.BeanCountdownManager;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.MyNetStateLayout;
import com.vallevex.wifione.view.MyNetStateLayoutV1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.server.StandInServer;

/** The status strip above the Wi-Fi list. */
@RunWith(RobolectricTestRunner.class)
public class StatusStripTest {
	private StandInServer server;
	private ActivityController<MainActivity> main;
	private MyNetStateLayoutV1 strip;

	@Before
	public void setUp() {
		DialogFragmentShare.sharing = false;
		DialogFragmentShare.sharedSsid = "unknown";
		DialogFragmentPrompt.isShowing = false;
		// as in a fresh process: no countdown left, no report under way
		BeanCountdownManager.getInstance().resetCountdown();
		// Cleared so a flag left set by an earlier test cannot carry into this one.
		BeanCountdownManager.getInstance().balanceRequestRunning = false;
		server = AppHost.device();
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		AppHost.endSession(server);
	}

	/** The main screen on this network, the account (or none) logged in. */
	private void launch(String ssid, String bssid, String openid) {
		AppHost.join(ssid, bssid);
		if (openid != null) {
			WifiUtils.setLoginOpenid(openid);
			server.account(openid);
		}
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Kept in a field for text() and the taps; it refers to the views of this launch only.
		strip = (MyNetStateLayoutV1) main.get().findViewById(R.id.net_state_layout);
	}

	private static void network(NetworkInfo.State state) {
		// The detailed state is taken from the plain state by name, so CONNECTING gives
		// DetailedState.CONNECTING and one argument yields a consistent pair.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state);
		AppHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		TextView v = (TextView) strip.findViewById(id);
		// A hidden field reads as "" so an equality check fails on it instead of matching old
		// text.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	@Test
	public void needAuthTapGoesOnlineAndCountsDown() {
		launch("ChinaNet", AppHost.CHINANET_BSSID, "qq-strip");
		network(NetworkInfo.State.CONNECTING);
		assertEquals("ChinaNet正在连接…", text(R.id.tv_title));
		network(NetworkInfo.State.CONNECTED);
		// the internet check meets the portal; the bean report (Heart.PWinfo) brings the balance
		AppHost.waitFor(() -> WifiUtils.getScore() == 100 && text(R.id.tv_subtitle).equals("需要认证"));
		assertEquals("ChinaNet已连接", text(R.id.tv_title));
		// the dialer's in-network error (code 2) is a failure, not a login
		AppHost.core.sendEvent("event_wifidial", 2, 10000, null);
		ShadowLooper.idleMainLooper();
		assertEquals("ChinaNet认证失败", text(R.id.tv_title));

		strip.performClick();
		// The tap runs the portal login, and the subtitle switches to connection time once the
		// login succeeds.
		AppHost.waitFor(() -> text(R.id.tv_subtitle).startsWith("已连接时长："));
		assertEquals("ChinaNet已认证", text(R.id.tv_title));
		assertTrue(server.portalLoggedIn());
		// 100 beans at one a minute
		assertTrue(text(R.id.tv_subtitle), text(R.id.tv_subtitle).matches("已连接时长：01:(40:00|39:5\\d)"));

		network(NetworkInfo.State.DISCONNECTED);
		// Disconnecting hides the whole strip.
		assertEquals(View.GONE, strip.getVisibility());
	}

	@Test
	public void tapActsByAuthState() {
		// an open network of no operator behind a web portal: the tap opens the page in the browser
		launch("CoffeeFree", "00:11:22:33:44:02", null);
		network(NetworkInfo.State.CONNECTED);
		AppHost.waitFor(() -> text(R.id.tv_subtitle).equals("需要登录"));
		strip.performClick();
		// The network belongs to no operator, so the tap opens a browser instead of logging in.
		Intent web = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.baidu.com", web.getDataString());

		// the operator hotspot with no account logged in: a prompt, and the tap asks for a login
		network(NetworkInfo.State.DISCONNECTED);
		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		network(NetworkInfo.State.CONNECTED);
		AppHost.waitFor(() -> text(R.id.tv_subtitle).equals("请先登录"));
		// The prompt fragment sets its static isShowing flag when it is shown.
		assertTrue(DialogFragmentPrompt.isShowing);
		strip.performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// a rotation re-creates the prompt with its text
		main.recreate();
		// The prompt fragment has the tag "dialog"; after recreate the fragment manager restores
		// it, and its content text must survive.
		View prompt = main.get().getSupportFragmentManager().findFragmentByTag("dialog").getView();
		assertEquals(main.get().getString(R.string.str_needloginprompt),
				((TextView) prompt.findViewById(R.id.tv_prompt_content)).getText().toString());
	}

	@Test
	public void operatorsPanelShowsTimeAndCount() {
		launch("CoffeeFree", "00:11:22:33:44:02", null);
		MyNetStateLayout panel = new MyNetStateLayout(main.get());
		// showOperators with nulls registers the panel as the countdown listener, which the calls
		// below reach through getListener().
		panel.showOperators(null, null);
		BeanCountdownManager.getInstance().getListener().onTimeChanged(61000);
		BeanCountdownManager.getInstance().getListener().onCountChanged(42);
		// 61000 ms is 61 s, shown as 00:01:01; the count of 42 reaches getPointLeft unchanged.
		assertEquals("00:01:01", ((TextView) panel.findViewById(R.id.tv_conntime)).getText().toString());
		assertEquals(42, panel.getPointLeft());
		panel.clearPanelState();
		// clearPanelState unregisters the panel and leaves the singleton with no listener, so
		// later countdown ticks do not reach this view.
		assertEquals(null, BeanCountdownManager.getInstance().getListener());
	}
}
