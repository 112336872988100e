/*
 * Drives the Me tab of MainActivity under Robolectric against the StandInServer that
 * AppHost.device starts and resets for each test. Each test seeds state, either in the server's
 * account map or in WifiUtils preferences, before it builds the activity. It then waits with
 * AppHost.waitFor, because user info, registration and sign-in answers arrive from background
 * work. Assertions read visible texts, toasts and the server's calls recorded by method name, so
 * they check both what the screen shows and what was sent.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallevex.wifione.asynctask.LoginTask;
import com.vallevex.wifione.model.AccountInfo;
import com.vallevex.wifione.model.UsageStat;
import com.vallevex.wifione.model.UserProfile;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.CircularImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.server.StandInServer;

/** Jobs 12-15: the Me tab's header, QQ and WeChat login through user.reg, the daily sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** MainActivity as MainActivity.start(context, 3) starts it. */
	private static ActivityController<MainActivity> meTab() {
		// setup() takes the activity through create, start and resume, so the tab is showing
		// before any assertion.
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 3)).setup();
	}

	/** The state a past login left: the server's account and the stored openid, name and id. */
	private static StandInServer.Account loggedIn(StandInServer server, String openid) {
		StandInServer.Account a = server.account(openid);
		// The tests call this before meTab(), so the activity starts with these stored values
		// already in place.
		WifiUtils.setLoginOpenid(openid);
		WifiUtils.setLoginUsername("小明");
		WifiUtils.setLoginUuid(a.uuid);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// Registering the package makes a PackageManager lookup for it succeed, which is what the
		// login buttons check.
		shadowOf(AppHost.app().getPackageManager()).installPackage(info);
	}

	/** Taps the avatar of the logged-out header and then a button of the login sheet. */
	private static void loginSheet(Activity main, int button) {
		main.findViewById(R.id.head_portrait).performClick();
		AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
		// The sheet must be showing before its button is looked up in the dialog's window.
		assertTrue(sheet.isShowing());
		sheet.getWindow().findViewById(button).performClick();
	}

	@Test
	public void headerShowsUserInfoFromServer() {
		StandInServer server = AppHost.device();
		StandInServer.Account a = loggedIn(server, "qq-openid-1");
		// These values are set only on the server, so a "345" in the header proves it shows the
		// fetched values and not the stored score.
		a.points = 345;
		a.kpoints = new BigDecimal("2.5");
		ActivityController<MainActivity> tab = meTab();
		Activity main = tab.get();
		// The user info answer arrives asynchronously, so the test waits for the score text before
		// the other header checks.
		AppHost.waitFor(() -> text(main, R.id.exchange_info).equals("345"));
		assertEquals("2.5", text(main, R.id.kpoint_info));
		assertEquals("小明", text(main, R.id.user_name));
		assertEquals(main.getString(R.string.kk_id, a.uuid), text(main, R.id.kk_id));
		assertEquals(View.GONE, main.findViewById(R.id.no_login).getVisibility());
		// The user.info request must carry the openid stored by loggedIn.
		assertEquals("qq-openid-1", server.calls("user.info").get(0).optString("openid"));

		// an openid the server no longer knows: its description is shown
		server.accounts.clear();
		// Pausing and resuming makes the tab fetch user info again, now for an openid the server
		// no longer holds.
		tab.pause().resume();
		AppHost.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void qqLoginRegistersAndShowsUser() throws Exception {
		StandInServer server = AppHost.device();
		Activity main = meTab().get();
		// When logged out, the score row is INVISIBLE rather than GONE.
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_login).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.user_info_score).getVisibility());

		loginSheet(main, R.id.qq_login);
		// With no QQ package installed, tapping the button only shows a toast.
		assertEquals(main.getString(R.string.tip_noQQinstall), ShadowToast.getTextOfLatestToast());

		install("com.tencent.mobileqq");
		loginSheet(main, R.id.qq_login);
		// A newly registered account starts at 100 points, which shows that registration finished.
		AppHost.waitFor(() -> text(main, R.id.exchange_info).equals("100"));
		String openid = WifiUtils.getLoginOpenid();
		assertTrue(server.accounts.containsKey(openid));
		// The default name is "QQ" plus the first six characters of the openid; for example,
		// "abcdef123" gives "QQabcdef".
		assertEquals("QQ" + openid.substring(0, 6), text(main, R.id.user_name));
		assertEquals("QQ" + openid.substring(0, 6), server.calls("user.reg").get(0).optString("nn"));
		assertEquals(main.getString(R.string.kk_id, server.accounts.get(openid).uuid), text(main, R.id.kk_id));
		assertEquals(View.VISIBLE, main.findViewById(R.id.user_info_score).getVisibility());
		ImageView avatar = (ImageView) main.findViewById(R.id.head_portrait);
		// The avatar must no longer be the default icon resource once login has loaded the user's
		// image.
		assertNotEquals(R.drawable.default_icon, shadowOf(avatar.getDrawable()).getCreatedFromResId());

		// a reply without its description still ends the login, as a failure
		Handler handler = new Handler(Looper.getMainLooper());
		// onPostExecute is protected, so it is called by reflection with a reply that has result
		// 1000 and no description.
		ReflectionHelpers.callInstanceMethod(new LoginTask(main, new UserProfile(), handler), "onPostExecute",
				ClassParameter.from(Object.class, new JSONObject().put("result", 1000)));
		// The task must still post message 70 to the handler, even though the reply lacks a
		// description.
		assertTrue(handler.hasMessages(70));

		// images that are no bitmap, a shape without a size and a colour, are taken and drawn
		GradientDrawable shape = new GradientDrawable();
		// The shape has a colour but no size, so its intrinsic size is -1; the test passes only if
		// setting and drawing these drawables throws nothing.
		shape.setColor(Color.RED);
		avatar.setImageDrawable(shape);
		CircularImageView round = new CircularImageView(main);
		round.setImageDrawable(new ColorDrawable(Color.RED));
		round.layout(0, 0, 40, 40);
		round.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void weChatLoginFetchesTokenAndProfileThenRegisters() {
		StandInServer server = AppHost.device();
		ActivityController<MainActivity> tab = meTab();
		Activity main = tab.get();
		loginSheet(main, R.id.wx_login);
		// Without the WeChat package installed, the button shows a toast and starts nothing.
		assertEquals(main.getString(R.string.tip_noinstall), ShadowToast.getTextOfLatestToast());

		install("com.tencent.mm");
		loginSheet(main, R.id.wx_login);
		// The next intent the app asked Android to start names WXEntryActivity and carries a
		// wx_code extra; launching it runs onResp.
		Intent answer = shadowOf(AppHost.app()).getNextStartedActivity();
		Activity entry = AppHost.launch(answer);
		assertTrue(entry.isFinishing());
		// onResp has stored the code from the intent for the fragment to use on resume.
		assertEquals(answer.getStringExtra("wx_code"), WifiUtils.getWxCode());

		// Resuming the tab is what consumes the stored code and begins the token, profile and
		// registration requests.
		tab.pause().resume(); // back from WeChat
		AppHost.waitFor(() -> text(main, R.id.user_name).startsWith("微信用户"));
		// The expected openid is "wx-" followed by the code from its eighth character on; for
		// example, the code "abcdefgXYZ" gives "wx-XYZ".
		String openid = "wx-" + answer.getStringExtra("wx_code").substring(7);
		assertEquals(openid, WifiUtils.getLoginOpenid());
		// The code is set to "" once used, so a later resume cannot register with it again.
		assertEquals("", WifiUtils.getWxCode());
		assertEquals(openid, server.calls("user.reg").get(0).optString("openid"));
		assertEquals("深圳", server.calls("user.reg").get(0).optString("cty"));
		AppHost.waitFor(() -> text(main, R.id.exchange_info).equals("100"));
	}

	@Test
	public void dailySignInShowsSevenDaysOnceADay() {
		StandInServer server = AppHost.device();
		loggedIn(server, "qq-openid-2");
		FragmentActivity main = meTab().get();
		AppHost.waitFor(() -> text(main, R.id.exchange_info).equals("100"));
		main.findViewById(R.id.singin_rl).performClick();
		AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("signin") != null);
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("signin");
		View v = dialog.getView();
		// The prompt is filled with day 1 and a reward of 20.
		assertEquals(main.getString(R.string.str_signin_tip, 1, 20), text(v, R.id.txt_signin_prompt));
		int[] rewards = { R.id.txt_1_dou, R.id.txt_2_dou, R.id.txt_3_dou, R.id.txt_4_dou, R.id.txt_5_dou, R.id.txt_6_dou,
				R.id.txt_7_dou };
		for (int i = 0; i < 7; i++) {
			// Rewards rise by 5 a day, from 20 on day one to 50 on day seven.
			assertEquals(main.getString(R.string.str_signin_guo, 20 + 5 * i), text(v, rewards[i]));
		}
		v.findViewById(R.id.btn_signin_ok).performClick();
		// Signing in adds the day's 20 to the 100 points, both on screen and on the server.
		assertEquals("120", text(main, R.id.exchange_info));
		assertEquals(120, server.accounts.get("qq-openid-2").points);

		main.findViewById(R.id.singin_rl).performClick();
		AppHost.waitFor(() -> "今天已经签到过了，明天再来吧".equals(ShadowToast.getTextOfLatestToast()));
		// A second sign-in on the same day is refused by the server with a toast, and the points
		// stay at 120.
		assertEquals(120, server.accounts.get("qq-openid-2").points);

		// An empty openid counts as logged out.
		WifiUtils.setLoginOpenid(""); // logged out: no request, a hint
		main.findViewById(R.id.singin_rl).performClick();
		AppHost.waitFor(() -> main.getString(R.string.str_signin_nologin).equals(ShadowToast.getTextOfLatestToast()));
		// Two calls in all, the accepted sign-in and the refused one, which proves the logged-out
		// tap sent no request.
		assertEquals(2, server.calls("user.signin").size());
	}

	/** Days listed out of their order still show their own state and reward; the dialog outlives a rotation. */
	@Test
	public void signInDaysFollowTheirIndexAndOutliveRotation() {
		AppHost.device();
		ActivityController<MainActivity> controller = meTab();
		List<UsageStat> days = new ArrayList<UsageStat>();
		// The days are added in reverse, ids 6 down to 0, and only day 0 is signed, so any layout
		// by list position would show the wrong reward or state.
		for (int i = 6; i >= 0; i--) {
			UsageStat day = new UsageStat();
			day.id = i;
			day.bean = 20 + 5 * i;
			day.signed = i == 0;
			days.add(day);
		}
		AccountInfo info = new AccountInfo();
		info.setSignBeans(days);
		new DialogFragmentSignIn(info, null).show(controller.get().getSupportFragmentManager(), "signin");
		// Recreating the activity makes the fragment manager restore the dialog under its "signin"
		// tag.
		controller.recreate();
		MainActivity main = controller.get();
		View v = main.getSupportFragmentManager().findFragmentByTag("signin").getView();
		int[] rewards = { R.id.txt_1_dou, R.id.txt_2_dou, R.id.txt_3_dou, R.id.txt_4_dou, R.id.txt_5_dou, R.id.txt_6_dou,
				R.id.txt_7_dou };
		for (int i = 0; i < 7; i++) {
			assertEquals(main.getString(R.string.str_signin_guo, 20 + 5 * i), text(v, rewards[i]));
		}
		// Day 1, the only signed day, is drawn in white after the restore.
		assertEquals(main.getResources().getColor(R.color.white), ((TextView) v.findViewById(R.id.tv_signin_1)).getCurrentTextColor());
		controller.pause().stop().destroy();
	}

	/**
	 * Same as text(Activity, int), but searches under a view such as a dialog's root.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
