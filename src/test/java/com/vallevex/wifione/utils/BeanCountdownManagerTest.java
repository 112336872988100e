package com.vallevex.wifione.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.TextView;

import com.vallevex.wifione.AppHost;
import com.vallevex.wifione.MainActivity;
import com.vallevex.wifione.R;
import com.vallevex.wifione.sdk.Session;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.server.StandInServer;

/** The bean countdown while online on an operator hotspot: charging, and the two early log-offs. */
@RunWith(RobolectricTestRunner.class)
public class BeanCountdownManagerTest {
	private static final String OPENID = "qq-beans";
	private StandInServer server;
	private ActivityController<MainActivity> main;
	private TextView title, subtitle;

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		// the session ends, so its 30 s internet check can't log off a later test
		Session core = (Session) AppHost.core.onBind(null);
		core.setWhistleEnabled(false);
		AppHost.waitFor(() -> !core.isWhistleEnabled());
	}

	/** On ChinaNet with this balance, the need-auth strip tapped: the dial is under way. */
	private void goOnline(int points) {
		// as in a fresh process: no countdown left, no report under way
		BeanCountdownManager.getInstance().resetCountdown();
		BeanCountdownManager.getInstance().enabled = false;
		server = AppHost.device();
		server.account(OPENID).points = points;
		WifiUtils.setLoginOpenid(OPENID);
		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		title = (TextView) main.get().findViewById(R.id.tv_title);
		subtitle = (TextView) main.get().findViewById(R.id.tv_subtitle);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		AppHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		AppHost.waitFor(() -> WifiUtils.getScore() == points && text(subtitle).equals("需要认证"));
		main.get().findViewById(R.id.net_state_layout).performClick();
	}

	private static String text(TextView v) {
		return v.getText().toString();
	}

	/** Waits for the app's background threads without running the main looper. */
	private static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	private List<JSONObject> calls(String method) {
		return server.calls(method);
	}

	@Test
	public void chargesEachMinuteAndLogsOffWhenBeansRunShort() throws Exception {
		goOnline(100);
		AppHost.waitFor(() -> text(subtitle).startsWith("已连接时长："));
		String card = server.portalCard;
		BeanCountdownManager bcm = BeanCountdownManager.getInstance();
		// the one-second ticks: each sixtieth takes a minute's beans (one) off the balance
		for (int i = 0; i <= 60 && bcm.getBeans() == 100; i++) {
			bcm.getCallback().onFinished();
		}
		assertEquals(99, bcm.getBeans());
		assertEquals(99, WifiUtils.getScore());

		// the balance spent elsewhere: the next report leaves 5, below the limit of 10
		server.account(OPENID).points = 5;
		BeanCountdownManager.executeReport(new Handler(), 0, "test");
		AppHost.waitFor(() -> text(title).equals("ChinaNet已连接") && text(subtitle).equals("需要认证"));
		assertFalse(server.portalLoggedIn());
		assertEquals(card, calls("PW.Logout").get(0).getString("cardno"));
	}

	@Test
	public void timeNearlyUpRedialsWithANewCardReportingTheOldOne() throws Exception {
		goOnline(11); // one bean above the limit: a minute's allowance, under the 100 s margin
		until(() -> server.portalLoggedIn());
		String card1 = server.portalCard;
		server.account(OPENID).points = 100; // the next card gets 90 minutes
		AppHost.waitFor(() -> calls("PW.LoginCallerFromSDK").size() == 2 && text(title).equals("ChinaNet已认证"));

		assertEquals("", calls("PW.LoginCallerFromSDK").get(0).getString("oldcardno"));
		JSONObject second = calls("PW.LoginCallerFromSDK").get(1);
		assertEquals(server.portalCard, second.getString("cardno"));
		assertNotEquals(card1, server.portalCard);
		// the old card's record, stored at its logoff, goes with the new card's online report
		assertEquals(card1, second.getString("oldcardno"));
		assertEquals(OPENID, second.getString("oldopenid"));
		assertFalse(second.getString("stoptime").isEmpty());
		assertEquals(card1, calls("PW.Logout").get(0).getString("cardno"));
	}
}
