/*
 * Validates an InitParameter, prepares local resource files, builds the app-config, event-log and
 * HIPS controllers, reconciles the stored app_record table with the installed packages, and then
 * creates the HIPSMonitor that the start, stop and status calls delegate to. The constructor's
 * order matters: the controllers need the resource source path, and the monitor needs the HIPS
 * controller. The InitParameter is kept and changed in place, so getInitParams reflects later
 * global-config updates.
 */
package com.zenralix.security.service.core.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenralix.security.service.core.controller.HIPSPersistProto;
import com.zenralix.security.service.core.sdk.controllers.AppControllerService;
import com.zenralix.security.service.core.sdk.controllers.EventControllerService;
import com.zenralix.security.service.core.sdk.controllers.HIPSController;
import com.zenralix.security.service.core.sdk.controllers.IAppController;
import com.zenralix.security.service.core.sdk.controllers.IEventController;
import com.zenralix.security.service.core.sdk.dao.AppRecord;
import com.zenralix.security.service.core.sdk.internal.ConfigDatabaseInitializer;
import com.zenralix.security.service.core.sdk.internal.EventLogDatabaseInitializer;
import com.zenralix.security.service.core.sdk.internal.ResourceManager;
import com.zenralix.security.service.core.sdk.internal.SignatureDatabaseInitializer;
import com.zenralix.security.service.core.sdk.internal.SpecialUID;
import com.zenralix.security.service.core.sdk.loader.HIPSMonitor;
import com.zenralix.security.service.core.sdk.loader.SDKMessageBroadcastCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SDKManager implements SDKMessageBroadcastCallback {
	public static class InitParameter {
		/**
		 * 宿主进程Context，必须有效
		 */
		public Context mContext;
		/**
		 * APIKey
		 */
		public String mAPIKey;
		/**
		 * 外壳服务签名校验Key，不能为空
		 */
		public String mLoaderKey;
		/**
		 * 全局配置，不能为空
		 */
		public HIPSPersistProto.Global mGlobalConfig;
		/**
		 * 事件监听器，不能为空
		 */
		public SDKEventListener mEventListener;
		/**
		 * 配置数据库初始化器，不能为空
		 */
		public ConfigDatabaseInitializer mConfigInitializer;
		/**
		 * 事件数据库初始化器，不能为空
		 */
		public EventLogDatabaseInitializer mEventInitializer;
		/**
		 * 签名数据库初始化器，不能为空
		 */
		public SignatureDatabaseInitializer mSignatureInitializer;

		/**
		 * True only when every field is non-null; the constructor throws IllegalStateException
		 * otherwise, so later dereferences need no checks of their own.
		 */
		public boolean isValid() {
			return mContext != null && mAPIKey != null && mLoaderKey != null && mGlobalConfig != null
					&& mEventListener != null && mConfigInitializer != null && mEventInitializer != null
					&& mSignatureInitializer != null;
		}
	}

	private InitParameter mInitParam;

	/**
	 * 检查此引擎中使用到的本地资源文件，并进行更新
	 */
	private ResourceManager mRM;

	private HIPSController mController;
	private AppControllerService mConfigService;
	private EventControllerService mEventService;
	private HIPSMonitor mMonitor;

	public SDKManager(InitParameter initParam) {
		if (!initParam.isValid())
			throw new IllegalStateException("InitParam is not valid");

		mInitParam = initParam;
		mRM = new ResourceManager(mInitParam.mContext);
		// Runs before the controllers are built, since both the config service and start() take
		// their paths from the resource manager.
		mRM.prepareFiles();

		initControllers();

		mMonitor = new HIPSMonitor(mInitParam.mContext, this, mController);
		// Can only be set here, because the monitor is constructed after initControllers and
		// depends on the HIPS controller created there.
		mConfigService.setPackageConfigUpdateCallback(mMonitor);
	}

	@Override
	public void broadcastSDKMessage(SDKMessage message) {
		// Forwards status messages from the monitor, which was given this manager as its callback,
		// to the host's listener.
		mInitParam.mEventListener.OnSDKStatusChanged(message);
	}

	// Public Interfaces
	public final void start(IAsyncResultReceiver receiver, String loaderInterface) {
		mMonitor.startHIPSServiceAsync(mRM.getSourcePath(), mInitParam.mAPIKey, mInitParam.mLoaderKey, loaderInterface,
				receiver);
	}

	public final void stop(IAsyncResultReceiver receiver) {
		mMonitor.stopHIPSServiceAsync(receiver);
	}

	public final void cancelPendingStartRequest() {
		mMonitor.cancelStartOperation();
	}

	public final SDKMessage getCurrentState() {
		return mMonitor.peekStatus();
	}

	public final void updateGlobalConfig(HIPSPersistProto.Global config) {
		// A null config is ignored; otherwise the stored parameter is replaced, the controller
		// receives its serialized bytes, and then the monitor is told to refresh.
		if (config != null) {
			mInitParam.mGlobalConfig = config;
			mController.updateGlobalConfig(mInitParam.mGlobalConfig.toByteArray());
			mMonitor.updateGlobalConfig();
		}
	}

	public IAppController getAppControllerService() {
		return mConfigService;
	}

	public IEventController getEventControllerService() {
		return mEventService;
	}

	public InitParameter getInitParams() {
		return mInitParam;
	}

	// Internal Interfaces
	private final void initControllers() {
		mConfigService = new AppControllerService(mInitParam.mContext, mRM.getSourcePath().getAbsolutePath(),
				mInitParam.mSignatureInitializer, mInitParam.mConfigInitializer, mInitParam.mEventListener);
		mEventService = new EventControllerService(mInitParam.mContext, mInitParam.mEventInitializer);
		mController = new HIPSController(mInitParam.mContext, mInitParam.mEventListener, mConfigService, mEventService,
				mInitParam.mGlobalConfig.toByteArray());
		updateAppDatabase();
	}

	private final void updateAppDatabase() {
		HashSet<String> unmodifiedApps, modifiedApps, newApps, batchApps;
		unmodifiedApps = new HashSet<String>();
		modifiedApps = new HashSet<String>();
		newApps = new HashSet<String>();
		batchApps = new HashSet<String>();
		ArrayList<SpecialUID> newSpecuids = new ArrayList<SpecialUID>();
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = mConfigService.getConfigDatabase();
			// Loads every stored record keyed by package name; entries are removed as they are
			// matched, so whatever remains after both loops belongs to packages that are no longer
			// installed.
			c = db.query("app_record", null, null, null, null, null, null);
			HashMap<String, AppRecord> apps = AppRecord.CreateFromCursor(c);
			// Begun after the read so that all the replacements below commit or roll back
			// together.
			db.beginTransaction();
			PackageManager pm = mInitParam.mContext.getPackageManager();
			List<ApplicationInfo> appinfos = pm.getInstalledApplications(0);
			boolean modified;
			AppRecord rec;
			for (ApplicationInfo appinfo : appinfos) {
				File appFile = new File(appinfo.sourceDir);
				rec = apps.remove(appinfo.packageName);
				modified = false;
				// A package is classified by comparing its APK file's lastModified time and the
				// stored version against 58. With no record it is new. When both values match it
				// is unmodified and not written. Anything else makes it modified. For example, a
				// record with the same time but a different version is rewritten but not
				// batch-reported, while a changed time also puts it in batchApps.
				if (rec == null) {
					newApps.add(appinfo.packageName);
					batchApps.add(appinfo.packageName);
					rec = new AppRecord(appinfo.packageName, appFile.lastModified(), 0, 58);
					modified = true;
				} else if (rec.getInstallTime() == appFile.lastModified()
						&& rec.getVersion() == 58) {
					unmodifiedApps.add(appinfo.packageName);
				} else {
					modifiedApps.add(appinfo.packageName);
					// reinstalled or updated apps are reported again
					if (rec.getInstallTime() != appFile.lastModified())
						batchApps.add(appinfo.packageName);
					rec.setInstallTime(appFile.lastModified());
					rec.setVersion(58);
					modified = true;
				}
				if (modified)
					db.replace("app_record", null, rec.toContentValues());
			}
			// Each special UID is rewritten with the current time on every run and removed from
			// the leftovers, so it is never reported as uninstalled.
			for (SpecialUID uid : SpecialUID.getUidMap().values()) {
				rec = apps.remove(uid.pkgName);
				newSpecuids.add(uid);
				db.replace("app_record", null,
						new AppRecord(uid.pkgName, System.currentTimeMillis(), 0, 58)
								.toContentValues());
			}
			// remaining records belong to apps that are no longer installed
			for (AppRecord app : apps.values()) {
				// An install time of zero marks an uninstalled package; records already at zero
				// are skipped, so each removal is reported to the listener once.
				if (app.getInstallTime() != 0) {
					app.setInstallTime(0);
					db.replace("app_record", null, app.toContentValues());
					mInitParam.mEventListener.OnAppUninstalled(app.getPkg());
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// On any exception, endTransaction runs without setTransactionSuccessful, which
			// discards the writes, and the notifications below are skipped.
			return;
		} finally {
			if (db != null && db.inTransaction())
				db.endTransaction();
			if (c != null)
				c.close();
		}
		// Reached only after the transaction was marked successful; the collected sets go to the
		// config service and the new or reinstalled packages go to the listener.
		mConfigService.updateConfigDatabase(modifiedApps, newApps, unmodifiedApps);
		mConfigService.initializeSpecialUID(newSpecuids);
		mInitParam.mEventListener.OnAppInstalledBatch(batchApps.toArray(new String[0]));
	}

}
