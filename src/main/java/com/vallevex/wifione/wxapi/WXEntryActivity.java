/*
 * Receives results from the WeChat SDK. onCreate hands its intent to the SDK, which calls back
 * onReq or onResp, and then the activity finishes without showing anything. Only a successful auth
 * response has an effect: its code is stored through WifiUtils.
 */
package com.vallevex.wifione.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.vallevex.wifione.utils.WifiUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat's callback: a successful auth response leaves its code for NetFragmentExchange.onResume.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * "0" session, "1" timeline; set by DialogFragmentShare before a share request.
	 */
	public static String shareScene;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, WifiUtils.wxAppId, false).handleIntent(getIntent(), this);
		// Finishing in onCreate leaves no screen behind, so the user lands back in the app.
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// errCode 0 is success. Share responses, and auth that failed or was cancelled, leave the
		// stored code untouched.
		if (resp instanceof SendAuth.Resp && resp.errCode == 0) {
			WifiUtils.setWxCode(((SendAuth.Resp) resp).code);
		}
	}
}
