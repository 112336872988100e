/*
 * Discover tab fragment. All replies arrive on one Handler that is also handed to DiscoverAdapter
 * and DiscoverTask: message 16 carries the reply JSON in obj and its origin in arg1, while 18 and
 * 19 drive the loading layout and the list footer. load starts a task for the current page,
 * scrolling to the end raises page and loads the next one, and a tap on the loading layout retries
 * without the cache.
 */
package com.vallevex.wifione;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevex.wifione.adapter.DiscoverAdapter;
import com.vallevex.wifione.asynctask.DiscoverTask;
import com.vallevex.wifione.model.Discovery;
import com.vallevex.wifione.model.ExchangeRecord;
import com.vallevex.wifione.utils.ResponseParser;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.MyLoadingLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The discover tab: the banner and the discover list, loaded a page at a time by DiscoverTask.
 * The first page is shown from the cache first and the network reply replaces it and the cache.
 */
public class NetFragmentDiscover extends Fragment {
	private static final int PAGE_SIZE = 10;

	private ListView listView;
	private MyLoadingLayout loadingLayout;
	private TextView footerView;
	private final List<Discovery> items = new ArrayList<Discovery>();
	private DiscoverAdapter adapter;
	/**
	 * 1-based page requested by the next load; total is the entry count from the last parsed reply
	 * and is what ends paging.
	 */
	private int page = 1;
	private int total;
	/**
	 * Set by load and cleared only by a network reply, so a cached reply alone does not let
	 * scrolling start another load.
	 */
	private boolean loading;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 18: // 开始加载
				if (items.isEmpty()) {
					loadingLayout.setVisibility(View.VISIBLE);
					loadingLayout.showLoading(true);
					loadingLayout.showRefresh(false);
				}
				break;
			case 19: // 加载下一页
				listView.addFooterView(footerView);
				break;
			case 16: // arg1 0: cached reply, 1: network reply
				ExchangeRecord record = msg.obj == null ? null : ResponseParser.parseDiscovery((JSONObject) msg.obj);
				List<Discovery> entries = record == null ? null : record.getEntries();
				if (msg.arg1 == 1) {
					loading = false;
					listView.removeFooterView(footerView);
				}
				if (entries != null) {
					// A first page replaces the list, so the cached page and then the network page
					// each clear it; only the network page is written to the cache file.
					if (page == 1) {
						items.clear();
						if (msg.arg1 == 1) {
							WifiUtils.writeFile(new File(listView.getContext().getCacheDir(), "DISCOVERCACHE"), msg.obj.toString());
						}
					}
					items.addAll(entries);
					total = record.getTotal();
					adapter.notifyDataSetChanged();
					loadingLayout.setVisibility(View.GONE);
				} else if (msg.arg1 == 1) {
					// A failed later page moves page back, so the next scroll to the end asks for
					// the same page again. A failed first page with nothing shown offers the
					// refresh control instead.
					if (page > 1) {
						page--;
					} else if (items.isEmpty()) {
						loadingLayout.showLoading(false);
						loadingLayout.showRefresh(true);
					}
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_discover, container, false);
		listView = (ListView) view.findViewById(R.id.discover_list);
		loadingLayout = (MyLoadingLayout) view.findViewById(R.id.loading_progressbar);
		footerView = new TextView(getActivity());
		footerView.setText(R.string.loading);
		footerView.setGravity(Gravity.CENTER);
		adapter = new DiscoverAdapter(items, getActivity(), handler);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads only on reaching the end while entries remain unloaded. Example: total 25
				// with PAGE_SIZE 10 loads pages 1 to 3; after page 3 items holds 25, no longer
				// below total, and paging stops.
				if (!loading && items.size() > 0 && items.size() < total
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					page++;
					load(true);
				}
			}
		});
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load(true);
			}
		});
		// The first load is the only one that passes noCache false.
		load(false);
		return view;
	}

	private void load(boolean noCache) {
		loading = true;
		new DiscoverTask(getActivity(), handler, noCache).execute(page, PAGE_SIZE);
	}
}
