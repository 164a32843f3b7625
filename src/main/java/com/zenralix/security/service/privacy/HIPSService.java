/*
 * Holds the HIPS engine of the service process: init builds SDKManager with SDKCallbacks as its
 * event listener and as the initializers of its three stores, which opens hips_config.db, the
 * app_hips stores and hips_log.db and records the installed apps. getSDKHelper serves the screens
 * and the binders; updateStatus receives each change of the engine's state. Apps installed or removed
 * later are added to or removed from the engine as the package monitor tells them. The engine runs while
 * enable_hips_service is on: init starts it through the OS's built-in loader, and each change of the
 * setting starts or stops it.
 */
package com.zenralix.security.service.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.zenralix.security.Configuration;
import com.zenralix.security.service.PackageInstallMonitor;
import com.zenralix.security.service.core.controller.HIPSPersistProto;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.core.sdk.SDKManager;
import com.zenralix.security.service.core.sdk.SDKMessage;
import com.zenralix.security.service.core.sdk.internal.SignatureMD5;
import com.zenralix.security.service.core.services.INotificationService;

public class HIPSService {
	private static SDKManager sManager;
	private static SDKHelper sHelper;
	private static SDKCallbacks sCallbacks;
	private static SDKMessage sStatus;
	/**
	 * Held here: the settings store keeps its listeners weakly.
	 */
	private static final SharedPreferences.OnSharedPreferenceChangeListener sSwitch = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if ("enable_hips_service".equals(key))
				applySwitch();
		}
	};

	public static synchronized void init(Context context) {
		sCallbacks = new SDKCallbacks(context);
		SDKManager.InitParameter param = new SDKManager.InitParameter();
		param.mContext = context;
		param.mAPIKey = context.getPackageName();
		param.mLoaderKey = loaderKey(context);
		param.mGlobalConfig = HIPSPersistProto.Global.getDefaultInstance();
		param.mEventListener = sCallbacks;
		param.mConfigInitializer = sCallbacks;
		param.mEventInitializer = sCallbacks;
		param.mSignatureInitializer = sCallbacks;
		sManager = new SDKManager(param);
		sHelper = new SDKHelper(sManager.getAppControllerService(), sManager.getEventControllerService());
		Configuration.addListener(sSwitch);
		applySwitch();
		new PackageInstallMonitor(context).setListener(new PackageInstallMonitor.AppChangedListener() {
			@Override
			public void onAppAdd(String pkgName, boolean allowBackup) {
				sHelper.addApp(pkgName);
			}

			@Override
			public void onAppRemove(String pkgName) {
				sHelper.removeApp(pkgName);
			}
		});
	}

	private static void applySwitch() {
		// the program ships with the OS, whose loader service "secloader" is built in
		if (Configuration.getBoolean("enable_hips_service"))
			sManager.start(null, "builtin");
		else
			sManager.stop(null);
	}

	/**
	 * The loader checks the shell service against the signature of this app.
	 */
	private static String loaderKey(Context context) {
		String key = null;
		try {
			key = SignatureMD5.signatureMD5(context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures);
		} catch (Exception e) {
		}
		return key != null ? key : "";
	}

	public static SDKHelper getSDKHelper() {
		return sHelper;
	}

	public static SDKMessage getStatus() {
		return sStatus;
	}

	public static void updateStatus(SDKMessage message) {
		sStatus = message;
	}

	/**
	 * The notification service of the running core; throws when the core does not run.
	 */
	public static INotificationService getNotificationService() throws RemoteException {
		return sManager.getCurrentState().systemServer.getNotificationService();
	}
}
