/*
 * Logs a user profile in through JsonApi and reports to the handler: message 69 carrying the
 * updated profile on result 1000 or 1001, otherwise message 70. On success the uuid, points,
 * kpoints and level name are written both to WifiUtils and into the caller's UserProfile, so the
 * object passed to the constructor is changed in place.
 */
package com.vallevex.wifione.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.vallevex.wifione.R;
import com.vallevex.wifione.model.UserProfile;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.WifiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginTask extends AsyncTask {

	private UserProfile user;

	private Handler handler;

	private Context context;

	@Override
	protected final Object doInBackground(Object... params) {

		Logger.debug("wifione", "LoginTask doInBackground");
		return JsonApi.getInstance().getLogin(user);
	}

	@Override
	protected final void onPostExecute(Object o) {
		JSONObject result = (JSONObject) o;
		super.onPostExecute(result);
		// A null result is treated as a failed server connection: message 70 plus the
		// connect_server_fail toast.
		if (result == null) {
			handler.sendEmptyMessage(70);
			Toast.makeText(context,
					context.getResources().getString(R.string.connect_server_fail),
					Toast.LENGTH_SHORT).show();
		} else {
			Logger.debug("wifione", "LoginTask result =" + result.toString());

			int code;
			try {
				// getString throws if "description" is missing; the catch then sends 70 as a
				// failure.
				String message = result.getString("description");
				code = result.getInt("result");
				if (code == 1000 || code == 1001) {

					String uuid = result.optString("uuid");
					int points = result.optInt("points");
					// optDouble yields NaN for a missing kpoints, and that NaN is stored in both
					// places.
					float kpoints = (float) result.optDouble("kpoints");
					String levelName = result.optString("levelName");
					
					WifiUtils.setLoginUuid(uuid);
					WifiUtils.setScore(points);
					WifiUtils.setKPoint(kpoints);
					WifiUtils.setLevelName(levelName);
					user.uuid = uuid;
					user.points = points;
					user.kpoints = kpoints;
					user.levelName = levelName;

					handler.sendMessage(handler.obtainMessage(
							69, user));
				} else {
					// Any other code shows the server's description and then sends 70, the same
					// failure message as the null and parse-error paths.
					Toast.makeText(context, message, Toast.LENGTH_SHORT)
							.show();
					handler.sendEmptyMessage(70);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(70);
			}
		}
	}

	public LoginTask(Context context, UserProfile user, Handler handler) {
		super();
		Logger.debug("wifione", "LoginTask");
		this.handler = handler;
		this.user = user;
		this.context = context;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

}
