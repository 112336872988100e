/*
 * Shows the signed-in account's point balance and its point history list. initViews inflates the
 * section, shows the cached score and starts ScoreHistoryTask, which fetches JSON off the main
 * thread. In onPostExecute the task stores the new score and fills the list with BannerInfo
 * records. It then switches between the list, the empty text and the loading or refresh control.
 * Without an account id only the refresh control is shown.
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
import com.vallevex.wifione.adapter.ScoreLogAdapter;
import com.vallevex.wifione.model.BannerInfo;
import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreHistoryLayout extends LinearLayout implements
		View.OnClickListener {

	private Context context;
	private TextView pointsView;
	private ListView listView;
	private TextView emptyView;
	private MyLoadingLayout loadingLayout;
	/**
	 * Read once at construction; the loading-control click handler reuses this value.
	 */
	private String account;
	private int points;

	public ScoreHistoryLayout(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public ScoreHistoryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public ScoreHistoryLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.score_history_section, this);
		pointsView = (TextView) findViewById(R.id.left);
		listView = (ListView) findViewById(R.id.history);
		emptyView = (TextView) findViewById(R.id.empty);
		loadingLayout = ((MyLoadingLayout) findViewById(R.id.loading_progressbar));
		account = WifiUtils.getLoginOpenid();
		points = WifiUtils.getScore();
		loadingLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the loading control retries only when an account id was present at
				// construction.
				if (!TextUtils.isEmpty(account))
					new ScoreHistoryTask()
							.execute(new String[] { ScoreHistoryLayout.this.account });
			}
		});
		if (!TextUtils.isEmpty(account)) {
			pointsView.setText(points + "");
			new ScoreHistoryTask()
					.execute(new String[] { ScoreHistoryLayout.this.account });
		} else {
			loadingLayout.showLoading(false);
			loadingLayout.showRefresh(true);
		}
	}

	/**
	 * A view with id refresh reloads using an account id read fresh at click time.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh:
			new ScoreHistoryTask()
					.execute(new String[] { WifiUtils.getLoginOpenid() });
			break;
		default:
			break;
		}
	}

	final class ScoreHistoryTask extends
			AsyncTask<String, Integer, JSONObject> {

		/**
		 * Runs on a background thread; params[0] is the account id.
		 */
		@Override
		protected final JSONObject doInBackground(String... params) {
			return JsonApi.getInstance().getScoreHistory(
					ScoreHistoryLayout.this.context, params[0]);
		}

		@Override
		protected final void onPostExecute(JSONObject result) {
			// Hides both loading and refresh first; each failure path below turns refresh back on.
			loadingLayout.showRefresh(false);
			loadingLayout.showLoading(false);

			try {
				if (result != null) {
					Log.d("ScoreHistory", "GetScoreHistroy -> result: "
							+ result.toString());
				}

				// A null result throws here and lands in the catch, which shows refresh; any code
				// other than 90 counts as failure and its description is shown in a toast.
				int resultint = result.optInt("result");
				if (resultint != 90) {
					String desc = result.optString("description");
					Toast.makeText(ScoreHistoryLayout.this.context, desc, Toast.LENGTH_LONG)
							.show();
					loadingLayout.showRefresh(true);
				} else {
					// 获取当前积分
					int points = result.optInt("points");
					WifiUtils.setScore(points);
					pointsView.setText(points + "");

					// If detailList is absent, optJSONArray returns null and the loop's length
					// call throws, again ending in the catch.
					JSONArray jsonArray = result.optJSONArray("detailList");
					List<BannerInfo> records = new ArrayList<BannerInfo>();

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// Points are kept as text. consumed is true only for type 2, and an absent
						// type counts as 1.
						BannerInfo record = new BannerInfo();
						record.id = jsonObject.optInt("id");
						record.date = jsonObject.optString("date");
						record.description = jsonObject.optString("description");
						record.phone = jsonObject.optString("phone");
						record.points = jsonObject.optInt("points") + "";
						record.pointType = jsonObject.optInt("pointType");
						record.consumed = jsonObject.optInt("type", 1) == 2 ? true
								: false;
						records.add(record);
					}

					// 每次只看50条
					if (records.size() >= 50) {
						// Added only when 50 or more records arrive; the 50 is passed into the
						// showallitem format string.
						TextView tv = new TextView(context);
						tv.setText(String.format(
								context.getString(R.string.showallitem), 50));
						tv.setTextAppearance(context, R.style.normal_text);
						listView.addFooterView(tv);
					}
					// On success the loading control is hidden entirely, and an empty list shows
					// the empty text in place of the list.
					listView.setAdapter(new ScoreLogAdapter(context, records));
					loadingLayout.setVisibility(View.GONE);
					if (records.size() <= 0) {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				Log.w("ScoreHistory", "GetScoreHistroy failed", e);
				loadingLayout.showRefresh(true);
			}
		}

		@Override
		protected final void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.showLoading(true);
			loadingLayout.showRefresh(false);
		}
	}
}
