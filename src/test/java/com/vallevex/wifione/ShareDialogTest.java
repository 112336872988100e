/*
 * Checks the share dialog that MainActivity shows once the user goes online on a ChinaNet hotspot.
 * online() resets static share and countdown state, joins the network, sends a connected broadcast
 * and taps the status strip, which brings up the "share" fragment. The test then taps WeChat
 * before and after the package is installed, then QQ, then close. tearDown ends the activity and
 * the AppHost session after each test, so the next test starts from the same state.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.vallevex.wifione.utils.BeanCountdownManager;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.server.StandInServer;

/** The share dialog after going online on an operator hotspot. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
	private StandInServer server;
	private ActivityController<MainActivity> main;

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		AppHost.endSession(server);
	}

	/** Online on ChinaNet the way the user gets there: connected, need-auth strip tapped. */
	private void online() {
		// Static fields outlive a test within one JVM, so sharing and sharedSsid are reset;
		// otherwise the dialog could count as already shown for this network.
		DialogFragmentShare.sharing = false;
		DialogFragmentShare.sharedSsid = "unknown";
		// as in a fresh process: no countdown left, no report under way
		BeanCountdownManager.getInstance().resetCountdown();
		BeanCountdownManager.getInstance().balanceRequestRunning = false;
		server = AppHost.device();
		server.account("qq-share");
		WifiUtils.setLoginOpenid("qq-share");
		AppHost.join("ChinaNet", AppHost.CHINANET_BSSID);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		AppHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		final TextView title = (TextView) main.get().findViewById(R.id.tv_title);
		// The score rises only after the connection is reported, and the title must end in the
		// connected text, so the tap below meets the need-auth state.
		AppHost.waitFor(() -> WifiUtils.getScore() > 0 && title.getText().toString().endsWith("已连接"));
		main.get().findViewById(R.id.net_state_layout).performClick();
		// The title changing to the authenticated text is what brings up the share dialog.
		AppHost.waitFor(() -> title.getText().toString().equals("ChinaNet已认证"));
	}

	private static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// The shadow package manager adds the package, so the app's check for WeChat finds it.
		shadowOf(AppHost.app().getPackageManager()).installPackage(info);
	}

	@Test
	public void sharesToWeChatSessionAndQq() {
		online();
		DialogFragment share = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("share");
		assertTrue(share.getDialog().isShowing());

		share.getView().findViewById(R.id.wx_share).performClick();
		assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

		install("com.tencent.mm");
		share.getView().findViewById(R.id.wx_share).performClick();
		// Running the main looper lets posted work start WXEntryActivity before the started intent
		// is read.
		ShadowLooper.idleMainLooper();
		Intent wx = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
		assertEquals(SendMessageToWX.TYPE, wx.getIntExtra("wx_type", 0));
		assertTrue(wx.getStringExtra("wx_transaction").startsWith("webpage"));
		// The scene is kept as the string "0" in WXEntryActivity's static field.
		assertEquals("0", WXEntryActivity.shareScene);

		// the QQ stand-in only reports success, which the app leaves unanswered: nothing to see but no failure
		share.getView().findViewById(R.id.qq_share).performClick();

		share.getView().findViewById(R.id.close_share).performClick();
		ShadowLooper.idleMainLooper();
		// Closing also resets the static sharing flag; the dialog may be null once the fragment is
		// removed, so either outcome passes.
		assertFalse(DialogFragmentShare.sharing);
		assertTrue(share.getDialog() == null || !share.getDialog().isShowing());
	}
}
