/*
 * Opens PushMessageActivity with different Serializable models under the "message" extra and
 * checks the title and the URL each one loads. One long test follows a goods page through a failed
 * load, a retry and a finished load, then grabs through the javatojs bridge on a background
 * thread. It then checks that leaving the server host drops the bridge, that discover and lottery
 * pages append an encoded info parameter, and that destroying the activity cancels its timer. The
 * helpers open pages, read titles, invoke a bridge method as a page script would, and decode the
 * info JSON from the last loaded URL.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.vallevex.wifione.model.Discovery;
import com.vallevex.wifione.model.ChargeRecord;
import com.vallevex.wifione.model.PushMessage;
import com.vallevex.wifione.utils.WifiUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StandInServer;

/** The in-app web page: title, loading and retry, URL parameters by page type, the robGoods bridge. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageActivityTest {

	@Test
	public void pagesByTypeRetryAndGrabThroughBridge() throws Exception {
		StandInServer server = AppHost.device();
		// The account is created with 100 points; the grab below spends them all, leaving 0.
		server.account("qq-22"); // 100 points: enough for goods 1
		WifiUtils.setLoginOpenid("qq-22");

		// a goods page of the welfare shop
		ChargeRecord goods = new ChargeRecord();
		goods.id = 1;
		goods.url = server.base + "/page?goods=1";
		// A ChargeRecord selects the shop title, and its URL is loaded unchanged, with no info
		// parameter appended.
		Activity page = open(goods);
		WebView web = (WebView) page.findViewById(R.id.webviewhelp);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("福利社", title(page));
		assertEquals(goods.url, shadow.getLastLoadedUrl());
		View loading = page.findViewById(R.id.loading_progressbar);
		assertEquals(View.VISIBLE, loading.getVisibility());

		// the load fails: retry shown, the page hidden; retry loads again and the finished page hides it
		shadow.getWebViewClient().onReceivedError(web, -2, "offline", goods.url);
		AppHost.waitFor(() -> web.getVisibility() == View.GONE);
		assertTrue(AppHost.texts(loading).contains(page.getString(R.string.load_failed)));
		loading.findViewById(R.id.refresh).performClick();
		assertEquals(View.VISIBLE, web.getVisibility());
		// Progress 100 counts as finished and hides the loading view, which stayed visible after
		// the retry.
		shadow.getWebChromeClient().onProgressChanged(web, 100);
		AppHost.waitFor(() -> loading.getVisibility() == View.GONE);

		// the page's button calls javatojs.robGoods()
		Object bridge = shadow.getJavascriptInterface("javatojs");
		// The activity itself is registered as the bridge, so the bridge methods act on the open
		// page.
		assertSame(page, bridge);
		callFromPage(bridge, "robGoods");
		AppHost.waitFor(() -> "抢购成功，卡密已放入兑换记录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, server.account("qq-22").points);

		// a link to another host loses the bridge
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/x");
		assertNull(shadow.getJavascriptInterface("javatojs"));

		// a discover page: its own title, the movie parameters appended
		Discovery discover = new Discovery();
		discover.title = "精选活动 1";
		discover.action = server.base + "/page?discover=1";
		page = open(discover);
		assertEquals("精选活动 1", title(page));
		// For a discover page, the info JSON follows "&info=" directly and carries the logged-in
		// openid.
		assertEquals("qq-22", info(discover.action + "&info=", page).getString("openid"));

		// a notice of a lottery: the notice title, the lottery parameters appended
		PushMessage notice = new PushMessage();
		notice.code = 2;
		notice.url = server.base + "/page?type=lottery";
		page = open(notice);
		assertEquals("公告详情", title(page));
		// A lottery notice (code 2) adds "method=clientReq" before info, and its JSON names the
		// OS.
		assertEquals("AD", info(notice.url + "&method=clientReq&info=", page).getString("os"));

		// closing the page ends its login-check timer
		Activity closed = Robolectric.buildActivity(PushMessageActivity.class,
				new Intent(AppHost.app(), PushMessageActivity.class).putExtra("message", notice)).setup().destroy().get();
		Timer timer = ReflectionHelpers.getField(closed, "timer");
		// Timer.schedule throws IllegalStateException once a timer is cancelled, which proves the
		// cancellation without waiting.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	/** What the WebView does for the page's javatojs.name(): only @JavascriptInterface methods, on its own thread. */
	private static void callFromPage(Object bridge, String name) throws Exception {
		// getMethod finds only public methods, and the annotation check fails the test if the
		// method is public but not exposed to page scripts.
		Method m = bridge.getClass().getMethod(name);
		assertTrue(name + " is hidden from the page", m.isAnnotationPresent(JavascriptInterface.class));
		// A separate thread takes the place of the WebView's bridge thread, so code that must post
		// back to the UI thread is exercised; join waits for the call to return.
		Thread js = new Thread(() -> {
			try {
				m.invoke(bridge);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		js.start();
		js.join();
	}

	private static Activity open(Serializable message) {
		return AppHost.launch(new Intent(AppHost.app(), PushMessageActivity.class).putExtra("message", message));
	}

	private static String title(Activity page) {
		return ((TextView) page.findViewById(R.id.title)).getText().toString();
	}

	/** The JSON the page URL carries after the given prefix ("@ENC0@" and Base64). */
	private static JSONObject info(String prefix, Activity page) throws Exception {
		String url = shadowOf((WebView) page.findViewById(R.id.webviewhelp)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(prefix + "@ENC0@"));
		// The 6 skipped characters are the length of "@ENC0@", and the rest is Base64 of UTF-8
		// JSON; with a 20-character prefix, decoding starts at index 26.
		return new JSONObject(new String(Base64.decode(url.substring(prefix.length() + 6), Base64.DEFAULT), "UTF-8"));
	}
}
