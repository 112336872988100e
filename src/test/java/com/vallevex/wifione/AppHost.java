/*
 * Sets up the simulated device for Robolectric tests and drives the app on it. Each test calls
 * device() first. It resets StandInServer, fills the Wi-Fi scan list, gives the location manager a
 * GPS fix and the geocoder an address, and creates the single CoreService that later binds
 * receive. After that, join and scan change the connection, launch and follow start activities,
 * and waitFor pumps the main looper while background threads finish.
 */
package com.vallevex.wifione;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import com.vallevex.wifione.sdk.CoreService;
import com.vallevex.wifione.sdk.Session;
import com.vallevex.wifione.utils.LocationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StandInServer;

/** The device's part and Android's part of a run: Wi-Fi, network, location, starting activities. */
public final class AppHost {
	/**
	 * ConnectTest passes this to join, so the joined network matches the ChinaNet scan result
	 * here.
	 */
	public static final String CHINANET_BSSID = "00:11:22:33:44:01";

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The stand-in server up, Wi-Fi on with a ChinaNet hotspot and two others in range, a location fix with its address. */
	public static StandInServer device() {
		StandInServer server = StandInServer.start();
		// reset runs on every call, so each test begins from the server's reset state whatever
		// start returned.
		server.reset();
		// Two open networks and one WPA2 network, in falling signal strength from -50 to -70 dBm.
		scan(ShadowScanResult.newInstance("ChinaNet", CHINANET_BSSID, "[ESS]", -50, 2412),
				ShadowScanResult.newInstance("CoffeeFree", "00:11:22:33:44:02", "[ESS]", -60, 2437),
				ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -70, 2462));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.3);
		// The fix is stamped with the current time when the test runs.
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "湖北省 武汉市 洪山区");
		address.setPostalCode("027");
		LocationHelper location = LocationHelper.getInstance(app());
		// The geocoder is private inside the helper's client, so reflection reaches it to give it
		// an answer.
		Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(location, "client"), "geocoder");
		// From here on, every reverse-geocode lookup returns this one address.
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
		// Location starts only after the geocoder has its answer, so the first lookup already
		// finds the address.
		location.startLocation();
		core = Robolectric.buildService(CoreService.class).create().get();
		// Any bindService call to CoreService now receives this same service's binder, so the
		// activity and endSession share one instance.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), CoreService.class),
				core.onBind(null));
		return server;
	}

	/** The one CoreService Android created for this run (bound by MainActivity, started by the receiver). */
	public static CoreService core;

	public static void scan(ScanResult... results) {
		WifiManager wm = wifi();
		// Turns Wi-Fi on as well, so the scan list is what WifiManager reports. Each call replaces
		// the whole list.
		wm.setWifiEnabled(true);
		List<ScanResult> list = new ArrayList<ScanResult>();
		for (ScanResult r : results) {
			list.add(r);
		}
		shadowOf(wm).setScanResults(list);
	}

	/** Joins the given SSID over Wi-Fi (null: no Wi-Fi connection, mobile data instead). */
	public static void join(String ssid, String bssid) {
		// Each call starts from a fresh WifiInfo, so no SSID, BSSID or RSSI from an earlier join
		// remains.
		WifiInfo info = ShadowWifiInfo.newInstance();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net;
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
			shadowOf(info).setBSSID(bssid);
			shadowOf(info).setRssi(-50);
			shadowOf(info).setNetworkId(1);
			shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
			net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
					true, NetworkInfo.State.CONNECTED);
			// Also registered by type, so getNetworkInfo(TYPE_WIFI) sees the Wi-Fi network as
			// connected, not only the active-network lookup.
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
		} else {
			net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
					true, NetworkInfo.State.CONNECTED);
		}
		// a device names the type; the shadow leaves the name null
		ReflectionHelpers.setField(net, "mTypeName", ssid != null ? "WIFI" : "MOBILE");
		// The connection info and the active network are set together at the end, so both reflect
		// the same join.
		shadowOf(wifi()).setConnectionInfo(info);
		shadowOf(cm).setActiveNetworkInfo(net);
	}

	public static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	/** Starts the activity the intent names, as Android would, and brings it to the front. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) {
		try {
			// The intent must name a component; its class name decides which activity is built.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity to resumed, as when it comes to the front.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts what the running activities asked Android to start, last one in front; null if nothing. */
	public static Activity follow() {
		Activity front = null;
		Intent next;
		// Drains every intent queued so far. Intents without a component are skipped, and the
		// activity launched last is returned.
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null) {
				front = launch(next);
			}
		}
		return front;
	}

	/**
	 * Runs the main looper until the condition holds, while the app's background threads work;
	 * fails after about thirty seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		for (int tries = 0;; tries++) {
			// The looper is idled before each check, so results posted from background threads run
			// first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// 1500 retries with 20 ms sleeps comes to about thirty seconds; the condition is
			// checked 1501 times before the test fails.
			if (tries == 1500) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Ends an online session, up to its PW.Logout, so nothing of it reaches a later test. */
	public static void endSession(StandInServer server) {
		// The binder returned by the CoreService created in device() is its Session.
		Session session = (Session) core.onBind(null);
		if (session.isConnected()) {
			// The count is read before disconnecting, so the wait ends only when a new PW.Logout
			// arrives.
			int logouts = server.calls("PW.Logout").size();
			session.disconnect(false);
			waitFor(() -> server.calls("PW.Logout").size() > logouts);
		}
	}

	/** Every text shown under the view, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Views that are INVISIBLE or GONE are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out. Texts appear in depth-first order, parents before children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the window must have been laid out
		// first.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Creates any missing parent directories, so the caller may pass a new path.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
