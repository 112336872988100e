/*
 * Keeps the app's small persisted state and wraps the platform calls that the rest of the app
 * repeats. Every getter and setter goes through one private SharedPreferences file, which comes
 * from the SdkConfig application context. Each write uses commit, so the value is on disk when the
 * setter returns. The Wi-Fi helpers read the WifiManager's current connection, its scan results
 * and its saved networks. The portal helpers fetch a page with HttpClient2 and cut out its WISPr
 * block for LoginReply. One static progress dialog is shared by all callers, so every show must be
 * paired with a dismiss, even across activities.
 */
package com.vallevex.wifione.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.vallevex.wifione.R;
import com.vallevex.wifione.sdk.HttpClient2;
import com.vallevex.wifione.sdk.SdkConfig;
import com.vallevex.wifione.sdk.WifiHelper;
import com.vallevex.wifione.sdk.portal.LoginReply;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class WifiUtils {

	public static final String qqAppId = "YOUR_QQ_APP_ID";
	public static final String wxAppId = "YOUR_WX_APP_ID";
	public static final String wxAppKey = "YOUR_WX_APP_KEY";

	/**
	 * The one login dialog in use: showLoginProgress replaces it and dismissLoginProgress clears
	 * it, so at most one is tracked at a time.
	 */
	private static ProgressDialog loginProgress;

	/** A scanned network and its ssid.dat entry (null when it has none). */
	public static class ApScanEntry {
		public ScanResult scanResult;
		public WifiHelper.SsidInfo ssidInfo;

		public ApScanEntry(ScanResult scanResult, WifiHelper.SsidInfo ssidInfo) {
			this.scanResult = scanResult;
			this.ssidInfo = ssidInfo;
		}
	}

	/**
	 * Every helper here that takes no Context goes through this, so SdkConfig must already hold a
	 * context before any of them runs.
	 */
	public static Context getAppContext() {
		return SdkConfig.getContext();
	}

	/**
	 * Opens the private "wifiutils" file on each call; the platform hands back the same cached
	 * instance for the same name, so all helpers see one shared store.
	 */
	private static SharedPreferences prefs() {
		return getAppContext().getSharedPreferences("wifiutils", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key reads as null, so every string getter below returns null until its setter has
	 * run once.
	 */
	private static String getString(String key) {
		return prefs().getString(key, null);
	}

	/**
	 * commit writes synchronously on the calling thread, unlike apply, so the value is already
	 * persisted when this returns.
	 */
	private static void putString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public static String getLoginOpenid() { return getString("login_openid"); }
	public static void setLoginOpenid(String v) { putString("login_openid", v); }
	public static String getLoginUuid() { return getString("login_uuid"); }
	public static void setLoginUuid(String v) { putString("login_uuid", v); }
	public static String getLoginUsername() { return getString("login_username"); }
	public static void setLoginUsername(String v) { putString("login_username", v); }
	public static String getLoginImgUrl() { return getString("login_imgurl"); }
	public static void setLoginImgUrl(String v) { putString("login_imgurl", v); }
	public static void setLevelName(String v) { putString("level_name", v); }
	public static String getWxCode() { return getString("wx_code"); }
	public static void setWxCode(String v) { putString("wx_code", v); }
	/** null or "" means not logged in to the portal. */
	public static String getLogoffUrl() { return getString("logoff_url"); }
	public static void setLogoffUrl(String v) { putString("logoff_url", v); }
	public static String getOldCardInfo() { return getString("old_card_info"); }
	public static void setOldCardInfo(String v) { putString("old_card_info", v); }
	public static String getLastAccount() { return getString("last_account"); }
	public static void setLastAccount(String v) { putString("last_account", v); }
	public static String getLastFlux() { return getString("last_flux"); }
	public static void setLastFlux(String v) { putString("last_flux", v); }
	public static String getLastLocation() { return getString("last_location"); }
	public static void setLastLocation(String v) { putString("last_location", v); }
	public static String getLastLoginTime() { return getString("last_login_time"); }
	public static void setLastLoginTime(String v) { putString("last_login_time", v); }
	public static String getLastDuration() { return getString("last_duration"); }
	public static void setLastDuration(String v) { putString("last_duration", v); }

	/**
	 * Numeric values default to zero when they were never set: score reads 0 and kpoint reads 0.0.
	 */
	public static int getScore() {
		return prefs().getInt("score", 0);
	}

	public static void setScore(int score) {
		prefs().edit().putInt("score", score).commit();
	}

	public static float getKPoint() {
		return prefs().getFloat("kpoint", 0);
	}

	public static void setKPoint(float kpoint) {
		prefs().edit().putFloat("kpoint", kpoint).commit();
	}

	/**
	 * The stamp and its title go into a single commit, so they are never stored apart.
	 */
	public static void setStamp(long stamp, String title) {
		prefs().edit().putLong("stamp", stamp).putString("stamp_title", title).commit();
	}

	public static void setCurrentTime(long time) {
		prefs().edit().putLong("current_time", time).commit();
	}

	public static void setLocalHbTime(long time) {
		prefs().edit().putLong("local_hb_time", time).commit();
	}

	/**
	 * All five open-ad fields go into one commit; clearOpenAd removes exactly these five keys.
	 */
	public static void saveOpenAd(long date, long expire, String url, int id, String redirectType) {
		prefs().edit().putLong("openad_date", date).putLong("openad_expire", expire)
				.putString("openad_url", url).putInt("openad_id", id)
				.putString("openad_redirect", redirectType).commit();
	}

	public static long getOpenAdDate() {
		return prefs().getLong("openad_date", 0);
	}

	public static long getOpenAdExpire() {
		return prefs().getLong("openad_expire", 0);
	}

	public static String getOpenAdUrl() {
		return getString("openad_url");
	}

	public static int getOpenAdId() {
		return prefs().getInt("openad_id", 0);
	}

	public static String getOpenAdRedirectType() {
		return getString("openad_redirect");
	}

	/**
	 * The click count and time from saveOpenAdClick use other keys and survive this clear.
	 */
	public static void clearOpenAd() {
		prefs().edit().remove("openad_date").remove("openad_expire").remove("openad_url")
				.remove("openad_id").remove("openad_redirect").commit();
	}

	public static void saveOpenAdClick(int num, long time) {
		prefs().edit().putInt("openad_click_num", num).putLong("openad_click_time", time).commit();
	}

	public static int getOpenAdClickNum() {
		return prefs().getInt("openad_click_num", 0);
	}

	/**
	 * Gives the local date as eight digits, year then month then day. Two equal strings mean the
	 * same calendar day, so isOpenAdNotShownToday turns false after markOpenAdShown and true again
	 * after local midnight.
	 */
	private static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public static void markOpenAdShown() {
		putString("openad_shown_day", today());
	}

	public static boolean isOpenAdNotShownToday() {
		// Also true when no day has been stored yet, because a string from today() never equals
		// null.
		return !today().equals(getString("openad_shown_day"));
	}

	public static void markSplashShown() {
		prefs().edit().putBoolean("splash_shown", true).commit();
	}

	public static boolean isSplashShown() {
		return prefs().getBoolean("splash_shown", false);
	}

	/**
	 * loadHeadImage reads the same "head_image" key from the same files directory.
	 */
	public static void saveHeadImage(Context context, Bitmap bitmap) {
		DiskBitmapCache.create(context.getFilesDir()).put("head_image", bitmap);
	}

	/** The saved head image, or null when there is none. */
	public static Bitmap loadHeadImage(Context context) {
		return DiskBitmapCache.create(context.getFilesDir()).get("head_image");
	}

	private static WifiManager wifiManager() {
		return (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Strips one pair of surrounding quotes only. For example, "\"HomeNet\"" becomes "HomeNet",
	 * while an unquoted name, a lone quote character or null is returned as it came.
	 */
	public static String unquoteSsid(String ssid) {
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public static boolean isValidSsid(String ssid) {
		// The platform reports "<unknown ssid>" when it has no name for the connection, so that
		// counts as invalid just like null or "".
		return !TextUtils.isEmpty(ssid) && !"<unknown ssid>".equals(ssid);
	}

	/** The unquoted SSID of the current Wi-Fi connection, or null when not on Wi-Fi. */
	public static String getCurrentSsid() {
		WifiInfo info = wifiManager().getConnectionInfo();
		// A null connection info leaves ssid null, which isValidSsid then rejects, so the method
		// returns null.
		String ssid = info == null ? null : unquoteSsid(info.getSSID());
		return isValidSsid(ssid) ? ssid : null;
	}

	public static String getBssid() {
		return wifiManager().getConnectionInfo().getBSSID();
	}

	public static String getMacAddress() {
		return wifiManager().getConnectionInfo().getMacAddress();
	}

	public static String getWifiRssi() {
		// The RSSI is in dBm, turned into text; for example -50 becomes "-50".
		return String.valueOf(wifiManager().getConnectionInfo().getRssi());
	}

	public static String getIpAddress() {
		return Formatter.formatIpAddress(wifiManager().getConnectionInfo().getIpAddress());
	}

	/** Capabilities of the scan result of the current BSSID, or null when not scanned. */
	public static String getCurrentApCapabilities() {
		String bssid = getBssid();
		for (ScanResult r : wifiManager().getScanResults()) {
			// Case is ignored so that the same BSSID in different letter case still matches. When
			// not connected the BSSID is null, equalsIgnoreCase(null) is false, and the loop ends
			// with null.
			if (r.BSSID != null && r.BSSID.equalsIgnoreCase(bssid)) {
				return r.capabilities;
			}
		}
		return null;
	}

	private static WifiConfiguration findSavedNetwork(String ssid) {
		for (WifiConfiguration c : wifiManager().getConfiguredNetworks()) {
			// Saved configurations keep the SSID in quotes, so each one is unquoted before
			// comparing; the first match wins.
			if (ssid.equals(unquoteSsid(c.SSID))) {
				return c;
			}
		}
		return null;
	}

	public static boolean hasSavedNetwork(Context context, String ssid) {
		return findSavedNetwork(ssid) != null;
	}

	public static void removeSavedNetwork(Context context, String ssid) {
		WifiConfiguration c = findSavedNetwork(ssid);
		if (c != null) {
			// Only the first matching configuration is removed, and saveConfiguration then
			// persists the removal; an SSID with no saved configuration changes nothing.
			wifiManager().removeNetwork(c.networkId);
			wifiManager().saveConfiguration();
		}
	}

	public static boolean isWifiEnabled() {
		return wifiManager().isWifiEnabled();
	}

	public static void enableWifi() {
		wifiManager().setWifiEnabled(true);
	}

	/** The current SSID has an ssid.dat entry that can log in by itself. */
	public static boolean isAuthAp() {
		WifiHelper.SsidInfo entry = WifiHelper.findEntry(getCurrentSsid());
		// An entry whose createConnecter returns null exists but still counts as not an auth AP.
		return entry != null && entry.createConnecter() != null;
	}

	/** 3 on mobile data, 0 otherwise. */
	public static int getNetworkType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Only the active network counts: Wi-Fi, any other type, or no network at all gives 0.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE ? 3 : 0;
	}

	public static long getTotalTraffic() {
		// Sums bytes received and bytes sent over all interfaces, as counted by TrafficStats since
		// boot.
		return TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
	}

	/** The WISPr block of a page, or "" when it has none. */
	public static String extractWispParam(String html) {
		String endTag = "</WISPAccessGatewayParam>";
		int start = html.indexOf("<WISPAccessGatewayParam");
		// The closing tag is searched from the opening tag onwards, and the result includes both
		// tags. Without an opening tag, or with no closing tag after it, the method returns "".
		int end = html.indexOf(endTag, start);
		return start < 0 || end < 0 ? "" : html.substring(start, end + endTag.length());
	}

	/** Blocking: 0 online, 40000 when a captive portal answers, -1 when the request fails. */
	public static int checkInternetAccess() {
		// Blocks on the network, so on Android it must run off the main thread.
		HttpClient2.HttpResponse2 resp = new HttpClient2(null, 10000).get("http://www.baidu.com", false);
		if (resp == null) {
			return -1;
		}
		int code = resp.getStatusCode();
		// Any 3xx answer, for example a 302, means the request was diverted, which is taken as a
		// portal and reported as 40000.
		if (code >= 300 && code < 400) {
			return 40000;
		}
		// Any other code that is not 200, for example 500, gives -1.
		if (code != 200) {
			return -1;
		}
		String wisp = extractWispParam(new String(resp.getContent()));
		// A 200 page can still come from a portal. It gives 40000 when it holds a WISPr block
		// whose reply type is REP_REDIRECT; a plain page gives 0.
		return wisp.length() > 0 && new LoginReply(wisp).getReplyType() == LoginReply.ReplyType.REP_REDIRECT ? 40000 : 0;
	}

	/** The WISPr reply of the page at url, or null when the request fails. */
	public static LoginReply portalLogin(String url) {
		// Unlike downloadBitmap, any status code is accepted here; only a failed request gives
		// null.
		HttpClient2.HttpResponse2 resp = new HttpClient2(null, 10000).get(url, true);
		return resp == null ? null : new LoginReply(extractWispParam(new String(resp.getContent())));
	}

	public static int dpToPx(float dp) {
		// Scales by the screen density and rounds. For example, 3 dp at density 1.5 is 4.5, which
		// rounds to 5 px.
		return Math.round(dp * getAppContext().getResources().getDisplayMetrics().density);
	}

	/** The resource as a bitmap; drawables that do not decode are drawn into one. */
	public static Bitmap loadBitmapResource(Context context, int resId) {
		// decodeResource returns null for drawables that are not bitmaps, such as XML shapes;
		// those are drawn onto a canvas instead.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bitmap == null) {
			Drawable d = context.getResources().getDrawable(resId);
			// A drawable with no intrinsic size reports -1; max lifts that to 1, so such a shape
			// yields a 1x1 bitmap instead of an invalid size.
			bitmap = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1), Math.max(d.getIntrinsicHeight(), 1),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);
		}
		return bitmap;
	}

	/** The image at url, or null when it cannot be fetched or decoded. */
	public static Bitmap downloadBitmap(String url) {
		HttpClient2.HttpResponse2 resp = new HttpClient2(null, 10000).get(url, true);
		// Any answer other than 200 gives null, and decodeByteArray itself returns null for bytes
		// that do not form an image.
		if (resp == null || resp.getStatusCode() != 200) {
			return null;
		}
		return BitmapFactory.decodeByteArray(resp.getContent(), 0, resp.getContent().length);
	}

	public static boolean isPackageInstalled(String packageName) {
		try {
			// The lookup either succeeds or throws NameNotFoundException, and that outcome alone
			// decides the result.
			getAppContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void showLoginProgress(Activity activity) {
		// Any earlier dialog is dismissed first, so repeated calls never leave an untracked dialog
		// on screen.
		dismissLoginProgress();
		loginProgress = ProgressDialog.show(activity, null, activity.getString(R.string.msg_logining));
	}

	public static void dismissLoginProgress() {
		if (loginProgress != null) {
			loginProgress.dismiss();
			// Cleared so that a second dismiss does nothing.
			loginProgress = null;
		}
	}

	public static String readFile(File file) {
		// Both file helpers simply hand the call to HttpFileUtil.
		return HttpFileUtil.readFile(file);
	}

	public static void writeFile(File file, String text) {
		HttpFileUtil.writeFile(file, text);
	}
}
