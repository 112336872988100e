// Stand-in for the QQ SDK's entry point: sign-in grants a session for an openid stable on this device; share reports success.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

public class Tencent {
	private static Tencent instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final QQToken token;
	private final String openId;

	private Tencent(String appId, Context context) {
		token = new QQToken(appId);
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		openId = md5(appId + ":" + (device != null ? device : UUID.randomUUID().toString()));
	}

	/** One instance per app id, as the SDK keeps. */
	public static synchronized Tencent createInstance(String appId, Context context) {
		if (instance == null || !instance.token.getAppId().equals(appId))
			instance = new Tencent(appId, context.getApplicationContext());
		return instance;
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public QQToken getQQToken() {
		return token;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		String accessToken = md5(openId + UUID.randomUUID()), expiresIn = "7776000";
		token.setOpenId(openId);
		token.setAccessToken(accessToken, expiresIn);
		try {
			complete(listener, new JSONObject().put("ret", 0).put("openid", openId)
					.put("access_token", accessToken).put("expires_in", expiresIn));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void logout(Context context) {
		token.setAccessToken(null, null);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		try {
			complete(listener, new JSONObject().put("ret", 0));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void complete(final IUiListener listener, final Object response) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}

	private static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032X", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
