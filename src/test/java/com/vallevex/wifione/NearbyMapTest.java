/*
 * Checks the nearby tab's map and list against the server's hotspot feed, reading the Baidu map's
 * status and projection and the list adapter. The first test checks that the first get.WifiHotList
 * box contains the fix at 114.3, 30.5 and that rows are sorted by distance. It then taps a marker
 * and a row, recentres on the fix, switches Wi-Fi off while away, and refreshes three times:
 * against a server answering 503, after the server restarts, and when nothing is found. The second
 * test destroys the activity while the server is locked, then keeps idling so a late probe result
 * meets a dead screen. Steps share one activity and server, so order matters.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.server.StandInServer;

/** The nearby map loads the hotspots of the visible box around the fix; markers, list, info window. */
@RunWith(RobolectricTestRunner.class)
public class NearbyMapTest {
	/**
	 * Indexed by hotspot type, capped at 4. Types 0 to 3 get their own icon and any larger type
	 * gets id_default; for example, type 7 gives min(7, 4) = 4.
	 */
	private static final int[] ICONS = { R.drawable.id_chinanet, R.drawable.id_cmcc, R.drawable.id_chinaunicom,
			R.drawable.id_locked, R.drawable.id_default };

	@Test
	public void fixLoadsBoxIntoSortedListAndMarkersWithInfoWindows() throws Exception {
		StandInServer server = AppHost.device();
		Activity main = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
		main.findViewById(R.id.tab_nearby).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.hotList);
		MapView mapView = (MapView) main.findViewById(R.id.map);
		BaiduMap map = mapView.getMap();
		AppHost.waitFor(() -> list.getAdapter().getCount() > 1);

		JSONObject box = server.calls("get.WifiHotList").get(0);
		// The box spans west to east in longitude and south to north in latitude, with the fix
		// strictly inside both ranges.
		assertTrue(box.getDouble("nwLng") < 114.3 && 114.3 < box.getDouble("seLng"));
		assertTrue(box.getDouble("seLat") < 30.5 && 30.5 < box.getDouble("nwLat"));
		int n = list.getAdapter().getCount();
		for (int i = 0; i < n; i++) {
			HotSpot h = (HotSpot) list.getAdapter().getItem(i);
			// Only the west and north edges are checked for each row.
			assertTrue(h.longitude >= box.getDouble("nwLng") && h.latitude <= box.getDouble("nwLat"));
			// Each distance is no less than the one before, so the list is in ascending order of
			// distance.
			assertTrue(i == 0 || ((HotSpot) list.getAdapter().getItem(i - 1)).distance <= h.distance);
		}
		HotSpot nearest = (HotSpot) list.getAdapter().getItem(0), far = (HotSpot) list.getAdapter().getItem(n - 1);
		// The label is the distance truncated to whole metres plus "m"; for example, 12.9 shows as
		// "12m".
		assertEquals((int) nearest.distance + "m",
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.distance)).getText().toString());

		// a tap on the nearest hotspot's marker (its icon sits above its point) opens its info window
		Point at = map.getProjection().toScreenLocation(new LatLng(nearest.latitude, nearest.longitude));
		// 24 dp converted to pixels. At density 1.5 the tap lands 36 px above the hotspot's point,
		// on its icon.
		float lift = 24 * main.getResources().getDisplayMetrics().density;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at.x, at.y - lift, 0));
		assertInfoWindow(mapView, nearest);

		// a list row opens the info window of its hotspot and centres the map on it
		list.performItemClick(null, n - 1, n - 1);
		assertInfoWindow(mapView, far);
		assertEquals(far.latitude, map.getMapStatus().target.latitude, 1e-9);

		// my location brings the map back to the fix
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(31.0, 115.0)));
		main.findViewById(R.id.location).performClick();
		assertEquals(114.3, map.getMapStatus().target.longitude, 1e-9);

		// Wi-Fi off while away: back on the tab, the earlier results keep the map and its tools shown
		WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
		main.findViewById(R.id.tab_netlist).performClick();
		// Wi-Fi goes off while another tab is shown, so the check is what the nearby tab shows on
		// return.
		wifi.setWifiEnabled(false);
		main.findViewById(R.id.tab_nearby).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, mapView.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tool).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.wifi_disable_layout).getVisibility());
		// Wi-Fi is back on so the refresh steps below reach the network.
		wifi.setWifiEnabled(true);

		// refresh while the server answers 503: no result, and the list view is told it is empty; then it refills
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request gets status 503 with no body, since -1 means no response length.
		down.createContext("/", ex -> {
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		down.start();
		// The port is the one the system picked for port 0. Setting it as http.proxyPort applies
		// JVM-wide.
		System.setProperty("http.proxyPort", "" + down.getAddress().getPort());
		main.findViewById(R.id.refresh).performClick();
		AppHost.waitFor(() -> list.getAdapter().getCount() == 0);
		// The ListView's own count is also 0, showing the view itself was told the list is empty.
		assertEquals(0, list.getCount());
		down.stop(0);
		// The refresh that follows fills the list again once the server is restarted.
		StandInServer.start();
		main.findViewById(R.id.refresh).performClick();
		AppHost.waitFor(() -> list.getAdapter().getCount() > 1);

		// refresh asks again; nothing there now: the list is empty and its button says so
		server.hotspotStep = 10;
		main.findViewById(R.id.refresh).performClick();
		AppHost.waitFor(() -> list.getAdapter().getCount() == 0);
		// Three calls: the first load, the refill after the restart, and this refresh. The 503
		// attempt went to the other server and is not logged here.
		assertEquals(3, server.calls("get.WifiHotList").size());
		main.findViewById(R.id.hotListShow).performClick();
		// With no rows, the list button answers with a toast instead of showing the list.
		assertEquals("未找到附近的WiFi", ShadowToast.getTextOfLatestToast());
	}

	/** A connection probe that ends after the screen is gone is dropped. */
	@Test
	public void probeEndingAfterDestroyIsDropped() throws Exception {
		StandInServer server = AppHost.device();
		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		synchronized (server) { // the server answers the probe only once the screen is gone
			controller.get().findViewById(R.id.tab_nearby).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			controller.pause().stop().destroy();
		}
		// About one second of idling in 20 ms steps lets the probe's result reach the main thread
		// after destroy. The test passes if nothing throws.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * The info window's views are looked up inside the map view and must match the hotspot's name,
	 * address and type icon.
	 */
	private static void assertInfoWindow(MapView mapView, HotSpot h) {
		assertEquals(h.name, ((TextView) mapView.findViewById(R.id.hot_name)).getText().toString());
		assertEquals(h.address, ((TextView) mapView.findViewById(R.id.hot_address)).getText().toString());
		ImageView icon = (ImageView) mapView.findViewById(R.id.hot_icon);
		assertEquals(ICONS[Math.min(h.type, 4)], shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
