/*
 * Holds static distributor and API version values and keeps the Context passed to its constructor.
 */
package com.vallevex.wifione.sdk;

import android.content.Context;

public class UpLoadInfo {

	public static int distributor = 0;
	public static String apiVersion = "1.1";
	@SuppressWarnings("unused")
	private Context context;

	public UpLoadInfo(Context context) {
		this.context = context;
	}

}
