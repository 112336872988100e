/*
 * Fetches a page of exchange goods through ServerApi and hands the reply to the handler.
 * onPreExecute sends message 18 before the request, and onPostExecute sends message 67 with the
 * JSON result, which may be null.
 */
package com.vallevex.wifione.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.vallevex.wifione.sdk.ServerApi;

import org.json.JSONObject;

public class SdkRequestTask extends AsyncTask {

	/**
	 * Log tag
	 */
	private static final String TAG = SdkRequestTask.class.getSimpleName();

	/**
	 * Context
	 */
	private Context context;

	/**
	 * The handler
	 */
	private Handler handler;

	@Override
	protected Object doInBackground(Object[] params) {
		JSONObject result = null;

		// params[0] must be a decimal integer, or parseInt throws.
		int startIndex = Integer.parseInt((String) params[0]);

		// The second param is passed on as a String without parsing.
		String maxNum = (String) params[1];

		result = ServerApi.getInstance().getExchangeGoods(startIndex, maxNum);

		return result;
	}

	@Override
	protected void onPostExecute(Object o) {
		JSONObject result = (JSONObject) o;
		handler.sendMessage(handler.obtainMessage(67, result));

	}

	public SdkRequestTask(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		handler.sendEmptyMessage(18);
	}
}
