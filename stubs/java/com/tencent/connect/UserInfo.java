// Stand-in for the QQ SDK's profile request: a profile derived from the session's openid.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final JSONObject profile = new JSONObject();
		try {
			if (!token.isSessionValid()) {
				profile.put("ret", 100030).put("msg", "access token invalid");
			} else {
				String id = token.getOpenId();
				profile.put("ret", 0).put("msg", "").put("nickname", "QQ" + id.substring(0, 6))
						.put("gender", (id.hashCode() & 1) == 0 ? "男" : "女")
						.put("province", "").put("city", "")
						.put("figureurl_qq_2", "http://203.0.113.10/files/avatar-" + id + ".png")
						.put("vip", 0).put("is_yellow_vip", 0).put("is_yellow_year_vip", 0)
						.put("level", 0).put("yellow_vip_level", 0);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(profile);
			}
		});
	}
}
