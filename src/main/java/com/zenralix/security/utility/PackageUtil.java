/*
 * Wraps PackageManager lookups for the other utilities: system-app tests, version name and code,
 * signature, install check, package info and label. Each lookup catches NameNotFoundException,
 * prints it and returns a fallback (false, null, 0, "" or the package name), so a missing package
 * gives a default value instead of that exception.
 */
package com.zenralix.security.utility;

import android.app.AppOpsManagerInjector;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Process;

public class PackageUtil {
	/**
	 * False when the package is not installed, because appInfo stays null.
	 */
	public static boolean isSystemApp(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return (appInfo != null && isSystemApp(appInfo));
	}

	/**
	 * True if FLAG_SYSTEM is set or the uid is below 10000, the first application uid. For
	 * example, uid 1000 counts even without the flag, while uid 10050 needs the flag.
	 */
	public static boolean isSystemApp(final ApplicationInfo appInfo) {
		// system application or system uid
		return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
				|| appInfo.uid < 10000;
	}

	/**
	 * GET_UNINSTALLED_PACKAGES also finds packages that were removed but kept their data. Returns
	 * null when the package is not found, and versionName itself may be null.
	 */
	public static String getAppVersion(PackageManager pm, String packageName) {
		String version = null;
		try {
			PackageInfo info = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES
							| PackageManager.GET_DISABLED_COMPONENTS
							| PackageManager.GET_UNINSTALLED_PACKAGES);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	public static int getAppVersionCode(PackageManager pm, String packageName) {
		int version = 0;
		try {
			PackageInfo info = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES
							| PackageManager.GET_DISABLED_COMPONENTS
							| PackageManager.GET_UNINSTALLED_PACKAGES);
			version = info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Char string of the first signature; "" when the package is not found.
	 */
	public static String getAppSignature(PackageManager pm, String packageName) {
		String signature = "";
		try {
			PackageInfo info = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES
							| PackageManager.GET_DISABLED_COMPONENTS
							| PackageManager.GET_UNINSTALLED_PACKAGES);
			signature = info.signatures[0].toCharsString();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return signature;
	}

	public static String getSelfVersion(Context context) {
		String version = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES
							| PackageManager.GET_DISABLED_COMPONENTS
							| PackageManager.GET_UNINSTALLED_PACKAGES);

			version = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * getPackageInfo either returns info or throws, so the result is true exactly when the package
	 * is found.
	 */
	public static boolean isInstalledPackage(Context context,
			String packageName) {
		boolean result = false;

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, 0);
			if (info != null) {
				result = true;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static PackageInfo getPackageInfoByName(Context context,
			String packageName) {
		PackageInfo packinfo = null;
		try {
			packinfo = context.getPackageManager().getPackageInfo(packageName,
					0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return packinfo;
	}

	/**
	 * Falls back to packageName when the package is missing or no label loads.
	 */
	public static CharSequence getLabelByPackageName(Context context,
			String packageName) {
		CharSequence label = packageName;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				if (appInfo != null) {
					label = appInfo.loadLabel(pm);

					if (label == null) {
						label = packageName;
					}
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return label;
	}

	/**
	 * Case-sensitive: "a.apk" matches, while "a.APK" and null do not.
	 */
	public static final boolean isPackageFilename(String filePath) {
		if (filePath != null && filePath.endsWith(".apk"))
			return true;
		return false;
	}

	/**
	 * Unlike isSystemApp, the uid must equal SYSTEM_UID exactly. The app is also excluded whenever
	 * AppOpsManagerInjector.isAutoStartRestriction returns true for its package.
	 */
	public static final boolean isSystemAppRestriction(ApplicationInfo app) {
		return (app.uid == Process.SYSTEM_UID || ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0))
				&& !AppOpsManagerInjector.isAutoStartRestriction(app.packageName);
	}
}
