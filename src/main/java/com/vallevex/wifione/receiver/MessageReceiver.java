/*
 * When a WIFI_MESSAGE_ACTION broadcast arrives, starts a background thread that asks PushMessage
 * to check for new push messages, so onReceive returns at once; other actions are ignored.
 */
package com.vallevex.wifione.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vallevex.wifione.model.PushMessage;

/**
 * 消息推送的接收器, 用于检测是否有推送消息
 */
public class MessageReceiver extends BroadcastReceiver {
	private Context context;
	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		this.context = ctx;
		try {
			if (TextUtils.equals(action, "WIFI_MESSAGE_ACTION")) {
				// 检测消息是否有最新
				new Thread() {
					@Override
					public final void run() {
						PushMessage.checkPushMessages(context);
					}
				}.start();
			}
		} catch (Exception e) {}
	}
}
