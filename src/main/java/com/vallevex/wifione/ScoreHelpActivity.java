/*
 * Shows a fixed help page in a WebView, reusing the push_message layout. The WebViewClient blocks
 * every link the page opens and reports errors and completion to uiHandler, which shows the
 * refresh view or hides the loading layout. Tapping the loading layout reloads the same page.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallevex.wifione.view.MyLoadingLayout;

/**
 * 积分帮助
 */

public class ScoreHelpActivity extends Activity implements View.OnClickListener {
	private WebView webView;
	private MyLoadingLayout loadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.push_message);

		findViewById(R.id.btnback).setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webviewhelp);
		loadingLayout = (MyLoadingLayout) findViewById(R.id.loading_progressbar);
		loadingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.setVisibility(View.VISIBLE);
				webView.loadUrl( "http://203.0.113.10/dw/kkwifi/kk_help.html ");
				loadingLayout.showLoading(true);
				loadingLayout.showRefresh(false);
			}
		});

		webView.loadUrl( "http://203.0.113.10/dw/kkwifi/kk_help.html ");


		// 为此 WebView 提供一个处理程序，该程序能接收影响内容的各种通知和请求。
		WebViewClient webViewClient = new WebViewClient() {
			// Never reset, so after one error onPageFinished no longer hides the loading layout.
			private boolean hasError = false;

			//判断是否为本 View，返回false为本View，否则为其他浏览器
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true without loading anything keeps the help page in place, so links
				// do nothing.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Message 1 shows the refresh view; message 2 hides the loading layout.
				uiHandler.sendEmptyMessage(1);
				hasError = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!hasError) {
					uiHandler.sendEmptyMessage(2);
				}
				super.onPageFinished(view, url);
			}
		};

		// 帮助 WebView 处理各种通知、请求等事件。
		WebChromeClient webChromeClient = new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					uiHandler.sendEmptyMessage(2);
				}
			}
		};
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
	}

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive once the activity is finishing are dropped without touching its
			// views.
			if (isFinishing()) {
				return;
			}

			switch (msg.what) {
			case 1:// web uiHandler error
				loadingLayout.setVisibility(View.VISIBLE);
				loadingLayout.showLoading(false);
				loadingLayout.showRefresh(true);
				webView.setVisibility(View.GONE);
				break;
			case 2:// 停止加载
				loadingLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		// Only the back button has this listener, so any click finishes the activity.
		switch (v.getId()) {
		default:
			finish();
			break;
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
}
