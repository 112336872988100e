/*
 * The settings screen. It shows the logout entry only when a login openid is stored, and it sends
 * taps to back navigation, the about dialog, the help screen, a logout confirmation or an update
 * check. The update check runs on a worker thread that creates an UpdateApp and posts messages to
 * the handler in a fixed order: 101 shows the checking dialog, 102 hides it, then either 100 (with
 * the internet-access code) or 103 (the "latest version" toast). If message 100 carries code 0, a
 * dialog shows the saved update description, and its button starts the download through UpdateApp.
 */
package com.vallevex.wifione;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.vallevex.wifione.utils.SettingsStore;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.AkazamDialog;
import com.vallevex.wifione.view.MyAlertDialog;

public class SettingActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Built without a Looper, this Handler binds to the thread that creates the activity, which is
	 * the main thread. So every dialog and toast that the worker thread requests runs there.
	 */
	private Handler handler = new Handler() {

		@Override
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
			case 100://是否有更新
	             // msg.obj is the boxed int from WifiUtils.checkInternetAccess(). Only 0 leads to
	             // the update dialog; any other value shows the "check network" toast.
	             int code = ((Integer)msg.obj).intValue();
	             if(code == 0)
	             {
	                 // UpdateApp.checkUpdate saved this description before message 100 was posted.
	                 // If it is empty, the generic update text is used instead.
	                 String detail = SettingsStore.loadUpdateDescription(SettingActivity.this);
	                 if (TextUtils.isEmpty(detail))
	                 {
	                     detail = getResources().getString(
	                             R.string.is_update_down);
	                 }
	                 new MyAlertDialog.Builder(SettingActivity.this).asBuilder()
						.setTitle(R.string.update)
						.setMessage(Html.fromHtml(detail))
						.setButton(new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog,
									final int which) {
								UpdateApp ua = new UpdateApp(
										SettingActivity.this);
								// startDownload("") runs CheckUpdateTask, which asks the server
								// again and downloads only if the new reply still reports an
								// update.
								ua.startDownload("");
							}
						}).setupDefaults().show();
	             }
	             else
	             {
	            	 Toast.makeText(SettingActivity.this, "请检查网络" , Toast.LENGTH_SHORT).show();
	             }
				break;
			case 101:// start checkupdate
				((UpdateApp) msg.obj).showCheckingDialog();
				break;
			case 102:// end checkupdate
				((UpdateApp) msg.obj).dismissCheckingDialog();
				break;
			case 103:
				CharSequence toastInfo = "当前版本为最新版本！";
				((UpdateApp) msg.obj).showToast(toastInfo);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		
		// Both the logout row and its container are hidden when no login openid is stored.
		if (!TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
			findViewById(R.id.quit_user).setVisibility(View.VISIBLE);
			findViewById(R.id.quit_ll).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.quit_user).setVisibility(View.GONE);
			findViewById(R.id.quit_ll).setVisibility(View.GONE);
		}
		
		findViewById(R.id.quit_user).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.about_kkwifi).setOnClickListener(this);
		findViewById(R.id.updateVersion).setOnClickListener(this);
		findViewById(R.id.qa_setting).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.back:
			// Back opens MainActivity explicitly and then finishes, rather than only popping this
			// screen.
			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			this.finish();
			break;

		case R.id.updateVersion:
			Thread thread = new Thread() {
				 @Override
				public final void run() {
		             // Internet access is measured before the check. This value, not the result of
		             // checkUpdate, decides between the dialog and the network toast in message
		             // 100.
		             int internetAccess = WifiUtils.checkInternetAccess();
					final UpdateApp ua = new UpdateApp(SettingActivity.this);
					// The handler runs messages in posting order, so 101 and 102 always come
					// before the result message 100 or 103.
					handler.sendMessage(handler.obtainMessage(101, ua));
					if (ua.checkUpdate()) {
						handler.sendMessage(handler.obtainMessage(102, ua));
						handler.sendMessage(handler.obtainMessage(100,internetAccess));
					} else {
						handler.sendMessage(handler.obtainMessage(102, ua));
						handler.sendMessage(handler.obtainMessage(103, ua));
					}
				}
			};
			thread.start();

			break;

		case R.id.about_kkwifi:
			DialogFragmentAbout df = new DialogFragmentAbout();
			df.show(getSupportFragmentManager(), "about");
			break;

		case R.id.qa_setting:
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
		case R.id.quit_user:
			MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
			AkazamDialog alertdialog = builder.asBuilder().setTitle(R.string.tip)
					.setMessage(getResources().getString(R.string.is_or_not_quit))
					.setButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Logout runs only on OK. The cancel listener is empty, so
									// cancel just closes the dialog.
									NetFragmentExchange
											.logout(SettingActivity.this);
								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.build();
			alertdialog.show();
			break;

		default:
			break;
		}
	}

}
