/*
 * Refreshes the user's card on a worker thread. It fetches it from the server, parses it into the
 * service's card field and broadcasts the result as an event_wifidial event. Code 6 means the card
 * was fetched, 255 means it failed, and a null response sends 255 with a fixed message.
 */
package com.vallevex.wifione.sdk;

import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.ResponseParser;

import org.json.JSONObject;

/**
 * 登录验证的信息获取线程<br />
 * 
 */
final class CardFetchThread extends Thread {
	final CoreService service;

	CardFetchThread(CoreService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		JSONObject result = JsonApi.getInstance().getCardForPw();
		if (result == null) {
			service.sendEvent("event_wifidial", 255, 0, "登录失败");
			return;
		}
		Logger.debug("Halden", "GetCardForPWService result: " + result.toString());
		// Stored on the service so the next automatic wifi dial passes this card to DialThread,
		// which then skips its own server fetch.
		service.card = ResponseParser.parseCardInfo(result);

		boolean isSuccess = service.card.isSuccess();

		if (isSuccess) {
			Logger.debug("BEAN", "get card success");
			service.sendEvent("event_wifidial", 6, service.card.getStatusCode(), service.card.getDescription());
		} else {
			Logger.debug("BEAN", "get card failed, result code is " + service.card.getStatusCode() + ", description is " + service.card.getDescription());
			service.sendEvent("event_wifidial", 255, service.card.getStatusCode(), service.card.getDescription());
		}
	}

}
