/*
 * Shows the K-point balance and a list of credits and deductions. onCreate shows the balance
 * cached by WifiUtils and starts KPointLoadTask with the login openid. Without an openid it goes
 * straight to the refresh state, and tapping MyLoadingLayout retries. On result 90 the task stores
 * the fresh balance through WifiUtils.setKPoint, shows it, and turns "detailList" into
 * KPointRecord rows for KPointHistoryAdapter. Any other result, or any exception, ends in the
 * refresh state.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.MyLoadingLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 这个类被废弃了。
 *
 */

@Deprecated
public class KPointHistoryActivity extends Activity implements View.OnClickListener{

    /**
     * One entry of detailList. isDeduction is derived from kType, not read directly.
     */
    static final class KPointRecord {
        int id;
        String date;
        String points;
        String description;

        String phone;
        int pointType;

        boolean isDeduction;
    }


    final class KPointHistoryAdapter extends ArrayAdapter<KPointRecord> {

        public KPointHistoryAdapter(Context context, List<KPointRecord> objects) {
            super(context, -1, objects);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(),
                        R.layout.score_history_item, null);
            }

            KPointRecord record = getItem(position);
            TextView descView = (TextView) convertView
                    .findViewById(R.id.des);
            TextView timeView = (TextView) convertView
                    .findViewById(R.id.time);
            TextView scoreView = (TextView) convertView
                    .findViewById(R.id.score);

            timeView.setText(record.date);
            // A deduction gets a minus and the highlight style; anything else gets a plus and the
            // green style. points is the string as sent, so "5" shows as "-5" or "+5".
            if (record.isDeduction) {

                descView.setText(record.description);
                // Both branches set a text appearance, so a recycled row never keeps the other
                // branch's style.
                scoreView.setTextAppearance(getContext(), R.style.normal_highlight_text);
                scoreView.setText("-" + record.points);
            } else {
                scoreView.setTextAppearance(getContext(), R.style.normal_green_text);
                scoreView.setText("+" + record.points);
                descView.setText(record.description);
            }
            return convertView;
        }
    }

    private ListView historyList;
    private MyLoadingLayout loadingLayout;
    private TextView balanceText;
    private TextView emptyView;

    /**
     * The balance cached by WifiUtils, shown at once so the screen has a value before the network
     * answers.
     */
    private float kpoints;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        token = WifiUtils.getLoginOpenid();
        kpoints = WifiUtils.getKPoint();

        setContentView(R.layout.kb_history);
        findViewById(R.id.btnback).setOnClickListener(this);

        balanceText = (TextView) findViewById(R.id.left);
        historyList = (ListView) findViewById(R.id.history);
        emptyView = (TextView) findViewById(R.id.empty);
        loadingLayout = (MyLoadingLayout) findViewById(R.id.loading_progressbar);
        loadingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(token)) {
                    new KPointLoadTask().execute(token);
                }
            }
        });

        if (!TextUtils.isEmpty(token)) {
            // Concatenation turns the float into text, e.g. 12.5f shows as "12.5". The balance is
            // shown only when there is a token.
            balanceText.setText("" + kpoints);

            new KPointLoadTask().execute(token);
        } else {
            loadingLayout.showLoading(false);
            loadingLayout.showRefresh(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog)
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ((ProgressDialog) dialog).setMessage(getString(R.string.loading));
                break;
            }

            default:
                break;
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnback:
                finish();
                return;
            case R.id.refresh:
                new KPointLoadTask().execute(token);
                return;
        }
    }

    final class KPointLoadTask extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            return JsonApi.getInstance().getKPointHistory(KPointHistoryActivity.this,
                    params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject operateResult) {
            // Both indicators are cleared before the finishing check, and the branches below
            // decide what shows next.
            loadingLayout.showRefresh(false);
            loadingLayout.showLoading(false);

            if (isFinishing()) {
                return;
            }
            try {
                if (operateResult != null) {
                    Log.d("hxy", "GetKPointsHistroy -> result: "
                            + operateResult.toString());
                }

                // A null response or a missing detailList throws inside this try and reaches the
                // empty catch, so the only sign of failure is the refresh state.
                int result = operateResult.optInt("result");
                if (result == 90) {
                    // This local string shadows the kpoints field. An empty value stores 0.0f.
                    // Otherwise the value is parsed, e.g. "12.50" stores 12.5f. A non-numeric
                    // value throws and ends in the refresh state, and the list is not built.
                    String kpoints = operateResult.optString("kpoints");
                    if (TextUtils.isEmpty(kpoints)) {
                        WifiUtils.setKPoint(0.0f);
                    } else {
                        WifiUtils.setKPoint(Float.parseFloat(kpoints));
                    }
                    // The raw server string is displayed, not the parsed float. So "12.50" stays
                    // "12.50" on screen, and an empty value shows blank even though 0.0 was
                    // stored.
                    balanceText.setText("" + kpoints);

                    JSONArray detailList = operateResult.optJSONArray("detailList");

                    List<KPointRecord> historys = new ArrayList<KPointRecord>();
                    for (int i = 0; i < detailList.length(); ++i) {
                        JSONObject item = detailList.getJSONObject(i);
                        KPointRecord record = new KPointRecord();

                        // A missing kType defaults to 1, and only 2 counts as a deduction. Every
                        // other value is shown as a credit.
                        int type = item.optInt("kType", 1);
                        record.isDeduction = type == 2;

                        record.id = item.optInt("id");
                        record.date = item.optString("date");
                        record.description = item.optString("description");
                        record.phone = item.optString("phone");

                        record.points = item.optString("kpoints");
                        record.pointType = item.optInt("pointType");

                        historys.add(record);
                    }
                    // At 50 or more entries, a footer is added with 50 formatted into showallitem.
                    if (historys.size() >= 50) {
                        final TextView footer = new TextView(
                                KPointHistoryActivity.this);
                        footer.setText(String.format(
                                getString(R.string.showallitem), 50));
                        footer.setTextAppearance(KPointHistoryActivity.this,
                                R.style.normal_text);
                        historyList.addFooterView(footer);
                    }
                    historyList.setAdapter(new KPointHistoryAdapter(
                            KPointHistoryActivity.this, historys));
                    loadingLayout.setVisibility(View.GONE);
                    if (historys.size() <= 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        historyList.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        historyList.setVisibility(View.VISIBLE);
                    }
                    // Returning skips the final showRefresh(true), so the refresh control stays
                    // hidden after success.
                    return;
                }
                // Any other result code shows the server's description as a long toast.
                String tip = operateResult.optString("description");
                Toast.makeText(KPointHistoryActivity.this, tip, Toast.LENGTH_LONG).show();

            } catch (Exception e) {
            }
            // Reached after a failed result or an exception, so the user can tap the loading
            // layout to retry.
            loadingLayout.showRefresh(true);
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner and hides refresh while the request is in flight.
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.showLoading(true);
            loadingLayout.showRefresh(false);
        }
    }

}
