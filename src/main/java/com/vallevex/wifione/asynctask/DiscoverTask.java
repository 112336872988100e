/*
 * Loads one page of the discover list from the server in the background and reports each step to
 * the given Handler. onPreExecute first sends message 18 and, unless noCache is set, posts the
 * cached copy from the DISCOVERCACHE file as message 16 with arg1 0. onPostExecute then posts the
 * server reply as message 16 with arg1 1, so the receiver tells cached data from network data by
 * arg1.
 */
package com.vallevex.wifione.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.vallevex.wifione.sdk.ServerApi;
import com.vallevex.wifione.utils.WifiUtils;

import java.io.File;

import org.json.JSONObject;

public class DiscoverTask extends AsyncTask
{
    /**
     * Log tag
     */
    @SuppressWarnings("unused")
    private static final String TAG = DiscoverTask.class.getSimpleName();

    /**
     * Indicate there's no cache if it's true
     */
    private boolean noCache;

    /**
     * Context
     */
    private Context context;

    /**
     * The handler
     */
    private Handler handler;

    @Override
    protected Object doInBackground(Object[] params)
    {
        JSONObject result = null;

        // params must hold two Integers, page number then page size; the comparison below unboxes
        // the first, so a null here throws.
        Integer curPageNo = (Integer) params[0];
        Integer pageSize = (Integer) params[1];

        if (curPageNo > 1)
        {
            // Message 19 is sent only for pages after the first, e.g. for page 2 but not page 1;
            // it is posted from the worker thread, which Handler allows.
            handler.sendEmptyMessage(19);
        }

        result = ServerApi.getInstance().discover("" + curPageNo, "" + pageSize);

        return result;
    }

    @Override
    protected void onPostExecute(Object o)
    {
        JSONObject result = (JSONObject) o;
        // The result may be null; it is still posted as message 16 with arg1 1.
        handler.sendMessage(handler.obtainMessage(16, 1, -1, result));

    }

    public DiscoverTask(Context context, Handler handler, boolean noCache)
    {
        super();
        this.context = context;
        this.handler = handler;
        this.noCache = noCache;
    }

    @Override
    protected void onPreExecute()
    {
        handler.sendEmptyMessage(18);

        if (!noCache)
        {
            // The cache is read on the main thread before the request starts. An empty or missing
            // read posts nothing, and malformed JSON is dropped by the empty catch.
            File file = new File(context.getCacheDir(), "DISCOVERCACHE");
            String data = WifiUtils.readFile(file);

            if (!TextUtils.isEmpty(data)) {
                final int CACHE = 0;

                try
                {
                    JSONObject o = new JSONObject(data);
                    handler.sendMessage(handler.obtainMessage(16, CACHE, -1, o));
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
