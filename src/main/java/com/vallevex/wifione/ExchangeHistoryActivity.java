/*
 * Lists the signed-in user's exchange records, fetched through JsonApi. onCreate takes the login
 * openid as the token and starts HistoryLoadTask when the token is non-empty. Without a token, or
 * after any failed load, MyLoadingLayout shows its refresh state, and tapping it starts the task
 * again. On result 200 the task turns the "items" array into ExchangeRecord objects for
 * ExchangeHistoryAdapter. The adapter renders each row and offers a long-press copy of the
 * record's content to the clipboard.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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

public class ExchangeHistoryActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Takes the token as its single parameter. The network call runs in doInBackground, and all
	 * view changes happen in onPreExecute and onPostExecute on the main thread.
	 */
	final class HistoryLoadTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {

			return JsonApi.getInstance().getExchangeHistory(
                    ExchangeHistoryActivity.this,
					params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject operateResult) {
			// Both indicators are cleared first, and the branches below then choose between the
			// list, the empty view and the refresh control.
			loadingLayout.showRefresh(false);
			loadingLayout.showLoading(false);

			// Once the activity is finishing, the result is dropped without touching any views.
			if (isFinishing()) {
				return;
			}
			try {
				if (operateResult != null) {
					Log.d("hxy", "GetExchangeHistroy -> result: "
							+ operateResult.toString());
				}

				// A null response or a missing "items" array throws inside this try, lands in the
				// catch, and ends with the refresh control shown.
				int result = operateResult.optInt("result");
				if (result == 200) {
					JSONArray items = operateResult.optJSONArray("items");
					List<ExchangeRecord> historys = new ArrayList<ExchangeRecord>();
					for (int i = 0; i < items.length(); ++i) {
						JSONObject item = items.getJSONObject(i);
						ExchangeRecord record = new ExchangeRecord();
						record.points = item.optString("points");
						record.status = item.optString("status");
						record.date = item.optString("operateDate");
						record.description = item.optString("description");
						record.content = item.optString("content");
						historys.add(record);
					}

					// At 50 or more records, a footer is added with 50 formatted into showallitem.
					if (historys.size() >= 50) {
						final TextView footer = new TextView(
								ExchangeHistoryActivity.this);
						footer.setText(String.format(
								getString(R.string.showallitem), 50));
						footer.setTextAppearance(ExchangeHistoryActivity.this,
								R.style.normal_text);
						historyList.addFooterView(footer);
					}
					historyList.setAdapter(new ExchangeHistoryAdapter(
							ExchangeHistoryActivity.this, historys));
					// Success hides the loading layout entirely. With zero records, the empty view
					// takes the list's place.
					loadingLayout.setVisibility(View.GONE);
					if (historys.size() <= 0) {
						emptyView.setVisibility(View.VISIBLE);
						historyList.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.GONE);
						historyList.setVisibility(View.VISIBLE);
					}
					// Returning here is what keeps the refresh control hidden after a successful
					// load.
					return;
				}
				// Any other result code shows the server's description as a long toast, then falls
				// through to the refresh control.
				String tip = operateResult.optString("description");
				Toast.makeText(ExchangeHistoryActivity.this, tip, Toast.LENGTH_LONG).show();

			} catch (Exception e) {
				Log.w("ExchangeHistory", "GetExchangeHistory failed", e);
			}
			loadingLayout.showRefresh(true);
		}

		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.showLoading(true);
			loadingLayout.showRefresh(false);
		}
	}

	final class ExchangeHistoryAdapter extends ArrayAdapter<ExchangeRecord> {

		public ExchangeHistoryAdapter(Context context,
				List<ExchangeRecord> objects) {
			// The resource id of -1 is never used, because getView inflates exchange_history_item
			// itself instead of calling the superclass.
			super(context, -1, objects);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view in a row is set below on each call.
			if (convertView == null) {
				convertView = View.inflate(getContext(),
						R.layout.exchange_history_item, null);
			}

			final ExchangeRecord record = getItem(position);
			final TextView descView = (TextView) convertView
					.findViewById(R.id.des);
			final TextView timeView = (TextView) convertView
					.findViewById(R.id.time);
			final TextView usageView = (TextView) convertView
					.findViewById(R.id.usage);
            final TextView contentView = (TextView) convertView
                    .findViewById(R.id.content);

			// An empty content hides the view, so a recycled row never shows another record's
			// content.
			if (!TextUtils.isEmpty(record.content)){
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(record.content);
                contentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The orange highlight marks the pressed text while the copy dialog is
                        // open. onDismiss below restores the grey.
                        contentView.setTextColor(Color.parseColor("#FFf67b17"));

                        AlertDialog copyDialog = new AlertDialog.Builder(ExchangeHistoryActivity.this).setItems(new String[]{"复制"},
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The final record captured at bind time supplies the
                                        // text, so the copied content matches the row that was
                                        // long-pressed.
                                        String text = record.content; //得到当前的文字
                                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        cm.setPrimaryClip(ClipData.newPlainText(null, text));
                                        Toast.makeText(ExchangeHistoryActivity.this, "内容已复制", Toast.LENGTH_SHORT).show();
                                    }
                                }

                        ).show();
                        copyDialog.setCanceledOnTouchOutside(true);
                        // The grey is restored on any dismissal, whether the item was chosen or
                        // the dialog was cancelled.
                        copyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                contentView.setTextColor(Color.parseColor("#8a8a8a"));
                            }
                        });
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
            }else{
                contentView.setVisibility(View.GONE);
            }
				
			timeView.setText(record.date);
			descView.setText(record.description);
			usageView.setText(record.status);
			
			return convertView;
		}
	}

	/**
	 * Holds the fields as strings taken straight from the JSON item. optString yields an empty
	 * string for a missing key.
	 */
	static final class ExchangeRecord {
		String points;
		String status;
		String date;
		String description;
        String content;
	}

	private ListView historyList;
	private MyLoadingLayout loadingLayout;
	private TextView emptyView;

	/**
	 * The login openid, sent as the only request parameter.
	 */
	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		token = WifiUtils.getLoginOpenid();

		setContentView(R.layout.exchange_history);
		findViewById(R.id.btnback).setOnClickListener(this);

		historyList = (ListView) findViewById(R.id.history);
		emptyView = (TextView) findViewById(R.id.empty);
		loadingLayout = (MyLoadingLayout) findViewById(R.id.loading_progressbar);
		
		// Tapping the loading layout retries, but only when a token exists.
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(token)) {
					new HistoryLoadTask().execute(token);
				}
			}
		});

		if (!TextUtils.isEmpty(token)) {
			new HistoryLoadTask().execute(token);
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

	/**
	 * Id 0 builds a spinner ProgressDialog with the loading message. Any other id returns null.
	 */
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
			new HistoryLoadTask().execute(token);
			return;
		}
	}

}
