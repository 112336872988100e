/*
 * Requests the bean balance and, on status 200, pushes it into WifiUtils and BeanCountdownManager.
 * The Handler constructor makes a full sync: it also copies heart minutes, beans per minute and
 * the limit, fires the manager's callback and may notify the handler. The String-only constructor
 * makes a local sync that updates only the score and the bean count.
 */
package com.vallevex.wifione.asynctask;

import android.os.AsyncTask;
import android.os.Handler;

import com.vallevex.wifione.model.DeviceStatus;
import com.vallevex.wifione.utils.BeanCountdownManager;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.ResponseParser;
import com.vallevex.wifione.utils.WifiUtils;

import org.json.JSONObject;

/**
 * Fetches the bean balance. BeanCountdownManager.balanceRequestRunning lets only one request run at a time:
 * onPreExecute sets it and onPostExecute clears it.
 */
@SuppressWarnings("rawtypes")
public class GetBalanceBeansTask extends AsyncTask {

	/**
	 * Log tag
	 */
	private static final String TAG = GetBalanceBeansTask.class.getSimpleName();

	/**
	 * 是否为 本地时钟同步
	 */
	private boolean isLocal = false;

	/**
	 * 判断是卡哪种请求消息
	 */
	private int requestType;

	/**
	 * The handler
	 */
	private Handler handler;

	@Override
	protected Object doInBackground(Object[] params) {
		JSONObject result = null;

		result = JsonApi.getInstance().getBalanceBeans();

		return result;
	}

	@Override
	protected void onPostExecute(Object o) {
		JSONObject result = (JSONObject) o;

		// The flag is cleared before any null or status check, so a failed request still frees the
		// slot. A task cancelled in onPreExecute gets onCancelled instead of this method and
		// leaves the flag to the running task.
		BeanCountdownManager.getInstance().balanceRequestRunning = false;

		if (result != null) {
			Logger.debug("Tracer", "GetBalanceBeansTask result: " + result.toString());

			try {
				DeviceStatus deviceStatus = ResponseParser.parsePointsInfo(result);

				if (deviceStatus.getStatusCode() == 200) {
					// The score comes from the raw pointscount field, while the bean count comes
					// from the parsed DeviceStatus.
					WifiUtils.setScore(result.optInt("pointscount"));
					BeanCountdownManager.getInstance().setBeans(deviceStatus.getPointsCount());
					if (!isLocal) { // 同步 本地时间的 beans
						BeanCountdownManager.getInstance().setHeartMinutes(deviceStatus.getHeartMinutes());
						BeanCountdownManager.getInstance().setBeansPerMinute(deviceStatus.getBeansPerMinute());
						BeanCountdownManager.getInstance().setBeanLimit(deviceStatus.getBeanLimit());

						if (BeanCountdownManager.getInstance().getCallback() != null) {
							BeanCountdownManager.getInstance().getCallback().onFinished();
						}
					}

					// For a local task requestType stays 0 and handler is null, so only the
					// default branch runs. Type 68 sends pointscount as the message object; type
					// 71 sends no payload.
					switch (requestType) {
					case 68:
						handler.sendMessage(handler.obtainMessage(requestType,
								result.optInt("pointscount")));
						break;

					case 71:
						handler.sendMessage(handler.obtainMessage(requestType));
						break;

					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public GetBalanceBeansTask(Handler handler, int requestType, String from) {
		super();
		Logger.debug("Tracer", "GetBalanceBeansTask from: " + from);
		isLocal = false;
		this.handler = handler;
		this.requestType = requestType;
	}

	public GetBalanceBeansTask(String from) {
		super();
		Logger.debug("Tracer", "GetBalanceBeansTask from: " + from);
		isLocal = true;
	}

	@Override
	protected void onPreExecute() {
		if (!BeanCountdownManager.getInstance().balanceRequestRunning) {
			BeanCountdownManager.getInstance().balanceRequestRunning = true;
		} else {
			// cancel(false) does not interrupt anything; it marks this duplicate cancelled, so
			// AsyncTask calls onCancelled for it and not onPostExecute.
			this.cancel(false);
		}
		super.onPreExecute();
	}
}
