/*
 * Checks the more menu of MainActivity's status strip while logged in on a portal hotspot. The
 * test joins ChinaNet, sets a login openid and score, and dials through the Session returned by
 * AppHost.core's onBind. It waits for the strip title to read authenticated before noting the
 * server's portal card. It then reports the hotspot, cancels the log-off prompt, confirms
 * turn-off, and checks the server's logout call and c.info record. The controller field lets
 * tearDown finish the activity's lifecycle after the test.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.vallevex.wifione.sdk.Session;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stub.server.StandInServer;

/** The status strip's more menu reports the hotspot, and logs off or turns off after a confirm. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		// Runs pause, stop and destroy on the activity the test built, so its work ends with the
		// test.
		controller.pause().stop().destroy();
	}

	@Test
	public void reportLogOffCancelAndTurnOff() {
		StandInServer server = AppHost.device();
		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		WifiUtils.setLoginOpenid("qq-7001");
		WifiUtils.setScore(server.account("qq-7001").points);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		View strip = main.findViewById(R.id.net_state_layout);
		TextView title = (TextView) strip.findViewById(R.id.tv_title);
		((Session) AppHost.core.onBind(null)).dial("ChinaNet", null);
		AppHost.waitFor(() -> title.getText().toString().equals("ChinaNet已认证"));
		// The card the portal holds after dialing. Later checks use it to show that cancel kept
		// the login and that logout named this card.
		String card = server.portalCard;

		// While authenticated, the menu shows both log-off and turn-off. The report item opens
		// ReportPirorSpotsActivity.
		PopupMenu popup = choose(strip, R.id.pmi_reportpiror);
		assertTrue(popup.getMenu().findItem(R.id.pmi_logoff).isVisible());
		assertTrue(popup.getMenu().findItem(R.id.pmi_turnoffapp).isVisible());
		Activity report = AppHost.follow();
		assertTrue(report instanceof ReportPirorSpotsActivity);
		String shown = AppHost.texts(report.getWindow().getDecorView());
		// All visible text is passed as the failure message, so a failed check shows what was on
		// screen.
		assertTrue(shown, shown.contains("SSID：ChinaNet") && shown.contains("BSSID：" + AppHost.CHINANET_BSSID));
		report.findViewById(R.id.btn_report).performClick();
		AppHost.waitFor(() -> "已收到".equals(ShadowToast.getTextOfLatestToast()));
		List<JSONObject> reports = server.calls("action.report");
		assertEquals("ChinaNet", reports.get(reports.size() - 1).optString("ssid"));

		FragmentManager fm = main.getSupportFragmentManager();
		choose(strip, R.id.pmi_logoff);
		View confirm = fm.findFragmentByTag("dialog").getView();
		assertEquals("确定下线？", ((TextView) confirm.findViewById(R.id.tv_confirm_content)).getText().toString());
		// tv_close cancels: the dialog fragment goes and the portal card is unchanged, so no
		// logout happened.
		confirm.findViewById(R.id.tv_close).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(fm.findFragmentByTag("dialog"));
		assertEquals(card, server.portalCard);

		choose(strip, R.id.pmi_turnoffapp);
		confirm = fm.findFragmentByTag("dialog").getView();
		assertEquals("确定关闭并断开？", ((TextView) confirm.findViewById(R.id.tv_confirm_content)).getText().toString());
		// Confirming sets off background work, so the wait covers four results together: portal
		// logged out, one PW.Logout call, a second c.info record, and the title back to connected.
		confirm.findViewById(R.id.btn_confirm).performClick();
		AppHost.waitFor(() -> !server.portalLoggedIn() && server.calls("PW.Logout").size() == 1
				&& server.calls("c.info").size() == 2 && title.getText().toString().equals("ChinaNet已连接"));
		assertEquals(card, server.calls("PW.Logout").get(0).optString("cardno"));
		// Record 1 is the one the logout added, carrying op "logout" and the card in field "a".
		JSONObject record = server.calls("c.info").get(1);
		assertEquals("logout", record.optString("op"));
		assertEquals(card, record.optString("a"));
		// The logoff URL is cleared, and the subtitle goes back to asking for authentication.
		assertTrue(TextUtils.isEmpty(WifiUtils.getLogoffUrl()));
		assertEquals("需要认证", ((TextView) strip.findViewById(R.id.tv_subtitle)).getText().toString());

		choose(strip, R.id.pmi_turnoffapp);
		controller.recreate(); // a rotation re-creates the confirm dialog with its prompt
		confirm = controller.get().getSupportFragmentManager().findFragmentByTag("dialog").getView();
		assertEquals("确定关闭并断开？", ((TextView) confirm.findViewById(R.id.tv_confirm_content)).getText().toString());
	}

	/** Opens the strip's more menu and picks the item. */
	private static PopupMenu choose(View strip, int item) {
		// The item's listener is called directly with the menu item rather than through a touch on
		// the popup. Idling then runs whatever the choice posted.
		strip.findViewById(R.id.iv_more).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		ShadowLooper.idleMainLooper();
		return popup;
	}
}
