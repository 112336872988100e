/*
 * Calls run() directly on the test thread, so each dial finishes before its event is read. The
 * last broadcast sent must be a failure event with code 255. With no card and an unknown account,
 * that event carries codex 301 and the server's message. With a card the portal refuses, it
 * carries codex 30100 and no message.
 */
package com.vallevex.wifione.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vallevex.wifione.AppHost;
import com.vallevex.wifione.utils.ResponseParser;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StandInServer;

/** The dial's failure events: 255 with the card server's refusal or with the portal's code. */
@RunWith(RobolectricTestRunner.class)
public class DialThreadTest {

	@Test
	public void dialEventCodes() throws Exception {
		StandInServer server = AppHost.device();
		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		CoreService core = AppHost.core;
		WifiUtils.setLoginOpenid("qq-9001");

		// A null card makes the dial ask the server, which does not know qq-9001 yet.
		new DialThread(core, "ChinaNet", null).run();
		assertEvent(255, 301, "用户不存在，请先登录");

		server.account("qq-9001");
		new DialThread(core, "ChinaNet", ResponseParser.parseCardInfo(
				new JSONObject("{\"result\":200,\"cardno\":\"W0\",\"cardpwd\":\"000000\"}"))).run();
		// Card W0 exists only in this JSON, so the portal rejects it with codex 30100.
		assertEvent(255, 30100, null);
	}

	private static void assertEvent(int code, int codex, String msg) {
		List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
		// Only the most recent broadcast is checked; earlier events are ignored.
		Intent last = sent.get(sent.size() - 1);
		assertEquals("event_wifidial", last.getStringExtra("extra_event"));
		assertEquals(code, last.getIntExtra("extra_code", -9));
		assertEquals(codex, last.getIntExtra("extra_codex", -9));
		assertEquals(msg, last.getStringExtra("extra_msg"));
	}
}
