/*
 * Uploads a logout event with a fixed event code of 1, using the login user, login time, duration,
 * traffic and key from the Intent extras. When the server replies with result 0, it saves these as
 * the last-session values in WifiUtils, including the duration, which the login upload does not
 * save.
 */
package com.vallevex.wifione.asynctask;

import android.content.Intent;
import android.os.AsyncTask;

import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.LocationHelper;
import com.vallevex.wifione.utils.WifiUtils;

import org.json.JSONObject;

public final class LogoutUploadTask extends AsyncTask
{
    private String loginUser = null;
    private long flux = -1;
    private long loginTime = -1;
    private int spendTime = -1;

    @Override
    protected final Object doInBackground(Object[] params)
    {
        JSONObject result = null;

        Intent paramIntent = (Intent) params[0];

        paramIntent.getIntExtra("tag", 0);
        loginUser = paramIntent.getStringExtra("loginUser");
        loginTime = paramIntent.getLongExtra("loginTs", -1);
        spendTime = paramIntent.getIntExtra("duration", -1);
        flux = paramIntent.getLongExtra("flux", -1);
        String key = paramIntent.getStringExtra("key");

        String loginTimeString = String.valueOf(loginTime / 1000);
        // duration is an int of milliseconds cut to whole seconds, e.g. 90500 gives "90"; a
        // missing value of -1 gives "0".
        String spendTimeString = String.valueOf(spendTime / 1000);

        // Unlike the login upload, the flux extra is sent as given, not as a difference from the
        // current total.
        result = JsonApi.getInstance().uploadInfo(1, loginUser, loginTimeString, spendTimeString, String.valueOf(flux), key);

        return result;
    }

    @Override
    protected final void onPostExecute(Object o)
    {
        JSONObject result = (JSONObject)o;
        
        Logger.debug("Tracer", "logoutUpload result: " + result);

        if (result != null)
        {
            // A missing result field reads as 0 and is treated as success.
            int code = result.optInt("result");
            if (code == 0)
            {
                WifiUtils.setLastAccount(loginUser);
                WifiUtils.setLastFlux(String.valueOf(flux));
                WifiUtils.setLastLocation(LocationHelper.getLocationString());
                WifiUtils.setLastLoginTime(String.valueOf(loginTime / 1000));
                WifiUtils.setLastDuration(String.valueOf(spendTime / 1000));
            }
        }
    }
}
