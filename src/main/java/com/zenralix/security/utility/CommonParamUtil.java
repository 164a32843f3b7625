/*
 * Assembles the common request parameters (device, carrier, region, system version, app version,
 * build type, hashed device id, CTA flag and language) into a map. It can hand that map out as a
 * query string or as a NameValuePair list. getCommonParamMap is the single source, and the other
 * builders only reformat it; AnalyticsUtil also uses getDeviceId for sampling. Most lookups catch
 * their exceptions and fall back to an empty or default value.
 */
package com.zenralix.security.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenralix.security.LBEApplication;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import miui.os.Build;
import miui.text.ExtraTextUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommonParamUtil {

	/**
	 * Returns "" for a null context or a null or empty url. Otherwise it appends "?" and then
	 * key=value& for each entry; for example, url "u" with two entries gives
	 * "u?cta=false&lang=en". HashMap iteration leaves the parameter order unspecified.
	 */
	public static String getUrlWithCommonParam(Context context, String url,
			String secretKey) {
		String urlWithParams = "";
		if (context == null || url == null || url.length() == 0)
			return urlWithParams;
		StringBuilder sb = new StringBuilder(url).append("?");

		Map<String, String> params = getCommonParamMap(context, secretKey);

		Iterator<Entry<String, String>> itr = params.entrySet().iterator(); // 获得迭代器

		while (itr.hasNext()) {// 判断是否还有下一个元素
			Map.Entry<String, String> e = itr.next();// 得到下一个元素
			sb.append(e.getKey());
			sb.append("=");
			sb.append(e.getValue());
			sb.append("&");
		}
		// Drops the trailing "&". The map is never empty at this point, because appVersion,
		// versionType, cta and lang are put unconditionally, so the "?" is never cut off.
		urlWithParams = sb.substring(0, sb.length() - 1);
		return urlWithParams;
	}
	
	/**
	 * Same as getUrlWithCommonParam plus wakePathVersion. That entry is added to the fresh map
	 * getCommonParamMap returns, so no shared state changes.
	 */
	public static String getWakePathUrlWithCommonParam(Context context, String url,
			String secretKey, int wakepathlibver) {
		String urlWithParams = "";
		if (context == null || url == null || url.length() == 0)
			return urlWithParams;
		StringBuilder sb = new StringBuilder(url).append("?");

		Map<String, String> params = getCommonParamMap(context, secretKey);
		params.put("wakePathVersion", Integer.toString(wakepathlibver));
		Iterator<Entry<String, String>> itr = params.entrySet().iterator(); // 获得迭代器

		while (itr.hasNext()) {// 判断是否还有下一个元素
			Map.Entry<String, String> e = itr.next();// 得到下一个元素
			sb.append(e.getKey());
			sb.append("=");
			sb.append(e.getValue());
			sb.append("&");
		}
		urlWithParams = sb.substring(0, sb.length() - 1);
		return urlWithParams;
	}

	/**
	 * Same entries as getCommonParamMap, as name-value pairs with the values unchanged; the four
	 * URL-encoded values stay encoded.
	 */
	public static List<NameValuePair> getCommonParamNameValuePairList(
			Context context, String secretKey) {
		Map<String, String> params = getCommonParamMap(context, secretKey);

		List<NameValuePair> param_list = new ArrayList<NameValuePair>();

		Iterator<Entry<String, String>> itr = params.entrySet().iterator(); // 获得迭代器
		while (itr.hasNext()) {// 判断是否还有下一个元素
			Map.Entry<String, String> e = itr.next();// 得到下一个元素
			param_list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return param_list;
	}

	/**
	 * device, carrier, region and miuiVersion are UTF-8 URL-encoded inside one try. If one throws,
	 * it and the later ones in that block are missing, while the rest of the map is still filled.
	 * The remaining values go in unencoded, and mi is left out on international builds.
	 */
	public static Map<String, String> getCommonParamMap(Context context,
			String secretKey) {
		Map<String, String> params = new HashMap<String, String>();

		try {
			params.put("device",
					URLEncoder.encode(SystemProperties.get(
							"ro.product.device", "unknown"), "UTF-8"));
			params.put("carrier", URLEncoder.encode(
					SystemProperties.get("ro.carrier.name", "unknown"),
					"UTF-8"));
			params.put("region",
					URLEncoder.encode(Build.getRegion(), "UTF-8"));
			params.put("miuiVersion",
					URLEncoder.encode(getMiuiVersion(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		params.put("appVersion", getAppVersion(context));

		params.put("versionType", getVersionType());

		if (!Build.IS_INTERNATIONAL_BUILD) {
			params.put("mi", getDeviceId(context, secretKey));
		}

		params.put("cta", Build.IS_CTA_BUILD ? "true" : "false");

		params.put("lang", getLang());

		return params;
	}

	/**
	 * MD5 of "androidId-secretKey" as readable hex. Returns "" when ANDROID_ID is empty or hashing
	 * throws.
	 */
	public static String getDeviceId(Context context, String secretKey) {
		String deviceId = "";
		String androidId = getId(context);
		if (!TextUtils.isEmpty(androidId)) {
			try {
				deviceId = ExtraTextUtils.toHexReadable(
						miui.security.DigestUtils.get(androidId + "-"
								+ secretKey, "MD5"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deviceId;
	}

	private static String getLang() {
		String clang = "";
		try {
			clang = Locale.getDefault().getLanguage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clang;
	}

	/**
	 * Checks stable, then alpha, then development; returns "" when none of these flags is set.
	 */
	private static String getVersionType() {
		String versionType = "";
		if (Build.IS_STABLE_VERSION)
			versionType = "stable";
		else if (Build.IS_ALPHA_BUILD)
			versionType = "alpha";
		else if (Build.IS_DEVELOPMENT_VERSION)
			versionType = "development";
		return versionType;
	}

	/**
	 * Version code of this application's own package, looked up through LBEApplication's
	 * application object; "0" if the lookup fails.
	 */
	private static String getAppVersion(Context context) {
		int appVersionCode = 0;
		{
			PackageManager pm = LBEApplication.getApplication()
					.getPackageManager();

			PackageInfo info = null;
			try {
				info = pm.getPackageInfo(LBEApplication.getApplication()
						.getPackageName(), 0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			if (info != null) {
				appVersionCode = info.versionCode;
			}
		}
		return Integer.toString(appVersionCode);
	}

	private static String getMiuiVersion() {
		return "MIUI-" + android.os.Build.VERSION.INCREMENTAL;
	}

	/**
	 * A null value or an exception both become "", which getDeviceId treats as having no id.
	 */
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
