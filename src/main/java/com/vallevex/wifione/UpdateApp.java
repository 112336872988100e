/*
 * Asks the update server whether a newer build exists, and downloads and installs it.
 * checkUpdate() fetches synchronously and saves the description for SettingActivity's dialog.
 * startDownload() runs CheckUpdateTask, which fetches in the background; when the reply reports an
 * update, it shows a horizontal progress dialog and downloads _update.apk on a plain thread. It
 * then compares the file's MD5 with the reply's digest and opens the package installer. Dismissing
 * the progress dialog without success asks whether to download again. The instance's state is
 * shared between the UI and worker threads: progressDialog, targetFile and the downloading flag.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.vallevex.wifione.utils.JsonApi;
import com.vallevex.wifione.utils.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class UpdateApp {

	private static final String TAG = UpdateApp.class.getSimpleName();

	/**
	 * The Cancel button in the retry prompt clears this flag. The download loop checks it before
	 * writing each buffer, and once it is false the download is reported as failed.
	 */
	boolean downloading = true;
	Context context;
	ProgressDialog progressDialog;
	/**
	 * downloadApk sets this field, and the download thread later reads it for the MD5 check and
	 * the installer URI.
	 */
	File targetFile;

	public static boolean updating = false;
	private boolean cancelled = false;

	public UpdateApp(Context contextInput) {
		context = contextInput;
		cancelled = false;
	}

	public final void startDownload(final String updateurl) {
		String newUrl = updateurl;
		// Both an empty string and "-" become "", which is passed on as the update URL of the
		// server request.
		if (TextUtils.isEmpty(updateurl) || updateurl.equals("-")) {
			newUrl = "";
		}
		try {
			// execute throws RejectedExecutionException when the AsyncTask executor refuses the
			// task. In that case nothing is shown and no check happens.
			new CheckUpdateTask().execute(new String[] { newUrl });
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts as resultCode -1 with an error description. Only fetchUpdateInfo raises resultCode
	 * above 0, and only when the server reports an update.
	 */
	final class UpdateInfo {
		private int resultCode; // >0有新版本
		private String url;   //更新路径
		private String description; // 描述信息
		private String digest;     //摘要
		private int versionCode;   //版本号
		private int type;      //更新类型
		private String apkSize;

		public UpdateInfo(String desc) {
			this.resultCode = -1;
			this.url = null;
			this.description = desc;
			this.digest = null;
		}

		public int getResultCode() {
			return resultCode;
		}

		public void setResultCode(int resultCode) {
			this.resultCode = resultCode;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getDigest() {
			return digest;
		}

		public void setDigest(String digest) {
			this.digest = digest;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setApkSize(String apkSize) {
			this.apkSize = apkSize;
		}

		public void setVersionCode(int versionCode) {
			this.versionCode = versionCode;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	final class CheckUpdateTask extends AsyncTask<String, Integer, UpdateInfo> {
		UpdateInfo info;

		@Override
		protected final void onPreExecute() {
			showCheckingDialog();
		}

		@Override
		protected final UpdateInfo doInBackground(final String... params) {
			return fetchUpdateInfo(params[0]);
		}

		@Override
		protected final void onPostExecute(UpdateInfo updateInfo) {
			// The checking dialog is dismissed first. When it existed, the task stops if the
			// context is not an Activity or is finishing, because the dialogs below need a live
			// window.
			if (!cancelled) {
				if (progressDialog != null) {
					progressDialog.dismiss();

					if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
						return;
					}
				}
			}

			info = updateInfo;
			if (updateInfo.getResultCode() > 0) { // 有升级信息
				// This dialog's dismiss listener also serves as the failure prompt. Any dismiss
				// other than the success path, which detaches the listener first, asks whether to
				// continue. OK restarts the whole check and Cancel clears downloading.
				final ProgressDialog dialog = new ProgressDialog(context);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						new AlertDialog.Builder(context).setTitle(R.string.update).setMessage("是否继续下载？")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startDownload("");
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								downloading = false;
							}
						}).show();
					}
				});
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setMessage("正在下载更新");
				dialog.show();
				final String url = info.getUrl();
				final String digest = info.getDigest();
				new Thread() {
					public void run() {
						try {
							// only a file whose MD5 matches the reply's digest goes to the installer
							if (downloadApk(url, dialog) && digest.equalsIgnoreCase(md5(targetFile))) {
								// The thread waits three seconds before it opens the installer.
								sleep(3000);
								try {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setDataAndType(Uri.fromFile(targetFile),
											"application/vnd.android.package-archive");
									context.startActivity(intent);
								} catch (Exception e) {
								}
								// The listener is removed before this dismiss, so a successful
								// install does not trigger the retry prompt.
								dialog.setOnDismissListener(null);
								dialog.dismiss();
							} else {
								dialog.dismiss(); // as a failed download: asks whether to download again
							}
						} catch (Exception e) {
						}
					};
				}.start();
			} else { // 没有升级信息
				if (!cancelled) {
					// With no update, the toast shows the description: either the current-version
					// text, the server's own message or the error text.
					showToast(Html.fromHtml(updateInfo.getDescription()));
				}
			}
		}
	}

	/**
	 * This method makes a blocking network call, so it must run off the main thread, as
	 * SettingActivity's worker thread does. It saves the description when an update exists and
	 * clears it otherwise.
	 */
	public final boolean checkUpdate() {
		UpdateInfo info = fetchUpdateInfo("");
		if (info != null && info.getResultCode() > 0) {
			SettingsStore.saveUpdateDescription(context, info.getDescription());    
			return true;
		} else {
			SettingsStore.saveUpdateDescription(context, null);
			return false;
		}
	}

	/**
	 * Sends "versionCode+versionName" (for example, code 12 and name "1.2" give "12+1.2") plus
	 * "subscriberId@deviceId" and build details. A result of 1 fills every field and sets
	 * resultCode to 1. A negative result only replaces the description with the server's, and
	 * other results keep the current-version text. Any exception leaves resultCode at -1 with the
	 * error text.
	 */
	private UpdateInfo fetchUpdateInfo(String updateUrl) {
		String errorMsg = context.getString(R.string.getupdateerror);
		UpdateInfo info = new UpdateInfo(errorMsg);
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			String version = String.valueOf(pi.versionCode);
			// The description is preset to the current-version text, so a "no update" reply tells
			// the user which version they have.
			info.setDescription(String.format(context.getString(R.string.currurentversion), pi.versionName));
			version = version + "+" + pi.versionName;
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getSubscriberId() + "@" + tm.getDeviceId();
			JSONObject resultJson = JsonApi.getInstance().getWifiUpdate(version,imei,Build.VERSION.SDK, Build.MANUFACTURER,Build.MODEL, updateUrl);
			Log.d("hxy", "resultJson:"+resultJson.toString());
			if (resultJson != null) {
				int result = resultJson.getInt("result");
				if (result == 1) {
					JSONObject jo = new JSONObject(resultJson.getString("updates"));
					info.setUrl(jo.getString("oprurl"));
					info.setDigest(jo.getString("digest"));
					info.setDescription(jo.getString("descript"));
					info.setVersionCode(jo.getInt("versionCode"));
					info.setType(jo.getInt("type"));
					info.setApkSize(jo.getString("apkSize"));
					info.setResultCode(result);
				} else if (result < 0) {
					info.setDescription(resultJson.getString("description"));
				}
			} else {
				info.setDescription(context.getString(R.string.getupdateerror));
			}
		} catch (Exception e) {
			info.setDescription(context.getString(R.string.getupdateerror));
		}
		return info;
	}

	public final void showCheckingDialog() {
		// The dialog is created inside runOnUiThread, so progressDialog stays null until that
		// runnable has run. This is why dismissCheckingDialog checks it for null.
		if (!cancelled && context instanceof Activity && !((Activity) context).isFinishing()) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = ProgressDialog.show(context, null,
							context.getResources().getString(R.string.checkupdate), true, true);
				}
			});
		}
	}

	public final void dismissCheckingDialog() {
		if (!cancelled) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	public final void showToast(final CharSequence message) {
		// The toast is skipped when the context is not an Activity or is finishing, and it is
		// posted to the UI thread because callers may run elsewhere.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Reads the file in 1 KB chunks and formats each digest byte as two lowercase hex digits, so
	 * the 16-byte MD5 becomes a 32-character string. The caller compares it ignoring case.
	 */
	private static String md5(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream input = new FileInputStream(file);
		try {
			byte buffer[] = new byte[1024];
			int bytesRead;
			while ((bytesRead = input.read(buffer)) != -1) {
				md.update(buffer, 0, bytesRead);
			}
		} finally {
			input.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Writes the APK to kaikaiwifi/dl/_update.apk on mounted external storage, deleting and
	 * recreating that file empty, or otherwise to the internal _update.apk. It returns true only
	 * when the stream was read to the end without a cancel. Progress goes to the given dialog, and
	 * any exception dismisses it.
	 */
	final boolean downloadApk(String url, ProgressDialog dialog) {
		FileOutputStream targetFileStream = null;
		URL u = null;
		InputStream input = null;
		RandomAccessFile tmpFile = null;
		boolean res = false;
		try {
			targetFile = context.getFileStreamPath("_update.apk");
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File kkwifiDir = new File(sdCardDir, "kaikaiwifi/dl");
				if(!kkwifiDir.exists())kkwifiDir.mkdirs();
				targetFile = new File(kkwifiDir, "_update.apk");
				if (targetFile.exists()) {
					targetFile.delete();
				}
				if (!targetFile.exists()) {
					targetFile.createNewFile();
				}
			} else {
				// Opening and closing the stream creates the internal file. World-readable mode
				// lets other apps, including the package installer opened later, read it.
				targetFileStream = context.openFileOutput("_update.apk", Context.MODE_WORLD_READABLE);
				targetFileStream.close();
				targetFile = context.getFileStreamPath("_update.apk");
			}

			u = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestProperty("Accept-Encoding", "identity");
			long start = 0;
			tmpFile = new RandomAccessFile(targetFile, "rw");
			// A non-empty file is resumed from its current length. For example, 4096 bytes already
			// present sends "Range: bytes=4096-" and seeks to offset 4096.
			if (tmpFile.length() != 0) {
				start = tmpFile.length();
				connection.setRequestProperty("Range", "bytes=" + start + "-");
				tmpFile.seek(start);
			}
			// The dialog's maximum is the response length, which is -1 when the server does not
			// send it. Progress counts only the bytes read in this call.
			dialog.setMax(connection.getContentLength());
			input = connection.getInputStream();
			if (input != null) {
				int total = 0;
				int bytesRead = 0;
				byte buffer[] = new byte[1024];
				while ((bytesRead = input.read(buffer)) != -1) {
					if (downloading) {
						tmpFile.write(buffer, 0, bytesRead);
						total += bytesRead;
						dialog.setProgress(total);
					} else {
						break;
					}
				}
			}

			// The result is true when the loop ended with downloading still true. A cancel
			// part-way through makes it false.
			if (input == null || downloading) {
				res = true;
			} else {
				res = false;
			}
		} catch (Exception exc) {
			Log.i("test", "error=" + exc.getMessage());
			// Dismissing here triggers the dialog's retry prompt, so a failed download asks
			// whether to try again.
			dialog.dismiss();
			res = false;
		} finally {
			try {
				if (tmpFile != null) {
					tmpFile.close();
				}
			} catch (Exception e) {
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
			}
		}
		return res;
	}
	
	
}
