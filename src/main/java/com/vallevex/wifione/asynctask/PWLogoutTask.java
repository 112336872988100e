/*
 * Sends the card logout request off the main thread and reports the server's status only through
 * debug logs; nothing is stored or passed back.
 */
package com.vallevex.wifione.asynctask;

import android.os.AsyncTask;

import com.vallevex.wifione.model.BaseResponse;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.ResponseParser;

import org.json.JSONObject;

/**
 * Takes one String param, the card number, and sends a logout. Status 200 means success, and the outcome
 * is only logged.
 */
public final class PWLogoutTask extends AsyncTask {
	@Override
	protected final Object doInBackground(Object[] params) {
		JSONObject result = null;

		// The cast requires params[0] to be a String; a null card number is handed to getPwLogout
		// unchanged.
		String cardNo = (String) params[0];
		
		result = JsonApi.getInstance().getPwLogout(cardNo);

		return result;
	}

	@Override
	protected final void onPostExecute(Object o) {
		JSONObject result = (JSONObject) o;

		// A null result is ignored without a log line, and a parse exception is printed and
		// swallowed.
		if (result != null) {
			try {
				BaseResponse response = ResponseParser.parseSimpleResult(result);

				Logger.debug("PWLogoutTask", "pw logout result code:" + response.getStatusCode());

				if(response.getStatusCode() == 200) {
					Logger.debug("PWLogoutTask", "pw logout is successful");
				} else {
					Logger.debug("PWLogoutTask", "pw logout is unsuccessful");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
