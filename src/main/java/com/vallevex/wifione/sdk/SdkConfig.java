/*
 * Holds the application Context in a public static field and lazily reads a whistle flag from the
 * private "config" preferences; context must be assigned before getContext or isWhistleEnabled is
 * called.
 */
package com.vallevex.wifione.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public final class SdkConfig {

	private static SdkConfig instance = null;
	/**
	 * ApplicationContext
	 */
	public static Context context;

	private Boolean whistleEnabled = null;

	public final static SdkConfig getInstance() {
		if (instance == null) {
			instance = new SdkConfig();
		}
		return instance;
	}

	public final static Context getContext() {
		if (context == null) {
			throw new RuntimeException(
					"context not initialized. call SdkConfig.Init(context) in Application");
		}
		return context;
	}

	public final boolean isWhistleEnabled() {
		// The flag is read once, defaulting to true, then cached in the field; later preference
		// changes are not seen by this instance.
		if (whistleEnabled == null) {
			SharedPreferences config = context.getSharedPreferences("config",
					Context.MODE_PRIVATE);
			whistleEnabled = config.getBoolean("whistle", true);
		}
		return whistleEnabled;
	}
}
