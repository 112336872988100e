/*
 * Shows the user's point totals and a paged list of charge records. The data is fetched through
 * SdkRequestTask, and the handler answers by message code: 18 shows the loading layout, 19 hides
 * it, 20 shows a retry state, and 67 carries the JSON response. Each request passes "0" and a row
 * count of pageIndex * 10, so every response replaces the whole list rather than adding one page.
 * The response sets pageCount and totalCount, which onFooterRefresh and onResume read to choose
 * the next request. The back button and the back key both start MainActivity and finish this
 * screen.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallevex.wifione.adapter.ChargeRecordAdapter;
import com.vallevex.wifione.asynctask.SdkRequestTask;
import com.vallevex.wifione.model.ChargeRecord;
import com.vallevex.wifione.model.GoodsPage;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.MyLoadingLayout;
import com.vallevex.wifione.view.PullToRefreshView;

import java.util.List;

import org.json.JSONObject;

public class WelfareCommuneActivity extends Activity implements
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

	private static final String TAG = WelfareCommuneActivity.class
			.getSimpleName(); // TAG
	private ImageView backButton; // back
	private TextView timeBeanNumText;
	private TextView visibleKbText;
	private ListView exchangeList;
	private ChargeRecordAdapter adapter;

	private boolean dataLoaded = false;
	boolean loading = false;
	private MyLoadingLayout loadingLayout;

	private TextView noDataText; // Empty display
	private LinearLayout footerLayout;

	/**
	 * Item count last reported by the server; it stays 0 until the first successful response.
	 */
	private int totalCount;

	private PullToRefreshView refreshView;

	/**
	 * Number of 10-row pages, rounded up from the item count. While it is still 0, the first
	 * footer pull makes pageIndex 2, which exceeds it, so the end-of-data path runs before any
	 * data has arrived.
	 */
	private int pageCount = 0;

	/**
	 * One-based count of pages requested so far; only onFooterRefresh changes it, and only upward.
	 */
	int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welfare_commune);
		backButton = (ImageView) findViewById(R.id.btnback);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelfareCommuneActivity.this,
						MainActivity.class);
				startActivity(intent);
				WelfareCommuneActivity.this.finish();
			}
		});
		noDataText = (TextView) findViewById(R.id.no_data);
		refreshView = (PullToRefreshView) findViewById(R.id.refresh_body);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);

		timeBeanNumText = (TextView) findViewById(R.id.my_time_bean_num);
		visibleKbText = (TextView) findViewById(R.id.my_visible_kb);
		exchangeList = (ListView) findViewById(R.id.lv_exchange_list);
		loadingLayout = (MyLoadingLayout) findViewById(R.id.loading_progressbar);
		exchangeList.setSelector(R.color.transparent);
		loadingLayout.setVisibility(View.GONE);
		loadingLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loading = true;
				SdkRequestTask requestTask = new SdkRequestTask(
						WelfareCommuneActivity.this, handler);
				requestTask.execute("0", pageIndex * 10 + "");
			}
		});

		// Tapping the loading layout, which message 20 shows in its retry state, repeats the
		// request for all pageIndex * 10 rows.
		loadingLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SdkRequestTask requestTask = new SdkRequestTask(
						WelfareCommuneActivity.this, handler);
				requestTask.execute("0", pageIndex * 10 + "");
			}
		});

		/**
		 * handle exchange history btn click
		 */
		findViewById(R.id.to_exchange_history).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent toHistory = new Intent(
								WelfareCommuneActivity.this,
								ExchangeHistoryActivity.class);
						startActivity(toHistory);
					}
				});
	}

	@Override
	public void onFooterRefresh() {
		// The index grows before the check and is not rolled back. With pageCount 3, a pull at
		// pageIndex 3 makes it 4 and posts message 67 with a null object. The handler's null
		// branch then shows the no-more footer and locks both pull directions.
		pageIndex = pageIndex + 1;
		if (pageIndex > pageCount) {	
			handler.sendMessage(handler.obtainMessage(67,
					null));
		} else {
			loading = true;
			SdkRequestTask requestTask = new SdkRequestTask(
					WelfareCommuneActivity.this, handler);
			// Asks for the rows of every page so far, pageIndex * 10, as the other requests do.
			requestTask.execute("0", pageIndex * 10 + "");
		}
	}

	@Override
	public void onHeaderRefresh() {
		// Pulling down reloads nothing; it only resets the header and footer.
		stopRefresh();
	}

	private void stopRefresh() {
		refreshView.resetFooter();
		refreshView.resetHeader();
	}

	/**
	 * A request is sent on every resume, including a return from the history screen. The footer is
	 * created once, in the else branch. handler's null-response path uses footerLayout, so that
	 * path expects this branch to have run first.
	 */
	@Override
	protected void onResume() {
		loading = true;
		// judge whether load more
		if ((pageIndex * 10 > totalCount && pageIndex > 1)) {
			// Reached when more rows would be asked for than exist: pageIndex 3 and totalCount 25
			// give 30 > 25, so only 25 rows are requested. On the first page, pageIndex * 10 is
			// always used.
			SdkRequestTask requestTask = new SdkRequestTask(
					WelfareCommuneActivity.this, handler);
			requestTask.execute("0", totalCount + "");
		} else {
			SdkRequestTask requestTask = new SdkRequestTask(
					WelfareCommuneActivity.this, handler);
			requestTask.execute("0", pageIndex * 10 + "");

			// Guarded so that repeated resumes add the footer only once.
			if (footerLayout == null) {
				footerLayout = new LinearLayout(this);
				footerLayout.setOrientation(LinearLayout.VERTICAL);
				AbsListView.LayoutParams footerParam = new AbsListView.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				footerLayout.setGravity(Gravity.CENTER);
				footerLayout.setLayoutParams(footerParam);
				LinearLayout.LayoutParams footerTextValuesParam = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				footerTextValuesParam.setMargins(0, 5, 0, 5);
				// set empty result text
				TextView emptyText = new TextView(this);
				emptyText.setText("没有更多加载项");
				emptyText.setGravity(Gravity.CENTER);
				emptyText.setTextSize(WifiUtils.dpToPx(7.0f));
				emptyText.setTextColor(getResources().getColor(R.color.gray_text));
				emptyText.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				footerLayout.addView(emptyText, footerTextValuesParam);

				footerLayout.setVisibility(View.GONE);
				// Hidden until the end-of-data path runs; passed as not selectable, so taps on it
				// are not treated as item clicks.
				exchangeList.addFooterView(footerLayout, null, false);
			}
		}

		// Redraws the rows of the current adapter while the new request is still pending.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// Messages that arrive after the screen begins finishing are dropped, so the views of
			// a closing activity are not touched.
			if (!isFinishing()) {
				switch (msg.what) {
				case 18: // loading
					if (loadingLayout != null) {
						loadingLayout.setVisibility(View.VISIBLE);
						loadingLayout.showRefresh(false);
						loadingLayout.showLoading(true);
					}
					noDataText.setVisibility(View.GONE);
					break;
				case 19: // loaded
					loadingLayout.setVisibility(View.GONE);
					noDataText.setVisibility(View.GONE);
					break;
				case 20: // load failed
					// If rows are already shown, a failure keeps them and is turned into message
					// 19, which hides the loading layout instead of showing the retry state.
					if (adapter != null && exchangeList.getCount() > 0) {
						handler.sendEmptyMessage(19);
						break;
					}
					loadingLayout.setVisibility(View.VISIBLE);
					loadingLayout.showRefresh(true);
					loadingLayout.showLoading(false);
					noDataText.setVisibility(View.GONE);
					break;
				case 67: // server response
					try {
						JSONObject json = (JSONObject) msg.obj;
						loading = false;
						noDataText.setVisibility(View.GONE);
						if (json != null) {
							int resultCode = json.optInt("result");
							if (resultCode == 200) {
								GoodsPage goodsPage = GoodsPage.parse(json);
								if (goodsPage != null) {
									// Ceiling division by 10: 25 items give 25 % 10 = 5, so 2 + 1
									// = 3 pages; 30 items give exactly 3.
									if (goodsPage.itemCount % 10 == 0) {
										pageCount = goodsPage.itemCount / 10;
									} else {
										pageCount = goodsPage.itemCount / 10 + 1;
									}
									totalCount = goodsPage.itemCount;
									// Concatenated into a String because setText with an int would
									// be taken as a string resource id.
									timeBeanNumText.setText(goodsPage
											.userPoints + "");
									visibleKbText.setText(goodsPage.kpoints);
									List<ChargeRecord> records = goodsPage.items;
									if (records != null && records.size() > 0) {
										handler.sendEmptyMessage(19);
										// A fresh adapter over the full row list replaces the
										// previous one, since each request already covers every
										// page loaded so far.
										adapter = new ChargeRecordAdapter(
												WelfareCommuneActivity.this, records);
										exchangeList.setAdapter(adapter);
										dataLoaded = true;
									} else {
										handler.sendEmptyMessage(19);
										noDataText.setVisibility(View.VISIBLE);
									}
								}
								// Runs for any 200 response, even when GoodsPage.parse returns
								// null, but not for other result codes.
								stopRefresh();
							} else {
								// For other result codes, the server's description is shown as a
								// toast and the failure path runs.
								String msgStr = json.optString("description");
								Toast.makeText(WelfareCommuneActivity.this,
										msgStr, Toast.LENGTH_LONG).show();
								handler.sendEmptyMessage(20);
							}

							// After a later page loads, jumps to that page's first row: pageIndex
							// 3 selects row (3 - 1) * 10 = 20. This runs for any non-null
							// response, whatever its result code.
							if (pageIndex > 1 && pageIndex <= pageCount) {
								exchangeList.setSelection((pageIndex - 1) * 10);
							}
						} else {
							// Reached for a null response, including the one onFooterRefresh posts
							// when no pages remain.
							handler.sendEmptyMessage(20);
							refreshView.lockHeader();
							refreshView.lockFooter();
							footerLayout.setVisibility(View.VISIBLE);
							stopRefresh();
						}
					} catch (Exception ex) {
						// A cast or parse failure is printed and dropped, leaving the screen in
						// whatever state it had reached.
						ex.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 acts only on the first press, not on auto-repeat while the key is held;
		// returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
