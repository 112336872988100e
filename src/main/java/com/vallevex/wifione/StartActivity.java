/*
 * The launch screen. If the guide has not been seen yet, it forwards to SplashActivity. Otherwise
 * it replays impression tracking from a cached ad JSON, shows a cached open-ad image as the
 * background while the ad has not expired (and deletes the image once it has), turns WiFi on, and
 * after two seconds opens MainActivity. Tapping the ad sends click tracking and then routes by
 * redirect type: "10" to "40" open MainActivity on tabs 0 to 3, and any other type opens the ad
 * URL in PushMessageActivity.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.vallevex.wifione.model.Option;
import com.vallevex.wifione.model.TabConfig;
import com.vallevex.wifione.utils.HttpFileUtil;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.ResponseParser;
import com.vallevex.wifione.utils.WifiUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {

	/**
	 * This flag is shared by the ad click listener and the delayed runnable. Setting it stops the
	 * two-second timer from also opening MainActivity.
	 */
	boolean adClicked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		Logger.debug("TRACK", "StartActivity_onCreate");

		if (!WifiUtils.isSplashShown()) {// 欢迎引导页是否显示
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		} else {

			/**
			 * 发送曝光追踪
			 */
			try {
				// The cache file holds the ad reply JSON. Every Option parsed from it gets its
				// "imp" tracking URLs sent on each launch.
				File openAdFile = new File(getCacheDir(), "openad_cachetag");
				if (openAdFile.exists()) {
					String openAdStr = HttpFileUtil.readFile(openAdFile);
					JSONObject jsonObject = new JSONObject(openAdStr);
					List<Option> options = ResponseParser.parseTracks(jsonObject);
					for (int i = 0; i < options.size(); i++) {
						HttpFileUtil.sendTrackingUrls(getApplication(), options.get(i), "imp");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				long expire = WifiUtils.getOpenAdExpire();
				// The expiry is a millisecond timestamp. An ad whose expiry equals the current
				// time still counts as valid.
				if (expire >= System.currentTimeMillis()) {
					// 本地存在
					String fileName = getFileStreamPath("openad").getAbsolutePath();
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// 仅解析边界宽和高
					opts.inJustDecodeBounds = true;
					// The first decode only measures the image into opts. calculateInSampleSize
					// then gets those bounds and the screen size, and the second decode reuses the
					// same opts with inJustDecodeBounds off to build the bitmap.
					BitmapFactory.decodeFile(fileName, opts);
					HttpFileUtil.calculateInSampleSize(opts, getWindowManager()
							.getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
					opts.inJustDecodeBounds = false;

					Bitmap bitmap = BitmapFactory.decodeFile(fileName, opts);
					// If the image fails to decode, the screen gets no background and no click
					// handler and simply waits for the timer.
					if (bitmap != null) {
						findViewById(R.id.start).setBackgroundDrawable(
								new BitmapDrawable(getResources(), bitmap));

						// click事件
						findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								try {
									File openAdFile = new File(getCacheDir(), "openad_cachetag");
									if (openAdFile.exists()) {
										String openAdStr = HttpFileUtil.readFile(openAdFile);
										JSONObject jsonObject = new JSONObject(openAdStr);
										List<Option> options = ResponseParser.parseTracks(jsonObject);
										for (int i = 0; i < options.size(); i++) {
											HttpFileUtil.sendTrackingUrls(getApplication(), options.get(i),
													"clk");
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								String openAdType = WifiUtils.getOpenAdRedirectType();
								adClicked = true;
								// The redirect type picks a MainActivity tab. For example, "30"
								// opens tab 2.
								if ("10".equals(openAdType)) {
									MainActivity.start(StartActivity.this, 0);
								} else if ("20".equals(openAdType)) {
									MainActivity.start(StartActivity.this, 1);
								} else if ("30".equals(openAdType)) {
									MainActivity.start(StartActivity.this, 2);
								} else if ("40".equals(openAdType)) {
									MainActivity.start(StartActivity.this, 3);
								} else {
									String openAdUrl = WifiUtils.getOpenAdUrl();
									if (!TextUtils.isEmpty(openAdUrl)) {
										// 广告位连接
										Intent intent = new Intent(StartActivity.this,
												PushMessageActivity.class);
										TabConfig push = new TabConfig();
										push.tabUrl = openAdUrl;
										push.tabName = "KKWiFi";
										intent.putExtra("message", push);
										intent.putExtra("from", 0);
										startActivity(intent);

										// Each click on a URL ad raises the stored click count by
										// one and records the current time.
										final int num = WifiUtils.getOpenAdClickNum();
										final long time = System
												.currentTimeMillis();
										WifiUtils.saveOpenAdClick(num + 1, time);
									} else {
										// With no URL, the flag goes back to false. The activity
										// still finishes below, and the pending timer then opens
										// MainActivity.
										adClicked = false;
									}

								}
								StartActivity.this.finish();

							}
						});

					}

				} else {
					// Once the ad has expired, the stored image is removed so it is not shown
					// again.
					File file = getFileStreamPath("openad");
					if (file.exists()) {
						file.delete();
					}
				}
			} catch (Exception e) {
			}
			// 打开wifi
			if (!WifiUtils.isWifiEnabled())
				WifiUtils.enableWifi();


			// The Handler is created on the main thread, so after 2000 ms the runnable checks
			// adClicked there. The check matters because a click may already have routed
			// elsewhere.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!adClicked) {
						Intent intent = new Intent(StartActivity.this, MainActivity.class);
						startActivity(intent);
						StartActivity.this.finish();
					}

				}
			}, 2000);

		}
	}

	/**
	 * The lifecycle overrides only write a TRACK log line around the superclass call.
	 */
	@Override
	protected void onDestroy() {
		Logger.debug("TRACK", "StartActivity_onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Logger.debug("TRACK", "StartActivity_onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Logger.debug("TRACK", "StartActivity_onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.debug("TRACK", "StartActivity_onResume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		Logger.debug("TRACK", "StartActivity_onStart");
		super.onStart();
	}

}
