/*
 * Records wake-path (auto-start call) statistics through MiStatInterface, and writes
 * permission-operation and wake-path JSON records to a month-report content provider. init must
 * run first, and after DeviceUtil.init because it reads IS_DEBUGABLE: it sets two static flags
 * that every track method checks, so before init and on international builds no event is recorded.
 * pushAutoStartWhiteList supplies packages that trackWakePathAllowedCall skips, under a lock on
 * the shared list. The month-data uploads do not check the flags; they build JSON and go through
 * insertMonthData, which catches and prints provider errors.
 */
package com.zenralix.security.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.zenralix.security.service.provider.Permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUtil {
	private static final String TAG = "AnalyticsUtil";

	// 自启动上报
	public static class WakePathCall {
		/**
		 * Plain holder for one call; the track methods format it as caller_callee_type, e.g.
		 * caller "a", callee "b", type 2 gives "a_b_2".
		 */
		public WakePathCall(String caller, String callee, int type) {
			mCaller = caller;
			mCallee = callee;
			mType = type;
		}

		public String mCaller;
		public String mCallee;
		public int mType;
	}

	public static final String APP_ID = "YOUR_APP_ID";
	public static final String APP_KEY = "YOUR_APP_KEY";
	public static final String APP_CHANNEL = "miui";

	/**
	 * Set only by init. The first gates the sampled rejected, update and rule-count events; the
	 * second gates the report events keyed "_r". Both are false until init runs.
	 */
	private static boolean mIsTrackWakePathEvent = false;
	private static boolean mIsTrackWakePathReportEvent = false;
	/**
	 * Packages excluded from allowed-call reporting. pushAutoStartWhiteList replaces its contents
	 * and trackWakePathAllowedCall reads it, each while holding this list's monitor; the field
	 * itself is never reassigned.
	 */
	private static List<String> mAutoStartWhiteList = new ArrayList<String>();

	private static final String CATEGORY_WAKEPATH = "wakepath";
	private static final String KEY_WAKEPATH_RULECOUNT = "rulecount_1%";
	private static final String KEY_WAKEPATH_ALLOWED_FOR_REPORT = "allowed_r";
	private static final String KEY_WAKEPATH_REJECTED_FOR_REPORT = "rejected_r";
	private static final String KEY_WAKEPATH_REJECTED = "rejected_1%";
	private static final String KEY_WAKEPATH_UPDATE = "update_1%";

	private static final String PARAM_KEY_WAKEPATH_CALL = "call";
	private static final String PARAM_KEY_WAKEPATH_RESULT = "result";
	private static final String PARAM_KEY_WAKEPATH_CHANNEL = "channel";

	// 全量更新渠道
	public static final int WAKEPATH_UPDATE_CHANNEL_UNKNOWN = 0; // 未知
	public static final int WAKEPATH_UPDATE_CHANNEL_AUTO = 1; // 自动更新
	public static final int WAKEPATH_UPDATE_CHANNEL_INSTALLAPP = 2; // 安装应用时
	public static final int WAKEPATH_UPDATE_CHANNEL_MANUAL = 3; // 手动点击
	public static final int WAKEPATH_UPDATE_CHANNEL_ADDUSER = 4; // 添加用户时
	public static final int WAKEPATH_UPDATE_CHANNEL_PUSH = 5; // push更新

	public static void init(Context context) {
		// Reset first so that an international build, or an exception below, leaves both kinds of
		// tracking off.
		mIsTrackWakePathEvent = false;
		mIsTrackWakePathReportEvent = false;
		try {
			if (DeviceUtil.IS_INTERNATIONAL_BUILD)
				return;
			// IS_DEBUGABLE is set by DeviceUtil.init; if that has not run, it is false and the
			// sampled branch is taken.
			if (!DeviceUtil.IS_DEBUGABLE) {
				// getDeviceId returns an MD5 hex string or "" (failures inside it are caught);
				// with a null key the hashed input ends in "-null" by Java string concatenation.
				String deviceId = CommonParamUtil.getDeviceId(context, null);
				if (!TextUtils.isEmpty(deviceId) && deviceId.length() >= 3) {
					// Samples by the last three hex digits (0..4095); the flag is set only for
					// values below 41, i.e. 41 of 4096. For example, suffix "01f" = 31 gives 31/41
					// = 0, so the device is tracked; "0a0" = 160 gives 3, so it is not. A non-hex
					// suffix throws NumberFormatException, which the catch below handles, and the
					// event flag stays false.
					int over = Integer.parseInt(
							deviceId.substring(deviceId.length() - 3), 16);
					if (over / 41 == 0)
						mIsTrackWakePathEvent = true;
				}

				// Report events are on for every non-stable build, independent of the sampling
				// above.
				mIsTrackWakePathReportEvent = DeviceUtil.IS_STABLE_VERSION ? false
						: true;
			} else {
				// The debug flag file turns both event kinds on, on any build that is not
				// international.
				mIsTrackWakePathEvent = true;
				mIsTrackWakePathReportEvent = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "init", e);
		}
	}

	/**
	 * A null list is ignored and an empty list clears the whitelist. Entries are copied in, so
	 * later changes to the pkgs list do not change the whitelist.
	 */
	public static void pushAutoStartWhiteList(List<String> pkgs) {
		if (pkgs != null) {
			synchronized (mAutoStartWhiteList) {
				mAutoStartWhiteList.clear();
				mAutoStartWhiteList.addAll(pkgs);
			}
		}
	}

	/**
	 * Each call can yield two count events: the sampled rejected event and the report event. Both
	 * carry the formatted call under the "call" parameter.
	 */
	public static void trackWakePathRejectedCall(Context context,
			List<WakePathCall> calls) {
		if (calls == null || calls.size() == 0)
			return;
		if (mIsTrackWakePathEvent || mIsTrackWakePathReportEvent) {
			// One map is reused for every event; clearing it before each put means each recorded
			// event holds only the current call.
			Map<String, String> callParam = new HashMap<String, String>();
			for (int i = 0; i < calls.size(); i++) {
				WakePathCall call = calls.get(i);
				String callValue = String.format("%s_%s_%d", call.mCaller,
						call.mCallee, call.mType);
				if (mIsTrackWakePathEvent) {
					callParam.clear();
					callParam.put(PARAM_KEY_WAKEPATH_CALL, callValue);
					MiStatInterface.recordCountEvent(CATEGORY_WAKEPATH,
							KEY_WAKEPATH_REJECTED, callParam);
				}

				if (mIsTrackWakePathReportEvent) {
					callParam.clear();
					callParam.put(PARAM_KEY_WAKEPATH_CALL, callValue);
					MiStatInterface.recordCountEvent(CATEGORY_WAKEPATH,
							KEY_WAKEPATH_REJECTED_FOR_REPORT, callParam);
				}
			}
		}
	}

	/**
	 * Only the report flag gates this method. A call is skipped when its callee is whitelisted or
	 * not installed, or when either the caller or the callee is a system app. Only calls between
	 * installed non-system apps are counted.
	 */
	public static void trackWakePathAllowedCall(Context context,
			List<WakePathCall> calls) {
		if (calls == null || calls.size() == 0)
			return;
		if (mIsTrackWakePathReportEvent) {
			Map<String, String> callParam = new HashMap<String, String>();
			for (int i = 0; i < calls.size(); i++) {
				WakePathCall call = calls.get(i);
				// The lock is held just for the lookup, so a concurrent pushAutoStartWhiteList
				// cannot swap the contents mid-check.
				synchronized (mAutoStartWhiteList) {
					// 白名单app不统计自启动
					if (mAutoStartWhiteList.contains(call.mCallee))
						continue;
				}
				// caller或callee其中有一个是系统应用则不统计调用关系
				if (!PackageUtil.isInstalledPackage(context, call.mCallee)
						|| PackageUtil.isSystemApp(context, call.mCaller)
						|| PackageUtil.isSystemApp(context, call.mCallee)) {
					continue;
				}
				String callValue = String.format("%s_%s_%d", call.mCaller,
						call.mCallee, call.mType);
				callParam.clear();
				callParam.put(PARAM_KEY_WAKEPATH_CALL, callValue);
				if (mIsTrackWakePathReportEvent) {
					callParam.put(PARAM_KEY_WAKEPATH_CALL, callValue);
					MiStatInterface.recordCountEvent(CATEGORY_WAKEPATH,
							KEY_WAKEPATH_ALLOWED_FOR_REPORT, callParam);
				}
			}
		}
	}

	/**
	 * Update result and update channel record the same event key but with different parameters
	 * ("result" versus "channel").
	 */
	public static void trackWakePathUpdateResult(int result) {
		if (mIsTrackWakePathEvent) {
			Map<String, String> callParam = new HashMap<String, String>();
			callParam.put(PARAM_KEY_WAKEPATH_RESULT, String.valueOf(result));
			MiStatInterface.recordCountEvent(CATEGORY_WAKEPATH,
					KEY_WAKEPATH_UPDATE, callParam);
		}
	}

	public static void trackWakePathUpdateChannel(int channel) {
		if (mIsTrackWakePathEvent) {
			Map<String, String> channelParam = new HashMap<String, String>();
			channelParam.put(PARAM_KEY_WAKEPATH_CHANNEL,
					String.valueOf(channel));
			MiStatInterface.recordCountEvent(CATEGORY_WAKEPATH,
					KEY_WAKEPATH_UPDATE, channelParam);
		}
	}

	/**
	 * Records ruleCount as a calculated value rather than a count; this is gated by the sampled
	 * flag only.
	 */
	public static void trackWakePathUpdateRuleCount(int ruleCount) {
		if (mIsTrackWakePathEvent) {
			MiStatInterface.recordCalculateEvent(CATEGORY_WAKEPATH,
					KEY_WAKEPATH_RULECOUNT, ruleCount);

		}
	}

	// 月度数据，权限变更上报 0601
	private static final String MONTH_DATA_EVENT_TYPE = "0601";
	private static final String MONTH_DATA_VERSION = "1";
	private static final String MONTH_REPORT_PROVIDER_URI = "content://com.miui.monthreport/report_json";

	/**
	 * Inserts a 0601 month-data record for one permission operation on callee. It returns silently
	 * when the op id is not in isMonthDataPermId's set, when context or callee is null, or when
	 * callee is not installed.
	 */
	public static void uploadMonthData(Context context, String callee,
			long operationId, int result) {
		if (!isMonthDataPermId(operationId))
			return;
		if (context == null || callee == null)
			return;
		PackageManager pm = context.getPackageManager();

		ApplicationInfo appInfo = null;
		// An uninstalled callee throws NameNotFoundException, which leaves appInfo null and ends
		// the upload below.
		try {
			appInfo = context.getPackageManager().getApplicationInfo(callee, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (appInfo == null)
			return;
		String calleeAppLabel = pm.getApplicationLabel(appInfo).toString();
		if (calleeAppLabel == null)
			return;

		String jsonStr = null;
		JSONObject jObject = new JSONObject();
		// Produces, for example, {"opId":5,"appName":"Foo","pkgName":"com.foo","result":1};
		// jsonStr stays null if a put throws, and then nothing is inserted.
		try {
			jObject.put("opId", operationId); // 操作id
			jObject.put("appName", calleeAppLabel); // 被监控的app名称
			jObject.put("pkgName", callee); // 被监控的app包名
			jObject.put("result", result);

			jsonStr = jObject.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonStr != null) {
			insertMonthData(context, jsonStr);
		}
	}

	/**
	 * True only when permId equals one of the Permissions constants listed; any other id is never
	 * reported.
	 */
	private static boolean isMonthDataPermId(long permId) {
		// 需要上报月度数据的权限id
		return (permId == Permissions.PERM_ID_CALLLOG || permId == Permissions.PERM_ID_READCALLLOG
				|| permId == Permissions.PERM_ID_SENDMMS || permId == Permissions.PERM_ID_SMSDB
				|| permId == Permissions.PERM_ID_READMMS || permId == Permissions.PERM_ID_SENDSMS
				|| permId == Permissions.PERM_ID_SMSDB || permId == Permissions.PERM_ID_READSMS
				|| permId == Permissions.PERM_ID_CONTACT || permId == Permissions.PERM_ID_READCONTACT
				|| permId == Permissions.PERM_ID_CALLPHONE);
	}

	/**
	 * Writes one row with this app's package name, event type 0601, version 1 and the JSON. Any
	 * exception from the resolver is caught and printed, so a failed insert never reaches the
	 * caller.
	 */
	private static void insertMonthData(Context context, String data) {
		ContentValues values = new ContentValues();
		values.put("pkgName", context.getPackageName());
		values.put("eventType", MONTH_DATA_EVENT_TYPE);
		values.put("version", MONTH_DATA_VERSION);
		values.put("data", data);
		try {
			ContentResolver contentResolver = context.getContentResolver();
			Uri uri = Uri.parse(MONTH_REPORT_PROVIDER_URI);
			contentResolver.insert(uri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the four-field insert, but with the module name, event type and version chosen by
	 * the caller; the wake-path upload uses it.
	 */
	private static void insertMonthData(Context context, String data,
			String moduleName, String eventType, String version) {
		ContentValues values = new ContentValues();
		values.put("pkgName", context.getPackageName());
		values.put("moduleName", moduleName);
		values.put("eventType", eventType);
		values.put("version", version);
		values.put("data", data);
		try {
			ContentResolver contentResolver = context.getContentResolver();
			Uri uri = Uri.parse(MONTH_REPORT_PROVIDER_URI);
			contentResolver.insert(uri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 月度数据，自启动链数据上报 0602
	private static final String MONTH_DATA_WAKE_PATH_EVENT_TYPE = "0602";
	private static final String MONTH_DATA_WAKE_PATH_VERSION = "1";

	/**
	 * Sends one wake-path call as a 0602 record under module "wakepath". Arguments passed as null
	 * are left out of the JSON, because org.json's put removes the key for a null value. Nothing
	 * is sent if serialization threw.
	 */
	public static void uploadWakePathCallListLog(Context context,
			String action, String classname, String caller, String callee,
			String type) {
		if (context == null)
			return;
		String data = null;
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("action", action);
			jObject.put("classname", classname);
			jObject.put("caller", caller);
			jObject.put("callee", callee);
			jObject.put("type", type);

			data = jObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(data)) {
			insertMonthData(context, data, "wakepath",
					MONTH_DATA_WAKE_PATH_EVENT_TYPE,
					MONTH_DATA_WAKE_PATH_VERSION);
		}
	}
}
