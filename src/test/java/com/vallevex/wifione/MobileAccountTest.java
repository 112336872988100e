/*
 * Drives LoginActivity through registration and login against the server that AppHost.device()
 * returns. It sets field text directly and reads results from toasts, the activity's result code,
 * the server's stored accounts and log, and the "config" SharedPreferences. Registration first
 * shows that a 10-digit number is refused before any request, then sends a code, fails once with a
 * wrong code and succeeds with the code the server recorded. Login must save token, mobile and
 * uid, and a refused login must save nothing. The last test checks that the reset screen's button
 * swaps in a new reset fragment.
 */
package com.vallevex.wifione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.StandInServer;

/** LoginActivity's register with an SMS code, then the mobile login that saves the session. */
@RunWith(RobolectricTestRunner.class)
public class MobileAccountTest {

	@Test
	public void registerWithSmsCodeThenLogin() {
		StandInServer server = AppHost.device();
		Activity reg = Robolectric.buildActivity(LoginActivity.class).setup().get();
		reg.findViewById(R.id.btn_toregister).performClick();
		// Idling applies the switch to the register screen, so its fields exist when looked up
		// through the activity.
		shadowOf(Looper.getMainLooper()).idle();
		type(reg, R.id.et_mobile, "1380013800");
		reg.findViewById(R.id.btn_smscode).performClick();
		// Ten digits are refused on the device, so no request is made and the server holds no
		// code.
		assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastSmsCode);

		type(reg, R.id.et_mobile, "13800138000");
		reg.findViewById(R.id.btn_smscode).performClick();
		AppHost.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		type(reg, R.id.et_password, "pass1234");
		type(reg, R.id.et_smscode, "12345"); // mistyped: the server refuses, the screen stays
		reg.findViewById(R.id.btn_register).performClick();
		AppHost.waitFor(() -> "注册失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());
		// lastSmsCode is the code the server issued, so this attempt succeeds and the screen
		// finishes with RESULT_OK.
		type(reg, R.id.et_smscode, server.lastSmsCode);
		reg.findViewById(R.id.btn_register).performClick();
		AppHost.waitFor(reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		StandInServer.Mobile account = server.mobiles.get("13800138000");
		assertEquals("pass1234", account.password);

		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_mobile, "13800138000");
		type(login, R.id.et_password, "pass1234");
		login.findViewById(R.id.btn_login).performClick();
		AppHost.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The newest log entry must be the login call.
		assertEquals("wifione.Login", server.log.get(server.log.size() - 1).optString("method"));
		SharedPreferences config = AppHost.app().getSharedPreferences("config", Context.MODE_PRIVATE);
		assertEquals(account.token, config.getString("token", null));
		assertEquals("13800138000", config.getString("mobile", null));
		// The uid is stored as a base-36 string. For example, a uid of 36 is stored as "10".
		assertEquals(account.uid, Long.parseLong(config.getString("uid", "0"), 36));
	}

	/** A reply whose values carry no data.token (unknown mobile): failure toast, no session, the screen stays. */
	@Test
	public void failedLoginSavesNoSession() {
		AppHost.device();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_mobile, "13900139000");
		type(login, R.id.et_password, "nope");
		login.findViewById(R.id.btn_login).performClick();
		AppHost.waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// A refused login leaves no token key at all in the config preferences.
		assertFalse(AppHost.app().getSharedPreferences("config", Context.MODE_PRIVATE).contains("token"));
	}

	/** The reset screen's button runs the screen's own handler, which puts a fresh reset screen in place. */
	@Test
	public void resetButtonReplacesTheResetScreen() {
		FragmentManager fm = Robolectric.buildActivity(LoginActivity.class).setup().get().getSupportFragmentManager();
		Fragment reset = new NetFragmentAccountResetpwd();
		// commit only queues the transaction. Running the pending transactions makes the
		// fragment's view exist before it is used.
		fm.beginTransaction().replace(R.id.l_content, reset).commit();
		fm.executePendingTransactions();
		// The reset screen's button has the id btn_register.
		reset.getView().findViewById(R.id.btn_register).performClick();
		fm.executePendingTransactions();
		// Both checks together show that a new NetFragmentAccountResetpwd instance now fills
		// l_content.
		assertTrue(fm.findFragmentById(R.id.l_content) instanceof NetFragmentAccountResetpwd);
		assertNotSame(reset, fm.findFragmentById(R.id.l_content));
	}

	/**
	 * Sets the text without key events. The lookup goes through the activity, so the id must
	 * resolve in the layout currently shown.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
