/*
 * Checks the bean countdown with ticks driven by hand. online() resets the shared singleton and
 * brings the app online on ChinaNet with a given balance. It then detaches the strip's one-second
 * timer and hands its tick to the test. The tests count ticks through getStatus(). The first test
 * checks the charge of one bean after sixty ticks, and a logoff once a report leaves the balance
 * under the limit. The second checks a redial with a new card when time runs short, where the new
 * login report carries the old card's record.
 */
package com.vallevex.wifione.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.TextView;

import com.vallevex.wifione.AppHost;
import com.vallevex.wifione.MainActivity;
import com.vallevex.wifione.R;
import com.vallevex.wifione.view.MyNetStateLayoutV1;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.server.StandInServer;

/** The bean countdown while online on an operator hotspot: charging, and the two early log-offs. */
@RunWith(RobolectricTestRunner.class)
public class BeanCountdownManagerTest {
	private static final String OPENID = "qq-beans";
	/**
	 * A singleton shared by all tests, which is why online() resets its counters first.
	 */
	private final BeanCountdownManager bcm = BeanCountdownManager.getInstance();
	private StandInServer server;
	private ActivityController<MainActivity> main;
	private TextView title, subtitle;

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		// Ends the activity, then the server session opened in online().
		AppHost.endSession(server);
	}

	/**
	 * Online on ChinaNet with this balance (connected, need-auth strip tapped); then the strip's
	 * one-second timer is stopped and the returned tick is the test's to run.
	 */
	private BeanCountdownManager.CountdownCallback online(int points) {
		// as in a fresh process: no countdown, no tick counted, no report under way
		bcm.resetCountdown();
		// The status counts ticks within the current minute, so it starts at 0.
		bcm.setStatus(0);
		bcm.balanceRequestRunning = false;
		server = AppHost.device();
		server.account(OPENID).points = points;
		WifiUtils.setLoginOpenid(OPENID);
		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		title = (TextView) main.get().findViewById(R.id.tv_title);
		subtitle = (TextView) main.get().findViewById(R.id.tv_subtitle);
		// A connected Wi-Fi NetworkInfo, broadcast so the app sees the link as up on ChinaNet.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		AppHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		// Waits for the balance to reach the score and for the strip to show the need-auth
		// subtitle.
		AppHost.waitFor(() -> WifiUtils.getScore() == points && text(subtitle).equals("需要认证"));
		MyNetStateLayoutV1 strip = (MyNetStateLayoutV1) main.get().findViewById(R.id.net_state_layout);
		// Tapping the strip starts the login. The subtitle then switches to the connected
		// duration.
		strip.performClick();
		AppHost.waitFor(() -> text(subtitle).startsWith("已连接时长："));

		// The order matters here. The callback and listener are saved and the strip's listeners
		// are cleared. The looper is idled so any queued ticks find no callback. Only then are
		// both set back, so from here on only the test's own calls tick the countdown.
		BeanCountdownManager.CountdownCallback tick = bcm.getCallback();
		BeanCountdownManager.BeanListener listener = bcm.getListener();
		strip.clearListeners();
		ShadowLooper.idleMainLooper(); // ticks already queued find no callback
		bcm.setListener(listener);
		bcm.setCallback(tick);
		return tick;
	}

	private static String text(TextView v) {
		return v.getText().toString();
	}

	/** This account's calls of the method carrying this card. */
	private JSONObject call(String method, String card) {
		// Returns the first call with this account and card, or null. optString gives "" for a
		// missing key, so calls without a card never match.
		for (JSONObject o : server.calls(method)) {
			if (OPENID.equals(o.optString("openid")) && o.optString("cardno").equals(card)) {
				return o;
			}
		}
		return null;
	}

	@Test
	public void chargesEachMinuteAndLogsOffWhenBeansRunShort() throws Exception {
		BeanCountdownManager.CountdownCallback tick = online(100);
		String card = server.portalCard;
		// sixty one-second ticks make a minute; the next takes its bean (one) off the balance
		while (bcm.getStatus() < 60) {
			tick.onFinished();
		}
		assertEquals(100, bcm.getBeans());
		tick.onFinished();
		assertEquals(99, bcm.getBeans());
		assertEquals(99, WifiUtils.getScore());

		// the balance spent elsewhere: the next report leaves 5, below the limit of 10
		server.account(OPENID).points = 5;
		BeanCountdownManager.executeReport(new Handler(), 0, "test");
		AppHost.waitFor(() -> text(subtitle).equals("需要认证") && call("PW.Logout", card) != null);
		assertEquals("ChinaNet已连接", text(title));
		assertFalse(server.portalLoggedIn());
	}

	@Test
	public void timeNearlyUpRedialsWithANewCardReportingTheOldOne() throws Exception {
		// 12 beans less the limit of 10 leaves 2 beans, or 120 seconds.
		BeanCountdownManager.CountdownCallback tick = online(12); // two beans over the limit: 120 s
		String card1 = server.portalCard;
		// After a redial, 100 points less the limit of 10 gives 90 beans, or 90 minutes.
		server.account(OPENID).points = 100; // the next card gets 90 minutes
		while (bcm.getStatus() < 20) {
			// After 20 ticks, 120 - 20 = 100 seconds remain. That triggers a logoff and a login
			// with a new card.
			tick.onFinished(); // the twentieth leaves 100 s: log off and on again with a new card
		}
		AppHost.waitFor(() -> server.cards.size() == 2 && call("PW.LoginCallerFromSDK", server.portalCard) != null
				&& text(title).equals("ChinaNet已认证"));

		assertNotEquals(card1, server.portalCard);
		assertNotNull(call("PW.Logout", card1));
		// The first card's login had no earlier card, so its oldcardno is empty.
		assertEquals("", call("PW.LoginCallerFromSDK", card1).getString("oldcardno"));
		// the old card's record, stored at its logoff, goes with the new card's online report
		JSONObject second = call("PW.LoginCallerFromSDK", server.portalCard);
		assertEquals(card1, second.getString("oldcardno"));
		assertEquals(OPENID, second.getString("oldopenid"));
		assertEquals("湖北", second.getString("oldprovince"));
		assertEquals("ChinaNet", second.getString("oldssid"));
		assertFalse(second.getString("stoptime").isEmpty());
	}
}
