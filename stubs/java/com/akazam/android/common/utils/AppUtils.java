// Stand-in for the maker's common app utilities: the version name from the PackageManager.
package com.akazam.android.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
