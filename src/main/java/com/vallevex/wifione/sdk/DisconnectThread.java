/*
 * Ends the current portal login, either on this worker thread or synchronously through the static
 * disconnect, which CheckTask calls on the timer thread. With notification on, it broadcasts a
 * start event, logs out, uploads a usage record when logout returns 0 and broadcasts completion.
 * Session state is reset at the end of disconnect.
 */
package com.vallevex.wifione.sdk;

import android.content.Intent;

import com.vallevex.wifione.asynctask.LogoutUploadTask;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.WifiUtils;

final class DisconnectThread extends Thread {
	final CoreService service;
	private final boolean notifyEvents;

	DisconnectThread(CoreService service, boolean in_notify) {
		this.service = service;
		this.notifyEvents = in_notify;
	}

	@Override
	public final void run() {
		Logger.debug("Halden", "disconnectAsync ");
		if (notifyEvents) {
			service.sendEvent("event_disconnected", -1, 0, null);
		}

		disconnect(service, notifyEvents);
	}

	/**
	 * 同步断开连接, notifyEvents 为真时上传连网记录并发送断开事件
	 */
	static void disconnect(CoreService service, boolean notifyEvents) {
		// With no connector, one is built for the currently associated SSID so its login can still
		// be logged out; if that throws, dialer stays null and only the reset below runs.
		if (service.dialer == null) {
			try {
				service.dialer = WifiHelper.findEntry(WifiUtils.getCurrentSsid()).createConnecter();
			} catch (Exception e) {}
		}

		if (service.dialer != null) {
			Logger.debug("Halden", "disconnect ");
			int code = service.dialer.logout();
			if (notifyEvents) {
				// The record is uploaded only when logout() returns 0.
				if (code == 0) {
					// 上传连网记录
					int time = service.getDuration();
					// Traffic used during the session: the current counter minus the value stored
					// at login.
					long flux = WifiUtils.getTotalTraffic() - service.startFlux;
					Intent intent = new Intent();
					intent.putExtra("tag", 0);
					intent.putExtra("loginUser", service.loginUser);
					intent.putExtra("loginTs", service.connectTime);
					intent.putExtra("duration", time);
					intent.putExtra("flux", flux);
					intent.putExtra("key",
							"ChinaNet");
					new LogoutUploadTask().execute(intent);
				}
				service.sendEvent("event_disconnected", 0, 0, null);
			}
		}
		// Runs whether or not a logout happened, so isConnected turns false and polling stops.
		service.connectTime = -1;
		if (service.checkTask != null) {
			service.checkTask.cancel();
		}

	}

}
