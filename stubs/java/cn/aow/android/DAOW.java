// Stand-in for the DAOW ad offer wall: show() only toasts.
package cn.aow.android;

import android.content.Context;
import android.widget.Toast;

public class DAOW {
	private static DAOW instance;
	private String userId;

	public static synchronized DAOW getInstance(Context context) {
		if (instance == null)
			instance = new DAOW();
		return instance;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void show(Context context) {
		Toast.makeText(context, "积分墙: " + userId, Toast.LENGTH_SHORT).show();
	}
}
