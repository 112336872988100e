/*
 * Shows the user's K point balance and a history list, loaded from the server for the openid held
 * by WifiUtils. init inflates the section layout into this view, fills the balance from the cached
 * value and starts a KpointsHistoryTask; without an openid it shows the refresh state instead. The
 * task runs the JsonApi request on a background thread. Back on the UI thread it stores the new
 * balance, fills the list through ScoreHistoryAdapter and toggles the empty view. A failure leaves
 * the refresh state showing, and tapping the loading layout, or a view with id refresh, starts the
 * task again.
 */
package com.vallevex.wifione.view;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallevex.wifione.R;
import com.vallevex.wifione.adapter.ScoreHistoryAdapter;
import com.vallevex.wifione.model.ActivityInfo;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * K点历史记录
 * 
 */
public class KbHistoryLayout extends LinearLayout implements View.OnClickListener {
  private Context context;
  private MyLoadingLayout loadingLayout;
  private TextView kpointsView;

  private ListView historyList;
  private TextView emptyView;

  private String openid;
  private float kpoints;

  public KbHistoryLayout(Context context) {
    super(context);
    this.context = context;
    init();
  }

  public KbHistoryLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init();
  }

  public KbHistoryLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    init();
  }

  /**
   * Runs from every constructor and must finish before the view is used, since each field below is
   * looked up in the inflated layout.
   */
  private void init() {
    ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
        R.layout.kb_history_section, KbHistoryLayout.this);

    kpointsView = (TextView) findViewById(R.id.left);

    historyList = (ListView) findViewById(R.id.history);
    emptyView = (TextView) findViewById(R.id.empty);

    loadingLayout = (MyLoadingLayout) this.findViewById(R.id.loading_progressbar);

    // 获取K点
    openid = WifiUtils.getLoginOpenid();
    // Both values are read once here; the loading-layout retry below reuses this openid, while
    // onClick reads it afresh.
    kpoints = WifiUtils.getKPoint();

    loadingLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (TextUtils.isEmpty(openid))
          return;
        KpointsHistoryTask task = new KpointsHistoryTask();
        task.execute(openid);
      }
    });

    if (!TextUtils.isEmpty(openid)) {
      // The cached float is shown until the request returns, for example 12.0 as "12.0".
      kpointsView.setText(kpoints + "");

      KpointsHistoryTask task = new KpointsHistoryTask();
      task.execute(openid);
    } else {
      // Without an openid no request is made, and only the refresh state is shown.
      loadingLayout.showLoading(false);
      loadingLayout.showRefresh(true);
    }
  }

  /**
   * Each instance runs once, so every retry creates a new task.
   */
  final class KpointsHistoryTask extends AsyncTask<String, Integer, JSONObject> {
    @Override
    protected void onPreExecute() {
      loadingLayout.setVisibility(View.VISIBLE);
      loadingLayout.showLoading(true);
      loadingLayout.showRefresh(false);
    }

    @Override
    protected JSONObject doInBackground(String... param) {
      // Runs off the UI thread; param[0] is the openid passed to execute.
      return JsonApi.getInstance().getKPointHistory(context, param[0]);
    }

    @Override
    protected void onPostExecute(JSONObject data) {
      // Both indicators are cleared first; the success path hides the loading layout, and every
      // other outcome ends by showing refresh again.
      loadingLayout.showRefresh(false);
      loadingLayout.showLoading(false);

      try {
        if (data != null)
          Log.d("KbHistoryLayout", "GetKPointsHistroy -> result: " + data.toString());

        // Only result 90 is handled as the success case; any other value shows the server's
        // description in a toast.
        if (data.optInt("result") == 90) {
          String kpointsText = data.optString("kpoints");
          // An empty kpoints value stores 0 but leaves the label empty; a non-numeric one throws
          // NumberFormatException, which the catch below logs.
          if (!TextUtils.isEmpty(kpointsText))
            WifiUtils.setKPoint(Float.parseFloat(kpointsText));
          else
            WifiUtils.setKPoint(0);
          kpointsView.setText(kpointsText + "");

          JSONArray detailList = data.optJSONArray("detailList");
          List<ActivityInfo> records = new ArrayList<ActivityInfo>();
          for (int i = 0; i < detailList.length(); i++) {
            JSONObject jsonObject = detailList.getJSONObject(i);
            ActivityInfo record = new ActivityInfo();
            // kType 2 marks a consumed record. A missing kType counts as 1, so consumed is false.
            record.id = jsonObject.optInt("id");
            record.date = jsonObject.optString("date");
            record.description = jsonObject.optString("description");
            record.phone = jsonObject.optString("phone");
            record.kpoints = jsonObject.optString("kpoints");
            record.pointType = jsonObject.optInt("pointType");
            record.consumed = jsonObject.optInt("kType", 1) == 2;

            records.add(record);
          }

          // With 50 or more records, a footer note built from the showallitem string and the
          // number 50 is appended below the list.
          if (records.size() >= 50) {
            TextView textView = new TextView(context);
            textView.setText(String.format(context.getString(R.string.showallitem), 50));
            textView.setTextAppearance(context, R.style.normal_text);
            historyList.addFooterView(textView);
          }
          historyList.setAdapter(new ScoreHistoryAdapter(context, records));

          loadingLayout.setVisibility(View.GONE);

          if (records.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
          } else {
            emptyView.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);
          }
          // Returning here skips the refresh call at the end, which only non-success results and
          // exceptions reach.
          return;
        } else {
          String errorMsg = data.optString("description");
          Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
        }
      } catch (Exception e) {
        // Any exception during parsing, such as a JSONException from getJSONObject, is logged and
        // ends in the refresh state.
        Log.w("KbHistoryLayout", "GetKPointsHistroy failed", e);
      }

      loadingLayout.showRefresh(true);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.refresh:
      KpointsHistoryTask task = new KpointsHistoryTask();
      task.execute(WifiUtils.getLoginOpenid());
      break;
    }
  }
}
