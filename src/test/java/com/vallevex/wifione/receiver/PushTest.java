/*
 * Checks the message poll as a whole: the repeating alarm, the notifications it raises, the
 * notices it stores and the read receipt on the next poll. The first poll must put the ids mi 2
 * into the "push_message" preference and set "notify_new". Opening the message page then marks
 * message 2 as read, which the second poll reports to the server. opens() and noticeTitles() read
 * the notifications and the notices table.
 */
package com.vallevex.wifione.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.vallevex.wifione.AppHost;
import com.vallevex.wifione.MainActivity;
import com.vallevex.wifione.PushMessageActivity;
import com.vallevex.wifione.WelfareCommuneActivity;
import com.vallevex.wifione.utils.DbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.server.StandInServer;

/** The alarm polls message.push; notifications open the screen of their menukey; notices stored; read receipts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void alarmPollsRaisesNotificationsStoresNoticesAndReportsReads() {
		StandInServer server = AppHost.device();
		AlarmManager am = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		// The alarm is already scheduled by the time AppHost.device() returns.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// 30 minutes is 30 * 60 * 1000 = 1,800,000 ms. The type is RTC, not RTC_WAKEUP.
		assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("WIFI_MESSAGE_ACTION", sent.getAction());
		assertEquals(MessageReceiver.class.getName(), sent.getComponent().getClassName());

		SharedPreferences prefs = AppHost.app().getSharedPreferences("WLAN_LOGIN_INFOS", Context.MODE_PRIVATE);
		shadowOf(am).fireAlarm(alarm);
		// The poll runs off the test thread, so the test waits until the stored reply holds
		// message 2.
		AppHost.waitFor(() -> prefs.getString("push_message", "").contains("\"mi\":2"));
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Each notification id carries its own target: 315434 opens WelfareCommuneActivity and
		// 315435 opens PushMessageActivity.
		assertEquals(WelfareCommuneActivity.class.getName(), opens(nm, 315434).getComponent().getClassName());
		Intent page = opens(nm, 315435);
		assertEquals(PushMessageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("今日推荐", shadowOf(nm).getNotification(315435).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Arrays.asList("服务公告"), noticeTitles());
		assertEquals("1", prefs.getString("notify_new", null));

		// the user reads message 2; a new message arrives; the next poll reports the read and gets only the new one
		AppHost.launch(page);
		server.addPush(false, "热点上新", null, "附近新增热点", 1);
		// Peeking again returns the same repeating alarm, which is fired for the second poll.
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm()); // the repeat of the first
		AppHost.waitFor(() -> prefs.getString("push_message", "").contains("\"mi\":3"));
		// The read of message 2 is reported exactly once.
		assertEquals(Arrays.asList(2), server.pushReads);
		assertEquals("热点上新", shadowOf(nm).getNotification(315434).extras.getString(Notification.EXTRA_TITLE));
		// The new message reuses id 315434, which now opens MainActivity.
		assertEquals(MainActivity.class.getName(), opens(nm, 315434).getComponent().getClassName());
		// The second poll adds no notice: the table still holds only the first title.
		assertEquals(Arrays.asList("服务公告"), noticeTitles());
		assertFalse(prefs.getString("push_message", "").contains("pushs"));
	}

	private static Intent opens(NotificationManager nm, int id) {
		// If no notification has this id, getNotification gives null and the call throws.
		return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
	}

	private static List<String> noticeTitles() {
		List<String> out = new ArrayList<String>();
		DbHelper db = new DbHelper(AppHost.app());
		// Reads the table directly. The cursor and helper are closed before returning, so the next
		// read starts fresh.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT title FROM notices", null);
		while (c.moveToNext())
			out.add(c.getString(0));
		c.close();
		db.close();
		return out;
	}
}
