/*
 * Uploads a login event built from Intent extras. When the server answers result 0, it records the
 * account, traffic used, location and login time as the last-session values in WifiUtils. The
 * fields filled in doInBackground are read again in onPostExecute, which AsyncTask runs after it.
 */
package com.vallevex.wifione.asynctask;

import android.content.Intent;
import android.os.AsyncTask;

import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.LocationHelper;
import com.vallevex.wifione.utils.WifiUtils;

import org.json.JSONObject;

public final class LoginUploadTask extends AsyncTask
{
    private String loginUser = null;
    private long flux = -1;
    private long loginTime = -1;

    @Override
    protected final Object doInBackground(Object[] params)
    {
        JSONObject result = null;

        Intent paramIntent = (Intent) params[0];

        int eventCode = paramIntent.getIntExtra("tag", 0);
        loginUser = paramIntent.getStringExtra("loginUser");
        loginTime = paramIntent.getLongExtra("loginTs", -1);
        int spendTime = paramIntent.getIntExtra("duration", -1);
        flux = paramIntent.getLongExtra("flux", -1);
        String key = paramIntent.getStringExtra("key");

        // Timestamps arrive in milliseconds and are sent in whole seconds, e.g. 1500 ms gives "1";
        // a missing loginTs of -1 gives "0".
        String loginTimeString = String.valueOf(loginTime / 1000);
        String spendTimeString = String.valueOf(spendTime / 1000);

        // Traffic used is the device total now minus the total stored at login, e.g. 5,000,000
        // minus 3,000,000 gives 2,000,000.
        long curFlux = WifiUtils.getTotalTraffic() - flux;

        result = JsonApi.getInstance().uploadInfo(eventCode, loginUser, loginTimeString, spendTimeString, String.valueOf(curFlux), key);

        return result;
    }

    @Override
    protected final void onPostExecute(Object o)
    {
        JSONObject result = (JSONObject)o;
        
        Logger.debug("Tracer", "loginUpload result: " + result);

        if (result != null)
        {
            // optInt returns 0 when result is absent, which counts as success here.
            int code = result.optInt("result");
            if (code == 0)
            {
                WifiUtils.setLastAccount(loginUser);
                // Total traffic is read again here, so the saved figure can be larger than the one
                // uploaded.
                WifiUtils.setLastFlux(String.valueOf(WifiUtils.getTotalTraffic() - flux));
                WifiUtils.setLastLocation(LocationHelper.getLocationString());
                WifiUtils.setLastLoginTime(String.valueOf(loginTime / 1000));
            }
        }
    }
}
