/*
 * Sends a grab request for one goods id while a spinner dialog is shown, then reports the outcome.
 * onPreExecute creates the dialog and onPostExecute dismisses it, in the order AsyncTask runs them
 * on the main thread. Result codes 15 and 16 show the server description in an alert with one OK
 * button; every other reply shows a toast.
 */
package com.vallevex.wifione.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.vallevex.wifione.R;
import com.vallevex.wifione.sdk.ServerApi;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.view.MyAlertDialog;

import org.json.JSONObject;

public class GrabGoodsTask extends AsyncTask
{
    /**
     * Log tag
     */
    private static final String TAG = GrabGoodsTask.class.getSimpleName();

    /**
     * Progress
     */
    private ProgressDialog progressDialog;

    /**
     * Context
     */
    private Context context;

    /**
     * Goods id
     */
    private String goodsId;

    @Override
    protected Object doInBackground(Object... params)
    {
        JSONObject result = null;

        result = ServerApi.getInstance().grabGoods(goodsId);

        return result;
    }

    @Override
    protected void onPostExecute(Object o)
    {
        JSONObject result = (JSONObject) o;

        super.onPostExecute(result);

        // isShowing keeps dismiss from being called on a dialog the user already closed.
        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        if (result == null)
        {
            // A null result shows the rob_fail text and skips parsing.
            Toast.makeText(context, context.getResources().getString(R.string.rob_fail), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Logger.debug("Tracer", "GrabGoodsTask result: " + result);

            String unknownError = "抢购异常";

            String message = result.optString("description");

            int code = 0;

            try
            {
                // getInt throws when result is missing or not numeric, and the catch then swaps
                // the message for the fixed error text.
                code = result.getInt("result");
                if(code == 15) {
                    showResultDialog(message, context.getResources().getString(R.string.ok));
                    return;
                }else if(code == 16){
                    showResultDialog(message, context.getResources().getString(R.string.ok));
                    return;
                }else if(code == 201) {
                    result.getString("cardNumber");
                    result.getString("password");
                }
            }
            catch (Exception e)
            {
            	message = unknownError;
            }

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public GrabGoodsTask(Context context, String goodsId)
    {
        super();
        this.context = context;
        this.goodsId = goodsId;
    }

    @Override
    protected void onPreExecute()
    {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getResources().getString(R.string.rob_good_tip));
        progressDialog.show();

        super.onPreExecute();
    }

    /**
     * The button listener body is empty, so a click runs no extra action here.
     */
    private void showResultDialog(String description, String buttonText)
    {
        new MyAlertDialog.Builder(context)
                .asBuilder()
                .setTitle(context.getResources().getString(R.string.tip))
                .setMessage(description)
                .setButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
}
