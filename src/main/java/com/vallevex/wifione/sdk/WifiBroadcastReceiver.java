/*
 * Starts CoreService on Wi-Fi scan results when the whistle option is on, at most once per ten
 * minutes.
 */
package com.vallevex.wifione.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class WifiBroadcastReceiver extends BroadcastReceiver {

	static int lastStartMinute = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		int currentMinute = (int) (System.currentTimeMillis() / 60000);

		// Counts whole epoch minutes and needs more than 10 between starts: after a start at
		// minute 100, minute 111 starts again but 110 does not; since lastStartMinute begins at 0,
		// the first qualifying scan always starts it.
		if (SdkConfig.getInstance().isWhistleEnabled()
				&& WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent
						.getAction()) && currentMinute - lastStartMinute > 10) {
			context.startService(new Intent(context, CoreService.class));
			lastStartMinute = currentMinute;
		}
	}
}
