/*
 * Drives the Me tab of MainActivity against the StandInServer from AppHost.device(), with
 * WifiUtils holding the login so the app's requests name a known account. The first test seeds
 * each account log with one row ahead of the sign-up row, opens the property detail, and compares
 * both history lists and balances. It then switches tabs, checks the help page's failed load and
 * retry, and makes a lookup for an account the server has dropped. The second test taps the offer
 * wall row twice: before login it only raises the login dialog, and after login it shows a toast
 * built from openid and uuid.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevex.wifione.utils.WifiUtils;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StandInServer;

/** Score and K-point histories and the score help page; the offer wall from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class PropertyDetailTest {

	/**
	 * Tab index 3 in the "tab" extra opens the Me tab; setup() runs create, start and resume, so
	 * the views can be clicked at once.
	 */
	private static Activity meTab() {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 3)).setup().get();
	}

	/**
	 * Sets both openid and uuid in WifiUtils to match the server's account, so app requests
	 * resolve to the returned account, which the test then seeds further.
	 */
	private static StandInServer.Account loggedIn(StandInServer server, String openid) {
		StandInServer.Account a = server.account(openid);
		WifiUtils.setLoginOpenid(openid);
		WifiUtils.setLoginUuid(a.uuid);
		return a;
	}

	/** Texts of the history rows under the view, once its list holds n rows. */
	private static String rows(View parent, int n) {
		// Waits for the count first because the list fills from a server reply; populateItems then
		// lays the rows out so AppHost.texts can read them.
		ListView list = (ListView) parent.findViewById(R.id.history);
		AppHost.waitFor(() -> list.getCount() == n);
		shadowOf(list).populateItems();
		return AppHost.texts(list);
	}

	@Test
	public void scoreAndKPointHistoriesAndHelp() throws Exception {
		StandInServer server = AppHost.device();
		StandInServer.Account a = loggedIn(server, "qq-openid-4");
		a.points = 70;
		// Inserted at index 0 so it is the newest row, listed before the sign-up row: a 100-point
		// reward minus these 30 leaves the balance of 70 set above.
		a.pointLog.add(0, new JSONObject().put("id", 90).put("date", "2026-01-02 10:00:00").put("description", "上网 30 分钟")
				.put("points", 30).put("pointType", 2).put("type", 2));
		a.kpoints = new BigDecimal("0.5");
		a.kpointLog.add(0, new JSONObject().put("id", 91).put("date", "2026-01-02 11:00:00").put("description", "兑换")
				.put("kpoints", "0.500").put("pointType", 3).put("kType", 2));
		Activity main = meTab();
		main.findViewById(R.id.property_detail_rl).performClick();
		Activity detail = AppHost.follow();
		View score = detail.findViewById(R.id.tab_scorehistory_layout), kb = detail.findViewById(R.id.tab_kbhistory_layout);
		// Only the start is compared, since later rows may add more text after the sign-up
		// description.
		assertTrue(rows(score, 2).startsWith("-30\n上网 30 分钟\n2026-01-02 10:00:00\n+100\n新用户奖励\n"));
		assertEquals("70", ((TextView) score.findViewById(R.id.left)).getText().toString());
		assertEquals(70, WifiUtils.getScore());
		// The K-point layout stays hidden until its tab button is tapped; only one history shows
		// at a time.
		assertEquals(View.GONE, kb.getVisibility());

		detail.findViewById(R.id.btn_property_tab_k).performClick();
		assertEquals(View.VISIBLE, kb.getVisibility());
		assertEquals(View.GONE, score.getVisibility());
		assertTrue(rows(kb, 2).startsWith("-0.500\n兑换\n2026-01-02 11:00:00\n+1.000\n新用户奖励\n"));
		assertEquals("0.5", ((TextView) kb.findViewById(R.id.left)).getText().toString());

		main.findViewById(R.id.score_help_img).performClick();
		Activity helpPage = AppHost.follow();
		WebView help = (WebView) helpPage.findViewById(R.id.webviewhelp);
		assertTrue(shadowOf(help).getLastLoadedUrl().contains("kk_help.html"));
		// Error code -2 reaches the WebViewClient as a failed load, which hides the page and shows
		// the retry view.
		shadowOf(help).getWebViewClient().onReceivedError(help, -2, "offline", shadowOf(help).getLastLoadedUrl());
		AppHost.waitFor(() -> help.getVisibility() == View.GONE);
		helpPage.findViewById(R.id.refresh).performClick(); // retry shows the page again
		assertEquals(View.VISIBLE, help.getVisibility());

		// With no accounts left, both lists request again and each gets the server's error
		// description as a toast.
		server.accounts.clear(); // an account the server does not know: its description
		main.findViewById(R.id.property_detail_rl).performClick();
		AppHost.follow();
		AppHost.waitFor(() -> ShadowToast.shownToastCount() == 2); // from both lists
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offerWallOpensForLoggedInUserOnly() {
		StandInServer server = AppHost.device();
		Activity main = meTab();
		// With no login stored, the tap opens a dialog asking for input instead of showing a
		// toast.
		main.findViewById(R.id.inteGralWall_rl).performClick();
		assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(main.getString(R.string.please_input_pas)));
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		StandInServer.Account a = loggedIn(server, "qq-openid-5");
		main.findViewById(R.id.inteGralWall_rl).performClick();
		// The toast joins openid and uuid with the fixed separator, proving the wall received both
		// login values.
		assertEquals("积分墙: qq-openid-5ZORVIK" + a.uuid + "ZORVIK", ShadowToast.getTextOfLatestToast());
	}
}
