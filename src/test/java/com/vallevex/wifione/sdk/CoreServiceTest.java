/*
 * Drives the background service through broadcasts and watches its notifications and the
 * "event_wifidial" events. A receiver registered on the service's broadcast action adds each event
 * to the events list as "code msg". The test then moves the device through three states: a
 * non-operator SSID (event 4), no Wi-Fi (event 6 once the card is prefetched) and ChinaNet (event
 * 0 and login). broadcast() idles the main looper, so receivers have run before each assertion.
 * The second test swaps in the WifiOff shadow.
 */
package com.vallevex.wifione.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.vallevex.wifione.AppHost;
import com.vallevex.wifione.MainActivity;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import stub.server.StandInServer;

/** The background service notifies about known hotspots, prefetches a card on mobile data, auto-logs-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
	/** "code msg" of every event_wifidial broadcast, as the app's own receivers get them. */
	private final List<String> events = new ArrayList<String>();

	@Test
	public void scanNotifiesThenMobilePrefetchesCardAndJoiningChinaNetLogsIn() {
		StandInServer server = AppHost.device();
		// lastStartMinute is static, so it is reset here to give the scan a known starting point.
		WifiBroadcastReceiver.lastStartMinute = 0;
		AppHost.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// The default -9 makes a missing code show up in the recorded string.
				if ("event_wifidial".equals(i.getStringExtra("extra_event")))
					events.add(i.getIntExtra("extra_code", -9) + " " + i.getStringExtra("extra_msg"));
			}
		}, new IntentFilter("com.vallevex.wifione.sdk.CoreService.BROADCAST"));
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);

		// The first scan starts CoreService and posts notification 4096, which opens MainActivity.
		broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		assertEquals(CoreService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
		Notification found = shadowOf(nm).getNotification(4096);
		assertNotNull(found);
		assertEquals(MainActivity.class.getName(),
				shadowOf(found.contentIntent).getSavedIntent().getComponent().getClassName());
		broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION); // the same hotspots again: no new notification
		// assertSame proves the second scan posted nothing new: the manager still holds the first
		// Notification object.
		assertSame(found, shadowOf(nm).getNotification(4096));

		server.account("qq-9");
		// The same openid is both registered on the server and set as the login openid, so the
		// later prefetch and login find an account.
		WifiUtils.setLoginOpenid("qq-9");
		AppHost.join("CoffeeFree", "00:11:22:33:44:02"); // not an operator SSID: nothing to log in to
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(events.contains("4 CoffeeFree"));

		// Joining with null SSID and BSSID leaves no Wi-Fi link, so the prefetch runs as it would
		// on mobile data.
		AppHost.join(null, null);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		AppHost.waitFor(() -> events.contains("6 成功"));

		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		// Event code 0 with no message marks the login. It also clears notification 4096.
		AppHost.waitFor(() -> events.contains("0 null") && shadowOf(nm).getNotification(4096) == null);
		// Cancels the service's timer before the server's call counts are read.
		AppHost.core.timer.cancel();
		// Exactly one card request was made: the login used the card prefetched on mobile data.
		assertEquals(1, server.calls("cardForPW.Service").size()); // the prefetched card was used
		assertTrue(server.portalLoggedIn());
		AppHost.core.onDestroy(); // the service ends: its check stops with it
		// onDestroy sets checkTask to null.
		assertNull(AppHost.core.checkTask);
	}

	@Test
	@Config(shadows = WifiOff.class)
	public void connectWithWifiOffFails() {
		AppHost.wifi().setWifiEnabled(false);
		assertFalse(WifiHelper.connect(AppHost.wifi(), "ChinaNet", false));
	}

	/** As a device: no list of configured networks while Wi-Fi is off. */
	@Implements(WifiManager.class)
	public static class WifiOff extends ShadowWifiManager {
		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			// Returns null only while Wi-Fi is disabled; otherwise it gives the parent shadow's
			// list.
			return isWifiEnabled() ? super.getConfiguredNetworks() : null;
		}
	}

	private static void broadcast(String action) {
		AppHost.app().sendBroadcast(new Intent(action));
		// Idling the main looper delivers the broadcast to every receiver before the caller
		// asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
