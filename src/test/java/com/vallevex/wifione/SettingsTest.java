/*
 * Walks SettingActivity through its rows in the order a user would: the about dialog fragment, the
 * help page, the update check with its download and install intent, and log out. The server from
 * AppHost.device() answers the update checks and serves the file, and server.calls returns the
 * request bodies so the test can check what the app sent. Dialog buttons are found by label
 * through a depth-first search of the dialog's views.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.AkazamDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StandInServer;

/** The settings screen's about, help, update (check, download, install) and log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void aboutHelpUpdateAndLogout() throws Exception {
		StandInServer server = AppHost.device();
		// A portal card marks the device online, which the update flow requires before it asks the
		// server.
		server.portalCard = "W00000000001"; // online: the internet check before the update passes
		WifiUtils.setLoginOpenid("qq-openid-19");
		FragmentActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

		settings.findViewById(R.id.about_kkwifi).performClick();
		// The about dialog is a DialogFragment added under the tag "about", and it appears only
		// after its transaction runs, hence the wait.
		AppHost.waitFor(() -> settings.getSupportFragmentManager().findFragmentByTag("about") != null);
		Dialog about = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("about")).getDialog();
		assertEquals("版本：1.0.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.findViewById(R.id.tv_close).performClick();
		AppHost.waitFor(() -> !about.isShowing());

		settings.findViewById(R.id.qa_setting).performClick();
		Activity help = AppHost.follow();
		WebView helpPage = (WebView) help.findViewById(R.id.webviewhelp);
		assertEquals("http://203.0.113.10/help/index.html", shadowOf(helpPage).getLastLoadedUrl());
		assertFalse(helpPage.getSettings().getJavaScriptEnabled()); // a plain page over http: no script, no bridge
		assertNull(shadowOf(helpPage).getJavascriptInterface("openBrowser"));

		settings.findViewById(R.id.updateVersion).performClick();
		// Waits for an AkazamDialog in particular, since another dialog may be the latest while
		// the check is running.
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AkazamDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.texts(ask.getWindow().getDecorView()).contains("新版本 11"));
		click(ask, "确定");
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda keep the intent it polls for; polling ends when
		// the finished download starts the installer view.
		AppHost.waitFor(() -> (install[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		List<JSONObject> checks = server.calls("wifiupdater");
		// Index 1 is the request made by this tap; its version field joins a number and the
		// version name with "+".
		assertEquals(2, checks.size());
		assertEquals("10+1.0.0", checks.get(1).getString("version"));
		assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("stand-in update apk"));
		// The file must be complete at 8192 bytes, so the read above saw the whole download.
		assertEquals(8192, apk.length());
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		for (Dialog d : ShadowDialog.getShownDialogs()) // no "continue download?" after a finished one
			assertFalse(AppHost.texts(d.getWindow().getDecorView()).contains("是否继续下载"));

		settings.findViewById(R.id.quit_user).performClick();
		Dialog quit = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.texts(quit.getWindow().getDecorView()).contains("确定要退出当前账号吗？"));
		click(quit, "确定");
		// Logging out leaves an empty openid in WifiUtils and starts MainActivity again.
		assertEquals("", WifiUtils.getLoginOpenid());
		assertEquals(MainActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Clicks the dialog's button with this label. */
	private static void click(Dialog dialog, String label) {
		View b = find(dialog.getWindow().getDecorView(), label);
		assertNotNull(label, b);
		b.performClick();
	}

	private static View find(View v, String label) {
		// Matches only a clickable TextView whose text equals the label exactly, so a title with
		// the same words is passed over; children are searched in order, the first match wins, and
		// null means none.
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners())
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), label);
			if (f != null)
				return f;
		}
		return null;
	}
}
