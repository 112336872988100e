/*
 * Lists the logged-in user's point history. onCreate reads the openid and the cached score from
 * WifiUtils and, if an openid exists, starts ScoreHistoryLoader, which fetches JSON through
 * JsonApi on a background thread. On result code 90 the loader stores the new score, builds
 * ScoreRecord items and binds them through ScoreHistoryAdapter. Any other result or failure leaves
 * the refresh view showing, and tapping the loading layout retries.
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
 * 积分记录界面
 * @deprecated
 */
@Deprecated
public class ScoreHistoryActivity extends Activity implements
		View.OnClickListener {
	private TextView pointsView;
	private ListView historyList;
	/**
	 * Cached score, shown before the fetch; it is replaced by the server value on success.
	 */
	private int points;
	private String userId;
	private MyLoadingLayout loadingLayout;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userId = WifiUtils.getLoginOpenid();
		points = WifiUtils.getScore();

		setContentView(R.layout.score_history);

		findViewById(R.id.btnback).setOnClickListener(this);

		pointsView = ((TextView) findViewById(R.id.left));
		historyList = ((ListView) findViewById(R.id.history));
		emptyView = (TextView) findViewById(R.id.empty);
		loadingLayout = (MyLoadingLayout) findViewById(R.id.loading_progressbar);
		loadingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without an openid nothing is fetched, so the tap does nothing.
				if (!TextUtils.isEmpty(userId)) {
					new ScoreHistoryLoader().execute(userId);
				}
			}
		});

		if (!TextUtils.isEmpty(userId)) {
			pointsView.setText("" + points);
			new ScoreHistoryLoader().execute(userId);
		} else {
			// No openid: no request is made and the refresh view shows at once.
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
	protected Dialog onCreateDialog(int i) {
		// Id 0 builds a spinner dialog with the loading text; any other id gives no dialog.
		switch (i) {
		case 0:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(getString(R.string.loading));
			return dialog;
		}
		return null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnback:
			finish();
			break;
		case R.id.refresh:
			// Each click starts a new loader; loaders already running are not cancelled.
			new ScoreHistoryLoader().execute(userId);
			break;
		default:
			break;
		}
	}

	final class ScoreHistoryLoader extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			// params[0] is the openid; this runs on the background thread.
			return JsonApi.getInstance().getScoreHistory(ScoreHistoryActivity.this, params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// Spinner and refresh are both hidden first. Only the success path returns early;
				// every other path ends by showing refresh.
				loadingLayout.showRefresh(false);
				loadingLayout.showLoading(false);
				if (isFinishing()) {
					return;
				}

				if (result != null) {
					Log.d("hxy", "GetScoreHistroy -> result: "
							+ result.toString());
				}
				// A null result throws here, so it reaches the catch and then the refresh view.
				int resultCode = result.optInt("result");
				if (resultCode == 90) {
					int points = result.optInt("points");

					WifiUtils.setScore(points);

					pointsView.setText("" + points);

					JSONArray items = result.optJSONArray("detailList");

					List<ScoreRecord> records = new ArrayList<ScoreRecord>();
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						ScoreRecord record = new ScoreRecord();
						record.id = item.optInt("id");
						record.date = item.optString("date");
						record.description = item.optString("description");
						record.phone = item.optString("phone");
						// Stored as a string because the adapter only prefixes it with a sign.
						record.points = item.optInt("points")+"";

						record.pointType = item.optInt("pointType");
						// type defaults to 1, and only 2 marks a deduction.
						int type = item.optInt("type", 1);
						record.isDeduction = type == 2;
						records.add(record);
					}

					// With 50 or more records, a footer shows the showallitem text formatted with
					// 50.
					if (records.size() >= 50) {
						TextView footView = new TextView(
								ScoreHistoryActivity.this);
						footView.setText(String.format(
								getString(R.string.showallitem), 50));
						footView.setTextAppearance(ScoreHistoryActivity.this,
								R.style.normal_text);
						historyList.addFooterView(footView);
					}

					historyList
							.setAdapter(new ScoreHistoryAdapter(
									ScoreHistoryActivity.this, records));

					loadingLayout.setVisibility(View.GONE);
					// An empty list shows emptyView in place of the list.
					if (records.size() <= 0) {
						emptyView.setVisibility(View.VISIBLE);
						historyList.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.GONE);
						historyList.setVisibility(View.VISIBLE);
					}
					return;

				} else {
					// Any code other than 90 shows the server's description as a toast, then falls
					// through to refresh.
					String des = result.optString("description");
					Toast.makeText(ScoreHistoryActivity.this, des,
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
			}
			loadingLayout.showRefresh(true);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the spinner shows for every load,
			// including retries.
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.showLoading(true);
			loadingLayout.showRefresh(false);
		}
	}

	final class ScoreHistoryAdapter extends ArrayAdapter<ScoreRecord> {
		public ScoreHistoryAdapter(Context context, List<ScoreRecord> objects) {
			// The -1 resource is never used, because getView inflates score_history_item itself.
			super(context, -1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Recycled rows are reused; only new rows are inflated.
			if (view == null) {
				view = View.inflate(getContext(), R.layout.score_history_item,
						null);
			}
			ScoreRecord item = getItem(position);
			TextView des = (TextView) view.findViewById(R.id.des);
			TextView time = (TextView) view.findViewById(R.id.time);
			TextView sco = (TextView) view.findViewById(R.id.score);

			time.setText(item.date);
			// Deductions get the highlight style and '-', all others green and '+'; e.g. points
			// "20" with type 2 shows -20.
			if (item.isDeduction) {
				des.setText(item.description);
				sco.setTextAppearance(getContext(),
						R.style.normal_highlight_text);
				sco.setText("-" + item.points);
			} else {
				sco.setTextAppearance(getContext(), R.style.normal_green_text);
				sco.setText("+" + item.points);
				des.setText(item.description);
			}

			return view;
		}
	}

	/**
	 * Plain holder filled from one detailList item. The adapter shows only date, description,
	 * points and isDeduction.
	 */
	static final class ScoreRecord {
		int id;
		/**
		 * 操作记录展示描述
		 */
		String description;
		/**
		 * 积分操作日期
		 */
		String date;
		String points;
		boolean isDeduction;
		int pointType;

		/**
		 * 用户手机
		 */
		String phone;
	}
}
