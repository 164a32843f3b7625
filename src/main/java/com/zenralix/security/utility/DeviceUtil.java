/*
 * Holds device and build facts as static fields. The final ones are copied from the platform Build
 * classes when the class loads, while app version, version type, ANDROID_ID and the debug flag are
 * filled by init. init must run before those fields are read; AnalyticsUtil.init relies on
 * IS_DEBUGABLE. getAndroidId hashes the cached ANDROID_ID the same way CommonParamUtil.getDeviceId
 * hashes a freshly read one.
 */
package com.zenralix.security.utility;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;

import miui.os.Build;
import miui.text.ExtraTextUtils;

public class DeviceUtil {
	public static final String MODEL = android.os.Build.MODEL;
	public static final int SDK_INT = android.os.Build.VERSION.SDK_INT;
	public static final String DEVICE_NAME = android.os.Build.DEVICE;
	public static final String VENDOR = android.os.Build.MANUFACTURER;
	public static final String BUILD_FINGERPRINT = android.os.Build.FINGERPRINT;
	public static final String MIUI_VERSION = android.os.Build.VERSION.INCREMENTAL;
	public static final boolean IS_ALPHA_BUILD = Build.IS_ALPHA_BUILD;
	public static final boolean IS_STABLE_VERSION = Build.IS_STABLE_VERSION;
	public static final boolean IS_INTERNATIONAL_BUILD = Build.IS_INTERNATIONAL_BUILD;
	public static final boolean IS_DEVELOPMENT_VERSION = Build.IS_DEVELOPMENT_VERSION;

	public static String APP_VERSION;
	public static String APP_VERSION_CODE;

	public static String MIUI_VERSION_TYPE;

	public static String ANDROID_ID;
	public static boolean IS_DEBUGABLE;

	private static String DEBUG_FLAG_FILENAME = "debug.flag";

	/**
	 * Debug mode turns on simply because a file named debug.flag exists in the app's cache
	 * directory; its contents are never read.
	 */
	public static void init(Context context) {
		APP_VERSION = PackageUtil.getAppVersion(context.getPackageManager(),
				context.getPackageName());
		APP_VERSION_CODE = String.valueOf(PackageUtil
				.getAppVersionCode(context.getPackageManager(),
						context.getPackageName()));
		// Same precedence as CommonParamUtil.getVersionType, but it writes "dev" and defaults to
		// "stable" when no flag is set.
		if (IS_STABLE_VERSION) {
			MIUI_VERSION_TYPE = "stable";
		} else if (IS_ALPHA_BUILD) {
			MIUI_VERSION_TYPE = "alpha";
		} else if (IS_DEVELOPMENT_VERSION) {
			MIUI_VERSION_TYPE = "dev";
		} else {
			MIUI_VERSION_TYPE = "stable";
		}
		ANDROID_ID = getId(context);
		IS_DEBUGABLE = false;

		File file = new File(context.getCacheDir(), DEBUG_FLAG_FILENAME);
		if (file.exists()) {
			IS_DEBUGABLE = true;
		}
	}

	/**
	 * Returns "" if init has not run, if ANDROID_ID was empty, or if hashing throws.
	 */
	public static String getAndroidId(String secretKey) {
		String deviceId = "";
		if (!TextUtils.isEmpty(ANDROID_ID)) {
			try {
				deviceId = ExtraTextUtils
						.toHexReadable(miui.security.DigestUtils.get(ANDROID_ID
								+ "-" + secretKey, "MD5"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deviceId;
	}

	public static String getRegion() {
		return miui.os.Build.getRegion();
	}

	/**
	 * Falls back to "zh" when the property is unset; getNetworkCountry below does the same.
	 */
	public static String getLocalLanguage() {
		return SystemProperties.get("ro.product.locale.language", "zh");
	}

	public static String getNetworkCountry() {
		return SystemProperties.get("gsm.operator.iso-country", "zh");
	}

	private static String getId(Context context) {
		String androidId = "";
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(androidId))
			androidId = "";
		return androidId;
	}

}
