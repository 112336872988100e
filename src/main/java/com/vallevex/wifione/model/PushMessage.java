/*
 * Fetches pending push messages and notices and acts on them in one pass. checkPushMessages reads
 * the saved ids mi and ni and sends the saved arguments to the server. It shows one notification
 * per message, opening a screen chosen by category, and stores notices in the database with a
 * new-notice flag. It then writes the ids of the last message and last notice back under mi and ni
 * in the push_message preference. It returns true when the pass completes and false if any step
 * throws, though JSON errors in the two preference rewrites are caught and ignored.
 */
package com.vallevex.wifione.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.vallevex.wifione.MainActivity;
import com.vallevex.wifione.PushMessageActivity;
import com.vallevex.wifione.R;
import com.vallevex.wifione.WelfareCommuneActivity;
import com.vallevex.wifione.utils.DbHelper;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.ResponseParser;
import com.vallevex.wifione.utils.SettingsStore;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessage implements Serializable {
	public String messageId;
	public String title;
	public String content;
	public String url;
	public long timestamp;
	public int category;
	public int code;

	public static boolean checkPushMessages(final Context context) {
		try {
			// Both ids start at 0 and keep their saved values when the server sends nothing new,
			// so the save at the end rewrites them unchanged.
			int mi = 0;
			int ni = 0;
			final JSONObject arguments = SettingsStore
					.loadPushMessage(context);

			if (arguments != null) {
				mi = arguments.optInt("mi");
				ni = arguments.optInt("ni");
			}

			final JsonApi jsonApi = JsonApi.getInstance();
			final JSONObject response = jsonApi.getPush(context, arguments);

			if (response != null) {
				Log.d("jdoe", "getPush: " + response.toString());
			}

			final SharedPreferences sp = context.getSharedPreferences(
					"WLAN_LOGIN_INFOS", Context.MODE_PRIVATE);
			final String serverPushMessage = sp
					.getString("push_message", null);

			// Removes the pushs key from the stored JSON and keeps its other keys; a stored string
			// that is not valid JSON is left as it was.
			if (serverPushMessage != null) {
				try {
					final JSONObject jsonObject = new JSONObject(
							serverPushMessage);
					jsonObject.remove("pushs");

					sp.edit()
							.putString("push_message", jsonObject.toString())
							.commit();
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}

			// Only result 160 is processed; a null response or any other result goes straight to
			// re-saving the current ids.
			if (response != null
					&& response.optInt("result") == 160) {
				final JSONArray pushMessages = response
						.optJSONArray("messages");

				if (pushMessages != null) {
					final List<PushMessage> messages = ResponseParser
							.parseMenus(pushMessages, 1);

					for (int i = 0; i < messages.size(); i++) {
						final PushMessage message = messages.get(i);
						final int category = message.category;
						// parseInt throws on a non-numeric id, which aborts the pass with false.
						// Notifications already posted stay, and the ids are not saved.
						mi = Integer.parseInt(messages.get(i).messageId);

						final NotificationManager notificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						Intent intent = null;

						// Categories 0 to 3 open MainActivity and 4 opens WelfareCommuneActivity;
						// any other category opens PushMessageActivity with the message itself as
						// a Serializable extra.
						switch (category) {
						case 0:
							intent = new Intent(context, MainActivity.class);
							break;
						case 1:
							intent = new Intent(context, MainActivity.class);
							break;
						case 2:
							intent = new Intent(context, MainActivity.class);
							break;
						case 3:
							intent = new Intent(context, MainActivity.class);
							break;
						case 4:// 福利社
							intent = new Intent(context,
									WelfareCommuneActivity.class);
							break;
						default:
							intent = new Intent(context,
									PushMessageActivity.class);
							intent.putExtra("message", message);
							break;
						}

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// The request code i keeps each message's pending intent separate within
						// one pass; FLAG_UPDATE_CURRENT lets a later pass reuse the same index
						// with new extras.
						final PendingIntent pendingIntent = PendingIntent
								.getActivity(context, i, intent,
										PendingIntent.FLAG_UPDATE_CURRENT);
						final Notification notification = new NotificationCompat.Builder(context)
								.setSmallIcon(R.drawable.ic_launcher).setTicker(message.title)
								.setAutoCancel(true).setContentTitle(message.title)
								.setContentText(message.content)
								.setContentIntent(pendingIntent).build();

						// The notification id depends only on the index, so the first message of a
						// later pass replaces the one still shown from an earlier pass at index 0.
						notificationManager.notify(315434 + i,
								notification);
					}
				}

				// 公告
				final JSONArray notices = response.optJSONArray("notices");

				if (notices != null) {
					final List<PushMessage> noticeList = ResponseParser
							.parseMenus(notices, 2);
					final DbHelper dbHelper = new DbHelper(context);
					// Every parsed notice is saved, even when the list is empty.
					dbHelper.saveRecords(noticeList);

					// ni becomes the id of the last notice in list order, and notify_new is set to
					// "1" only when at least one notice arrived.
					if (noticeList.size() > 0) {
						final PushMessage message = noticeList
								.get(noticeList.size() - 1);
						ni = Integer.parseInt(message.messageId);
						context.getSharedPreferences("WLAN_LOGIN_INFOS",
								Context.MODE_PRIVATE).edit()
								.putString("notify_new", "1").commit();
					}
				}
			}

			// Save the max ids of the server push messages
			final SharedPreferences preferences = context
					.getSharedPreferences("WLAN_LOGIN_INFOS",
							Context.MODE_PRIVATE);
			final String serverPushString = preferences.getString(
					"push_message", null);

			try {
				JSONObject object = null;

				// A missing or empty stored string starts a fresh object holding just the two ids.
				if (TextUtils.isEmpty(serverPushString)) {
					object = new JSONObject();
				} else {
					object = new JSONObject(serverPushString);
				}

				// For example, with mi saved as 5 and messages 6 then 7 received, mi is stored as
				// 7.
				object.put("mi", mi);
				object.put("ni", ni);

				preferences.edit()
						.putString("push_message", object.toString()).commit();
			} catch (Exception e) {
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
}
