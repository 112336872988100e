/*
 * Turns mobile data on for the user. Before API 21 it tries a reflective call; from API 21 on, or
 * when that call throws, it starts the data roaming settings screen instead.
 */
package com.vallevex.wifione.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

public final class APNUtil {

	private final Context context;

	public APNUtil(Context context) {
		this.context = context;
	}

	/** Turns mobile data on where an app may (before Android 5), else opens the data settings. */
	public void enableMobileData() {
		if (Build.VERSION.SDK_INT < 21) {
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class).invoke(cm, true);
				return;
			} catch (Exception e) {
				// Any failure of the reflective call is logged and then falls through to the
				// settings screen.
				Logger.error("APNUtil", "setMobileDataEnabled", e);
			}
		}
		context.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
	}
}
