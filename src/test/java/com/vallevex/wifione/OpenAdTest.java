/*
 * Checks the launch ad. Going online on the net tab fetches the day's ad into the openad file, the
 * next StartActivity shows it, the server counts one impression and one click, and a tap opens the
 * ad's page or tab. goOnline and reconnect send Wi-Fi state broadcasts and wait both for the tab
 * to read online and for any OpenAdThread to end, so file checks after them see a finished fetch.
 * nextDay rewinds the stored day in the wifiutils preferences so the next reconnect asks again.
 * The second test also covers an ad the server turns off and an ad that has expired.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.vallevex.wifione.model.TabConfig;
import com.vallevex.wifione.utils.WifiUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OpenAdTest {
	/**
	 * The app-private file named openad. It exists only while an ad is stored.
	 */
	private final File image = AppHost.app().getFileStreamPath("openad");

	/** The net tab going online fetches the day's ad; the next launch shows it, tracks it, a tap opens its page. */
	@Test
	public void adFetchedThenShownAndTapped() throws Exception {
		StandInServer server = AppHost.device();
		goOnline(server);
		assertTrue(image.exists());
		assertEquals(1, server.calls("welcome.image").size());
		// The province goes with the request.
		assertEquals("湖北省", server.calls("welcome.image").get(0).getString("province"));

		View ad = startScreen();
		assertTrue(showsAd(ad));
		AppHost.waitFor(() -> server.trackerHits("/track/imp/openad1") == 1);
		// An impression alone records no click.
		assertEquals(0, server.trackerHits("/track/clk/openad1"));

		ad.performClick();
		AppHost.waitFor(() -> server.trackerHits("/track/clk/openad1") == 1);
		Intent page = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(PushMessageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(server.base + "/page?ad=1", ((TabConfig) page.getSerializableExtra("message")).tabUrl);
		// The tap finishes the start screen, and two more seconds start nothing else, so the tap
		// takes the place of the usual move to the main screen.
		assertTrue(((Activity) ad.getContext()).isFinishing());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
	}

	/** Rules: one ask a day; a tap opens the ad's tab; result 191 removes the ad; an expired ad is not shown and its file goes. */
	@Test
	public void adDayFlagRemovalAndExpiry() {
		StandInServer server = AppHost.device();
		// With this redirect type, the tap below opens MainActivity on tab 3 instead of a page.
		server.adRedirectType = "40";
		Activity main = goOnline(server);

		server.adOn = false;
		// The same day, reconnecting makes no new request, so the ad stored before is still shown.
		reconnect(main);
		assertEquals(1, server.calls("welcome.image").size());
		View ad = startScreen();
		assertTrue(showsAd(ad));
		ad.performClick();
		Intent tab = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
		assertEquals(3, tab.getIntExtra("tab", -1));

		nextDay();
		// A new day brings a second request. With the ad off, the stored file is deleted and the
		// start screen goes back to the splash art.
		reconnect(main);
		assertEquals(2, server.calls("welcome.image").size());
		assertFalse(image.exists());
		assertFalse(showsAd(startScreen()));

		server.adOn = true;
		server.adId = 2;
		server.adExpire = 1;
		nextDay();
		// Ad 2 is fetched and stored, but with adExpire set to 1 the start screen shows no ad and
		// deletes the file.
		reconnect(main);
		assertTrue(image.exists());
		assertFalse(showsAd(startScreen()));
		assertFalse(image.exists());
	}

	/** Launches (no ad yet) into the net tab on a free hotspot whose way out is open; Android reports the connection. */
	private static Activity goOnline(StandInServer server) {
		// Skips the guide, so the launch below reaches StartActivity. No ad is stored yet.
		WifiUtils.markSplashShown();
		server.portalCard = "open";
		AppHost.join("CoffeeFree", "00:11:22:33:44:02");
		assertFalse(showsAd(startScreen()));
		// After two seconds of looper time the start screen has started MainActivity, which follow
		// returns.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Activity main = AppHost.follow();
		reconnect(main);
		return main;
	}

	/** Wi-Fi drops and joins again; waits until the tab shows online and the ad thread it started is done. */
	private static void reconnect(Activity main) {
		// Disconnected then connected, as two broadcasts, like a drop and a rejoin.
		for (NetworkInfo.State state : new NetworkInfo.State[] { NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED }) {
			AppHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
					WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state)));
		}
		// The tab reads online when it shows the SSID followed by the str_saveconnect text.
		String online = "CoffeeFree" + main.getString(R.string.str_saveconnect);
		AppHost.waitFor(() -> AppHost.texts(main.getWindow().getDecorView()).contains(online) && !adThreadAlive());
	}

	private static boolean adThreadAlive() {
		// Scans every live thread for one whose class's simple name is OpenAdThread.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getSimpleName().equals("OpenAdThread")) {
				return true;
			}
		}
		return false;
	}

	/** The day the ad was last asked for is over. */
	private static void nextDay() {
		// Stores an old day, so today no longer matches and the next reconnect asks again.
		AppHost.app().getSharedPreferences("wifiutils", Context.MODE_PRIVATE).edit()
				.putString("openad_shown_day", "20000101").commit();
	}

	/** Launches the app: its start screen. */
	private static View startScreen() {
		return AppHost.launch(new Intent(AppHost.app(), StartActivity.class)).findViewById(R.id.start);
	}

	/** The start screen shows the server's ad image (64 px wide) instead of the splash art. */
	private static boolean showsAd(View start) {
		Drawable bg = start.getBackground();
		// Width 64 tells the server's image apart from the splash art.
		return bg instanceof BitmapDrawable && ((BitmapDrawable) bg).getBitmap().getWidth() == 64;
	}
}
