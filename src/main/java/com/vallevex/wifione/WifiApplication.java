/*
 * At process start, hands the application context to SdkConfig, starts location updates and
 * schedules a repeating broadcast to MessageReceiver every 30 minutes (1,800,000 ms).
 */
package com.vallevex.wifione;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.vallevex.wifione.receiver.MessageReceiver;
import com.vallevex.wifione.sdk.SdkConfig;
import com.vallevex.wifione.utils.LocationHelper;

public class WifiApplication extends Application {
	/** How often MessageReceiver polls for push messages. */
	private static final long MESSAGE_INTERVAL = 30 * 60 * 1000;

	@Override
	public void onCreate() {
		super.onCreate();
		SdkConfig.context = this;
		LocationHelper.getInstance(this).startLocation();
		Intent intent = new Intent("WIFI_MESSAGE_ACTION").setClass(this, MessageReceiver.class);
		// The same request code and intent are used on every start, so setRepeating replaces the
		// earlier alarm instead of adding a second one. RTC fires the first broadcast at once and
		// does not wake the device.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC,
				System.currentTimeMillis(), MESSAGE_INTERVAL, pendingIntent);
	}
}
