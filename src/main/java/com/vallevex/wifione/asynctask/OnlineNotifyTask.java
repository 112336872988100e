/*
 * Sends an online notification for the card held by BeanCountdownManager, with the current local
 * time and the saved switch record. It then logs whether the server returned status 200. No state
 * is changed and no caller is notified, and a null reply is ignored.
 */
package com.vallevex.wifione.asynctask;

import android.os.AsyncTask;

import com.vallevex.wifione.model.BaseResponse;
import com.vallevex.wifione.model.CardSwitchRecord;
import com.vallevex.wifione.utils.BeanCountdownManager;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class OnlineNotifyTask extends AsyncTask {
	/**
	 * Log tag
	 */
	private static final String TAG = OnlineNotifyTask.class.getSimpleName();

	@Override
	protected Object doInBackground(Object[] params) {
		JSONObject result = null;

		String cardNo = BeanCountdownManager.getInstance().getCardNo();

		Date d = new Date();
		// Formats the current device-local time as year-month-day hour:minute:second on a 24-hour
		// clock.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String reportTime = sdf.format(d);
		CardSwitchRecord csr = BeanCountdownManager.getInstance().loadRecord();
		result = JsonApi.getInstance().getPwLoginCallerFromSdk(cardNo, reportTime, csr);

		return result;
	}

	@Override
	protected void onPostExecute(Object o) {
		JSONObject result = (JSONObject) o;

		if (result != null) {
			try {
				BaseResponse response = ResponseParser.parseSimpleResult(result);

				Logger.debug(TAG, "时长卡上线通知返回: " + response.getStatusCode());

				if (response.getStatusCode() == 200) {
					Logger.debug(TAG, "时长卡上线通知成功");
				} else {
					Logger.debug(TAG, "时长卡上线通知失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


	}
}
