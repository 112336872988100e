/*
 * Fetches the logged-in user's info in the background. When the server returns result 1000, it
 * stores uuid, points, kpoints and level name in WifiUtils and sends message 68 to the handler.
 * Any other code shows the server description as a toast.
 */
package com.vallevex.wifione.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.vallevex.wifione.sdk.ServerApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.WifiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginInfoTask extends AsyncTask {

	private Handler handler;

	private Context context;

	@Override
	protected final Object doInBackground(Object[] params) {
		return ServerApi.getInstance().getUserInfo();
	}

	@Override
	protected final void onPostExecute(Object o) {
		JSONObject result = (JSONObject) o;
		super.onPostExecute(result);
		if (result != null) {
			Logger.debug("wifione", "login info =" + result.toString());

			int code;
			try {
				// getString and getInt both throw when their field is missing, and the catch only
				// prints, so neither a toast nor message 68 follows.
				String message = result.getString("description");
				code = result.getInt("result");
				if (code == 1000) {

					String uuid = result.optString("uuid");
					int points = result.optInt("points");
					// optDouble gives NaN when kpoints is absent, and the cast keeps it as NaN.
					float kpoints = (float) result.optDouble("kpoints");
					String levelName = result.optString("levelName");

					WifiUtils.setLoginUuid(uuid);
					WifiUtils.setScore(points);
					WifiUtils.setKPoint(kpoints);
					WifiUtils.setLevelName(levelName);
					handler.sendMessage(handler.obtainMessage(68));
				} else {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public LoginInfoTask(Context context, Handler handler) {
		super();
		this.handler = handler;
		this.context = context;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

}
