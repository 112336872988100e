/*
 * Checks the Wi-Fi list end to end under Robolectric. A fixed scan is set before MainActivity is
 * built, and the test then reads the grouped rows it lays out. A downward pull over an empty scan
 * must clear the list and show the placeholders, and tapping the no-free placeholder must switch
 * to the nearby tab. A Wi-Fi-off broadcast must swap the pull view for the disabled screen, whose
 * button turns Wi-Fi back on. The controller field links the test to tearDown.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

/** The Wi-Fi list groups the scan, refreshes on a pull, shows its placeholders and the Wi-Fi-off screen. */
@RunWith(RobolectricTestRunner.class)
public class WifiListTest {
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		// Runs after every test and ends the activity's lifecycle in the order the controller
		// requires: pause, then stop, then destroy.
		controller.pause().stop().destroy();
	}

	@Test
	public void groupsScanRefreshesOnPullAndShowsPlaceholders() {
		// The device and scan are set up before setup(), so the activity's first list is built
		// from this scan.
		AppHost.device();
		// CoffeeFree appears twice with two BSSIDs, the empty SSID has the strongest signal, and
		// HomeNet is the only WPA2 entry. The expected rows show CoffeeFree once and no empty-SSID
		// row. Library (-40) comes before CoffeeFree (-60), and ChinaNet (-50) before CMCC (-55).
		AppHost.scan(ShadowScanResult.newInstance("ChinaNet", AppHost.CHINANET_BSSID, "[ESS]", -50, 2412),
				ShadowScanResult.newInstance("CoffeeFree", "00:11:22:33:44:02", "[ESS]", -60, 2437),
				ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -70, 2462),
				ShadowScanResult.newInstance("Library", "00:11:22:33:44:04", "[ESS]", -40, 2412),
				ShadowScanResult.newInstance("CoffeeFree", "00:11:22:33:44:05", "[ESS]", -80, 2437),
				ShadowScanResult.newInstance("", "00:11:22:33:44:06", "[ESS]", -30, 2437),
				ShadowScanResult.newInstance("CMCC", "00:11:22:33:44:07", "[ESS]", -55, 2462));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
		// Uses the format built by rows(): "|" plus the header text for each group, then " " plus
		// the title for each child.
		String groups = "|免费WiFi Library CoffeeFree|运营商WiFi ChinaNet CMCC|需密码WiFi HomeNet";
		// The list can fill after setup() returns, so the check polls instead of asserting once.
		AppHost.waitFor(() -> rows(list).equals(groups));
		// The ChinaNet row carries the operator name on a second line.
		assertTrue(AppHost.texts(list).contains("ChinaNet\n中国电信\n"));
		View noFree = main.findViewById(R.id.sticky_no_free_wifi);
		assertEquals(View.GONE, noFree.getVisibility());

		// An empty scan, so the refresh that follows finds nothing.
		AppHost.scan();
		View pull = main.findViewById(R.id.pull_refresh_scrollview);
		// The gesture goes down at y 10, moves to 80, jumps to 1500 and is released there. The
		// long move is what triggers the refresh, and the loop index gives event times 0 to 3.
		int[] ys = { 10, 80, 1500, 1500 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], 100, ys[i], 0));
		}
		// Right after release, the header shows the refreshing label.
		assertTrue(AppHost.texts(pull).contains(main.getString(R.string.pull_to_refresh_refreshing_label)));
		// Once the refresh ends, no rows are left, the no-APs view is visible, and the header is
		// back to its pull label.
		AppHost.waitFor(() -> rows(list).isEmpty() && main.findViewById(R.id.l_noaps).getVisibility() == View.VISIBLE
				&& AppHost.texts(pull).contains(main.getString(R.string.pull_to_refresh_pull_label)));
		assertEquals(View.VISIBLE, noFree.getVisibility());
		noFree.performClick();
		// Idles the main looper so the tab change posted by the click has run before the checked
		// button is read.
		ShadowLooper.idleMainLooper();
		assertEquals(R.id.tab_nearby, ((RadioGroup) main.findViewById(R.id.rg_tab)).getCheckedRadioButtonId());

		AppHost.wifi().setWifiEnabled(false);
		// The broadcast is sent by hand so the activity's receiver sees Wi-Fi as disabled.
		main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		ShadowLooper.idleMainLooper();
		View off = main.findViewById(R.id.wifidisable_layout);
		assertEquals(View.VISIBLE, off.getVisibility());
		assertEquals(View.GONE, pull.getVisibility());
		off.findViewById(R.id.btn_enable).performClick();
		assertTrue(AppHost.wifi().isWifiEnabled());
	}

	/** "|group child child..." for each group the list shows. */
	private static String rows(ExpandableListView list) {
		StringBuilder s = new StringBuilder();
		// Reads only the rows currently laid out as children of the list, so rows scrolled out of
		// view are not counted.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A row tagged with an ItemViewHolder is a child; any other row is a group header, and
			// all of its trimmed text is used.
			s.append(row.getTag() instanceof NetFragmentNetListV1.ItemViewHolder
					? " " + ((NetFragmentNetListV1.ItemViewHolder) row.getTag()).titleText.getText()
					: "|" + AppHost.texts(row).trim());
		}
		return s.toString();
	}
}
