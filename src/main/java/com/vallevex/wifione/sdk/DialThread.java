/*
 * Performs one portal login for an SSID on a worker thread. It waits for the previous
 * DisconnectThread to end, logs out any existing connector, builds a new one from the SSID's
 * WifiHelper entry and gets a card. That card is the one passed in, a card fetched from the
 * server, or a mock card. It then logs in with the card number and password. On success it fills
 * the service's session fields, starts CheckTask and uploads a login record, and it reports the
 * outcome as an event_wifidial broadcast.
 */
package com.vallevex.wifione.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.vallevex.wifione.asynctask.LoginUploadTask;
import com.vallevex.wifione.asynctask.OnlineNotifyTask;
import com.vallevex.wifione.model.CardInfo;
import com.vallevex.wifione.utils.BeanCountdownManager;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.MockData;
import com.vallevex.wifione.utils.ResponseParser;
import com.vallevex.wifione.utils.WifiUtils;

import org.json.JSONObject;

final class DialThread extends Thread {
	final CoreService service;
	private final String ssid;
	private final CardInfo info;

	DialThread(CoreService service, String in_ssid, CardInfo in_Info) {
		this.service = service;
		this.ssid = in_ssid;
		this.info = in_Info;
	}

	@Override
	public final void run() {
		// An earlier disconnect ends first, so it cannot log off or cancel this dial's session.
		try {
			if (service.disconnecting != null) {
				service.disconnecting.join();
			}
		} catch (InterruptedException e) {}
		// Set before dialing, so getSsid returns this SSID even if dialing fails.
		service.ssid = ssid;
		service.sendEvent("event_wifidial", -1, 0, null);

		// The previous connector's login ends here, before the connector is replaced.
		if (service.dialer != null) {
			service.dialer.logout();
		}

		try {
			service.dialer = WifiHelper.findEntry(ssid).createConnecter();
		} catch (Exception e) {}

		if (service.dialer != null) {

			CardInfo card = null;
			int code = 0;

			if (!MockData.useMockData) {
				card = info;

				// 未传入用户信息时从服务器获取
				if (card == null) {
					JSONObject result = JsonApi.getInstance().getCardForPw();
					if (result == null) {
						service.sendEvent("event_wifidial", 255, 0, "登录失败");
						return;
					}
					Logger.debug("Halden", "GetCardForPWService result: " + result.toString());
					card = ResponseParser.parseCardInfo(result);
				}

				boolean isSuccess = card.isSuccess();

				if (isSuccess) {
					// 卡密模式 用“卡号&密码”作为连接密钥
					Logger.debug("Halden", "GetCardForPWService entity.getCardno() " + card.getCardNo());
					if (!MockData.useMockData) {
						code = service.dialer.login(card.getCardNo(), card.getCardPassword());
					} else {
						code = 0;
					}
					Logger.debug("Halden", "code " + code);
					if (code == 0) {
						// 开启连接状态检测任务
						if (service.checkTask != null) {
							service.checkTask.cancel();
						}
						service.checkTask = service.new CheckTask();
						service.timer.schedule(service.checkTask, 1000, 30000);

						// 连网开始计时
						service.loginUser = card.getCardNo();
						service.startFlux = WifiUtils.getTotalTraffic();
						// Marks the session active for isConnected and is the base for
						// getDuration; because it is set just before the record is built, the
						// uploaded duration is near zero.
						service.connectTime = System.currentTimeMillis();

						// 初始化仙豆规则
						BeanCountdownManager.getInstance().loadInfo(card);
						new OnlineNotifyTask().execute();
						BeanCountdownManager.getInstance().buildRecord();
						// 上传连网记录
						Intent intent = new Intent();
						intent.putExtra("tag", 0);
						intent.putExtra("loginUser", service.loginUser);
						intent.putExtra("loginTs", service.connectTime);
						intent.putExtra("duration", service.getDuration());
						intent.putExtra("flux", service.startFlux);
						intent.putExtra("key",
								"ChinaNet");(new 
										LoginUploadTask()).execute(intent);
						// 关闭通知栏提示
						NotificationManager nm = (NotificationManager) service
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// Removes the nearby-Wi-Fi prompt that CoreService posted under the same
						// id.
						nm.cancel(4096);
					}

				} else {
					service.sendEvent("event_wifidial", 255, card.getStatusCode(), card.getDescription());
					return;
				}
			} else {
				// Mock mode skips the login call and the check task but still starts session
				// timing and reports code 0.
				CardInfo mockCard = MockData.createMockCard();
				// 连网开始计时
				service.loginUser = mockCard.getCardNo();
				service.startFlux = WifiUtils.getTotalTraffic();
				service.connectTime = System.currentTimeMillis();
				BeanCountdownManager.getInstance().loadInfo(mockCard);
				service.sendEvent("event_wifidial", 0, 0, null);
				return;
			}
			// Maps the login result to an event code: 0 gives 0, 10000 gives 2 and anything else
			// gives 255, with the raw code as codex. Example: a login returning 7 sends 255 with
			// codex 7.
			service.sendEvent("event_wifidial", (code == 0) ? 0 : ((code == 10000) ? 2 : 255), code, null);
		} else {
			service.sendEvent("event_wifidial", 4, 0, ssid);
		}

	}

}
