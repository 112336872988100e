/*
 * Checks for a login openid before the request and again when it returns; without one, no request
 * is made and a not-logged-in toast appears. On result 170 it stores the sign-in stamp under the
 * tab URL, the server or device time, a local heartbeat time, the score, kpoints and level name,
 * then sends message 73 with the AccountInfo. Other results toast the server description, and a
 * null reply while logged in toasts load_failed.
 */
package com.vallevex.wifione.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.vallevex.wifione.R;
import com.vallevex.wifione.model.AccountInfo;
import com.vallevex.wifione.model.TabConfig;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.MockData;
import com.vallevex.wifione.utils.ResponseParser;
import com.vallevex.wifione.utils.WifiUtils;

import org.json.JSONObject;

/**
 * Signs in the current login in the background and shows a cancelable progress dialog meanwhile.
 * It keeps the first TabConfig param for use when the result arrives.
 */
@SuppressWarnings("rawtypes")
public class SignInTask extends AsyncTask {
	/**
	 * Log tag
	 */
	private static final String TAG = SignInTask.class.getSimpleName();

	/**
	 * Tab config
	 */
	private TabConfig tabConfig;
	
	/**
	 * Progress dialog
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Context
	 */
	private Context context;

	/**
	 * Message Handler
	 */
	private Handler handler;

	@Override
	protected Object doInBackground(Object... params) {
		JSONObject result = null;

		// tabConfig is set only on this branch, and the result path reads it only when the openid
		// is still present.
		if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
			result = null;
		} else {
			tabConfig = (TabConfig) params[0];
			result = JsonApi.getInstance().signIn(context);
		}

		return result;
	}

	@Override
	protected void onPostExecute(Object o) {
		JSONObject result = (JSONObject)o;
		
		progressDialog.dismiss();
		
		if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
			Toast.makeText(context, R.string.str_signin_nologin, Toast.LENGTH_LONG).show();
		} else if (result != null) {						
			Logger.debug("Tracer", "SignInTask result: " + result);

			AccountInfo accountInfo = ResponseParser.parseSignInResult(result);

			// When the mock flag is on, the parsed result is replaced by mock data even if the
			// server replied.
			if (MockData.useMockData) {
				accountInfo = MockData.createMockSignInResult();
			}

			try {
				if (accountInfo.getResult() == 170) {
					long stamp = accountInfo.getSigninDate();

					WifiUtils.setStamp(stamp, tabConfig.tabUrl);
					
									
					long cTime = accountInfo.getCurrentDate();
					// A server time of 0 or less falls back to the device clock.
					if (cTime > 0) {						
						WifiUtils.setCurrentTime(cTime);
					} else {
						WifiUtils.setCurrentTime(System.currentTimeMillis());
					}
					
					// The local heartbeat time uses the device clock, unlike the current time
					// above.
					WifiUtils.setLocalHbTime(System.currentTimeMillis());

					WifiUtils.setScore(accountInfo.getSumPoints());
					WifiUtils.setKPoint(accountInfo.getKpoints());
					WifiUtils.setLevelName(accountInfo.getLevelName());

					handler.sendMessage(handler.obtainMessage(73, accountInfo));
				} else {
					String message = accountInfo.getDescription();
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, R.string.load_failed, Toast.LENGTH_LONG).show();
		}
	}

	public SignInTask(Context context) {
		super();
		this.context = context;
	}

	public SignInTask(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is indeterminate and cancelable. Cancelling it does not cancel the task, and
		// onPostExecute still calls dismiss.
		progressDialog = ProgressDialog.show(context, null, context.getString(R.string.requestServer), true, true);
	}
}
