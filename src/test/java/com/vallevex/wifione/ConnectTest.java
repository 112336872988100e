/*
 * Checks taps on rows of MainActivity's network list: an operator hotspot, a secured network that
 * asks for a password, and an open network. Before building the activity, the test joins ChinaNet
 * and stores a logged-in openid. It then taps rows and reads back the status strip, the server's
 * recorded calls and the saved configurations in the WifiManager shadow. tearDown destroys the
 * activity and ends any portal session, so a later test starts offline.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.FloatLabeledEditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.server.StandInServer;

/** Tapping an operator hotspot logs in through the portal; open and secured networks connect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private StandInServer server;
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		// Runs after the activity is gone, logging out any ChinaNet session this test left behind.
		AppHost.endSession(server);
	}

	@Test
	public void tapOperatorOpenAndSecuredNetworks() {
		server = AppHost.device();
		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		// With an openid and a score matching the server's account, the app runs as logged in from
		// the start.
		WifiUtils.setLoginOpenid("qq-5001");
		WifiUtils.setScore(server.account("qq-5001").points);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
		// The list fills asynchronously after the scan, so the test waits for the first rows.
		AppHost.waitFor(() -> list.getChildCount() > 0);

		tap(list, "ChinaNet");
		TextView strip = (TextView) main.findViewById(R.id.net_state_layout).findViewById(R.id.tv_title);
		// The status strip must name ChinaNet with its status text, and the server must have
		// exactly one c.info record and one SDK login call.
		AppHost.waitFor(() -> strip.getText().toString().equals("ChinaNet已认证") && server.calls("c.info").size() == 1
				&& server.calls("PW.LoginCallerFromSDK").size() == 1);
		// The server holds exactly one card here, so the first key is the one the login used.
		String card = server.cards.keySet().iterator().next();
		assertEquals(card, server.portalCard);
		assertEquals(card, server.calls("PW.LoginCallerFromSDK").get(0).optString("cardno"));
		JSONObject record = server.calls("c.info").get(0);
		assertEquals("login", record.optString("op"));
		assertEquals(card, record.optString("a"));

		tap(list, "HomeNet");
		FragmentManager fm = main.getSupportFragmentManager();
		View dialog = fm.findFragmentByTag("dialog").getView();
		assertEquals("HomeNet", ((TextView) dialog.findViewById(R.id.tv_pot_title)).getText().toString());
		dialog.findViewById(R.id.btn_pot_cnt).performClick();
		// Connecting with an empty password only shows a toast and keeps the dialog open.
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		((FloatLabeledEditText) dialog.findViewById(R.id.et_pot_pwd)).getEditText().setText("secret123");
		// A FloatLabeledEditText built in code must take its label from the hint of the field
		// added to it, shown in its first child.
		FloatLabeledEditText made = new FloatLabeledEditText(main); // made in code, not inflated
		EditText field = new EditText(main);
		field.setHint("pwd");
		made.addView(field);
		assertEquals("pwd", ((TextView) made.getChildAt(0)).getText().toString());
		dialog.findViewById(R.id.btn_pot_cnt).performClick();
		// Idling lets the dialog's dismissal complete, so the fragment is gone before the check.
		ShadowLooper.idleMainLooper();
		assertNull(fm.findFragmentByTag("dialog"));
		// The platform stores a WPA key in quotes, so "secret123" is saved as "\"secret123\"".
		assertEquals("\"secret123\"", saved("HomeNet").preSharedKey);
		assertEquals(saved("HomeNet").networkId, (int) shadowOf(AppHost.wifi()).getLastEnabledNetwork().first);

		tap(list, "CoffeeFree");
		// An open network connects straight away, with no dialog.
		assertEquals(saved("CoffeeFree").networkId, (int) shadowOf(AppHost.wifi()).getLastEnabledNetwork().first);

		tap(list, "HomeNet");
		dialog = fm.findFragmentByTag("dialog").getView();
		// A network that is already saved shows no password field.
		assertEquals(View.GONE, dialog.findViewById(R.id.et_pot_pwd).getVisibility());
		dialog.findViewById(R.id.btn_pot_forget).performClick();
		// Forget removes only HomeNet; CoffeeFree's saved configuration stays.
		assertNull(saved("HomeNet"));
		assertNotNull(saved("CoffeeFree"));

		// a rotation re-creates the password dialog on its network, and the connected dialog
		tap(list, "CoffeeFree");
		// HomeNet was forgotten above, so this tap opens the password dialog again.
		tap(list, "HomeNet");
		new DialogFragmentConnected(null).show(fm, "connected");
		controller.recreate();
		fm = controller.get().getSupportFragmentManager();
		dialog = fm.findFragmentByTag("dialog").getView();
		assertEquals("HomeNet", ((TextView) dialog.findViewById(R.id.tv_pot_title)).getText().toString());
		// After the activity is recreated, both dialogs are restored under their tags.
		assertNotNull(fm.findFragmentByTag("connected").getView());
	}

	private static void tap(ExpandableListView list, String ssid) {
		// Only rows currently on screen are searched, so the SSID must be visible or the test
		// fails.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getTag() instanceof NetFragmentNetListV1.ItemViewHolder
					&& ((NetFragmentNetListV1.ItemViewHolder) row.getTag()).entry.scanResult.SSID.equals(ssid)) {
				list.performItemClick(row, list.getPositionForView(row), 0);
				// Idling runs whatever the click posted before the caller checks the result.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no row for " + ssid);
	}

	private static WifiConfiguration saved(String ssid) {
		for (WifiConfiguration c : AppHost.wifi().getConfiguredNetworks()) {
			// Saved configurations keep the SSID in quotes, so the quoted form is compared.
			if (c.SSID.equals("\"" + ssid + "\"")) {
				return c;
			}
		}
		return null;
	}
}
