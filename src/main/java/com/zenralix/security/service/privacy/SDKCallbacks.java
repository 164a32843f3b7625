/*
 * Receives SDK event callbacks and turns them into local broadcasts, prompts or calls
 * into HIPSService, and builds the first contents of the SDK's signature, event-log and
 * configuration stores. Permission, trust and event callbacks put the serialized state into
 * intents sent on the shared LocalBroadcastManager, and permission requests that arrive off the
 * main thread open SecurityPromptHandler. The database initializers read a second database, private
 * to the app, whose rows are keyed by uid, and map each uid to an installed package name. The
 * signature initializer rebuilds the built-in signature list from a JSON file on the system
 * partition or from a bundled resource. The recent-notifications map is guarded by locking on the
 * map itself.
 */
package com.zenralix.security.service.privacy;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.SparseArray;

import com.zenralix.security.Configuration;
import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.controller.HIPSPersistProto;
import com.zenralix.security.service.core.sdk.PermissionRequest;
import com.zenralix.security.service.core.sdk.SDKEventListener;
import com.zenralix.security.service.core.sdk.SDKMessage;
import com.zenralix.security.service.core.sdk.dao.AppAdware;
import com.zenralix.security.service.core.sdk.dao.AppNotification;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.core.sdk.dao.AppRecord;
import com.zenralix.security.service.core.sdk.internal.ConfigDatabaseInitializer;
import com.zenralix.security.service.core.sdk.internal.EventLogDatabaseInitializer;
import com.zenralix.security.service.core.sdk.internal.SignatureDatabaseInitializer;
import com.zenralix.security.service.core.sdk.internal.SignatureMD5;
import com.zenralix.security.service.manager.LocalBroadcastManager;
import com.zenralix.security.ui.SecurityPromptHandler;
import com.zenralix.security.utility.IPLongSparseArrayInt;
import com.zenralix.security.utility.LockedFileHashMap;
import com.zenralix.security.utility.ResUnpacker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.util.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDKCallbacks implements SDKEventListener, ConfigDatabaseInitializer,
		EventLogDatabaseInitializer, SignatureDatabaseInitializer {
	private Context mContext;
	/**
	 * Shared broadcast manager that every state-change callback sends through.
	 */
	private LocalBroadcastManager mBM;
	/**
	 * Keyed by package name; readers must hold its monitor, as requestRecentNotifications does.
	 */
	private HashMap<String, IPLongSparseArrayInt> recentNotifications;

	public SDKCallbacks(Context context) {
		mContext = context;
		mBM = LocalBroadcastManager.getInstance();
		recentNotifications = new HashMap<String, IPLongSparseArrayInt>();
	}

	@Override
	public void OnAppInstalled(PackageInfo pi, AppPermission permission,
			AppNotification notification, AppAdware adware) {
		// Sends the permission state as its serialized bytes together with the PackageInfo, so
		// receivers need not query the SDK again.
		mBM.sendBroadcast(new Intent("com.zenralix.security.intent.package_add")
				.putExtra("pkg_name", pi.packageName)
				.putExtra("package", permission.toByteArray())
				.putExtra("package_info", pi));
		broadcastAdware(pi.packageName, adware);
	}

	@Override
	public void OnAppInstalledBatch(String... packages) {

	}

	@Override
	public void OnAppUninstalled(String uninstalledPackage) {
		mBM.sendBroadcast(new Intent("com.zenralix.security.intent.package_remove")
				.putExtra("pkg_name", uninstalledPackage));
	}

	@Override
	public void OnAdwareActionChange(String pkgName, AppAdware adware) {
		broadcastAdware(pkgName, adware);
	}

	private void broadcastAdware(String pkgName, AppAdware adware) {
	}

	@Override
	public void OnAdwarePackageChange(String pkgName, AppAdware adware) {
		broadcastAdware(pkgName, adware);
	}

	@Override
	public void OnTrustChange(String pkg_name, AppPermission permission) {
		mBM.sendBroadcast(new Intent("com.zenralix.security.intent.package_trust")
				.putExtra("pkg_name", pkg_name)
				.putExtra("package", permission.toByteArray()));
	}

	@Override
	public void OnPermissionChange(String pkg_name,
			AppPermission app_permission, int changed_permission) {
		// permId carries the one permission that changed, and package carries the app's full
		// permission state after the change.
		mBM.sendBroadcast(new Intent("com.zenralix.security.intent.package_permission")
				.putExtra("pkg_name", pkg_name)
				.putExtra("permId", changed_permission)
				.putExtra("package", app_permission.toByteArray()));
	}

	@Override
	public void OnNotificationActionChange(String pkg_name, AppNotification notification) {
		broadcastNotification(pkg_name, notification);
	}

	@Override
	public void OnNotificationCategoryChange(String pkg_name,
			AppNotification notification) {
		broadcastNotification(pkg_name, notification);		
	}
	
	private void broadcastNotification(String pkg_name, AppNotification notification) {

	}

	@Override
	public void OnSDKStatusChanged(SDKMessage message) {
		HIPSService.updateStatus(message);
	}

	@Override
	public void OnProcessRequest(PermissionRequest request) {
		// Requests that arrive off the main thread go to the prompt, whose answer reaches the
		// request.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			final PermissionRequest engineRequest = request;
			SecurityPromptHandler.getInstance().onNewRequest(new com.zenralix.security.sdk.PermissionRequest() {
				@Override
				public void notifyResult(int action, boolean remember) {
					super.notifyResult(action, remember);
					engineRequest.notifyResult(action);
				}
			}.setPackage(request.getPackage()).setPermission(request.getPermission()).setTitle(request.getTitle())
					.setContent(request.getContent()));
		} else {
			// On the main thread, answer the request directly instead of
			// prompting
			request.notifyResult(3);
		}
	}

	@Override
	public void OnNewNotification(String packageName, long category, int action,
			byte[] bitmap) {
	}

	@Override
	public void OnCancelNotification(String packageName, int userId,
			String notification) {
		// Any failure in the notification service is ignored, so a cancel that cannot be applied
		// is silently dropped.
		try {
			HIPSService.getNotificationService().cancelNotification(
					packageName, userId, notification, true);
		} catch (Exception e) {
		}
	}

	@Override
	public void OnAdBlockConfigChange(String packageName, int blockType) {
		// The package's adware record is read, its action is set by blockType (0 OVERLAYED, -1
		// WHITELISTED, any other BLOCKED) and the record is written back.
		AppAdware adware = HIPSService.getSDKHelper().getAdware(packageName);
		HIPSPersistProto.Adware.Action act = HIPSPersistProto.Adware.Action.BLOCKED;
		if (blockType == 0)
			act = HIPSPersistProto.Adware.Action.OVERLAYED;
		else if (blockType == -1)
			act = HIPSPersistProto.Adware.Action.WHITELISTED;
		adware.setAction(act);
		HIPSService.getSDKHelper().setAdware(packageName, adware);
	}

	@Override
	public void OnEventOccured(EventLog eventLog) {
		mBM.sendBroadcast(new Intent("com.zenralix.security.intent.hips_event")
				.putExtra("event", eventLog));
		// The intent returned for the count action with a null receiver supplies the previous
		// totals. When it is null, both counts start from zero.
		Intent intent = mBM.registerReceiver(null,
				"com.zenralix.security.intent.hips_eventcount");
		int securityCount = 0;
		int privacyCount = 0;
		if (intent != null) {
			securityCount = intent.getIntExtra("security_count", 0);
			privacyCount = intent.getIntExtra("privacy_count", 0);
		}
		// An event counts as privacy when this permission group contains a permission of the
		// event's type, and as security otherwise. If the group is not found, neither count
		// changes. For example, previous counts of 4 security and 2 privacy plus a privacy event
		// give 4 and 3.
		Permission.PermissionGroup pg = Permission
				.getPermissionGroup(17191036);
		if (pg != null) {
			if (pg.getPermissionByType(eventLog.getType()) != null) {
				++privacyCount;
			} else {
				++securityCount;
			}
		}
		// Published as sticky, so the next event, and any later reader, can pick up the running
		// totals.
		mBM.sendStickyBroadcast(new Intent("com.zenralix.security.intent.hips_eventcount")
			.putExtra("security_count", securityCount)
			.putExtra("privacy_count", privacyCount));
	}

	@Override
	public HIPSPersistProto.SignatureDatabase OnSignatureDatabaseInitialize(Context context,
			HIPSPersistProto.SignatureDatabase sigDatabase) {
		// A file on the system partition takes precedence. The bundled resource is used only when
		// this file does not exist.
		File sigFile = new File("/system/etc/permission_config.json");
		JSONObject sigData = null;
		if (sigFile.exists()) {
			// The file is reparsed only when there is no database yet or when its modification
			// time differs from the builtInVersion stored by the last rebuild.
			if (sigDatabase == null
					|| sigFile.lastModified() != sigDatabase
							.getBuiltInVersion()) {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(
							sigFile));
					StringBuffer buf = new StringBuffer();
					// Reads the whole file line by line, restoring a newline after each line. Any
					// read or JSON error leaves sigData null.
					for (;;) {
						String line = reader.readLine();
						if (line == null)
							break;
						buf.append(line);
						buf.append('\n');
					}
					sigData = new JSONObject(buf.toString());
				} catch (Exception e) {
				} finally {
					IOUtils.closeQuietly(reader);
				}
			}
		} else {
			// The bundled resource is loaded only when there is no database yet or when
			// checkJSONVersion reports false.
			if (sigDatabase == null
					|| !ResUnpacker.checkJSONVersion("bwlist.ini")) {
				try {
					sigData = new JSONObject(
							ResUnpacker.getJSON("bwlist.ini"));
				} catch (Exception e) {
				}
			}
		}
		// When nothing was parsed, the incoming database is returned unchanged, which may be null.
		if (sigData != null) {
			HIPSPersistProto.SignatureDatabase.Builder builder = HIPSPersistProto.SignatureDatabase.newBuilder();
			// A new database starts at incremental version 0, and its builtInVersion comes from
			// the source it was built from: the file's modification time or the resource's version
			// code.
			if (sigDatabase == null) {
				builder.setIncrementalVersion(0L);
				if (sigFile.exists())
					builder.setBuiltInVersion(sigFile.lastModified());
				else
					builder.setBuiltInVersion(ResUnpacker
							.getVersionCode("bwlist.ini"));
			} else {
				// An existing database keeps its other fields, but its built-in signatures are
				// cleared so the list is rebuilt entirely from sigData.
				builder.mergeFrom(sigDatabase);
				builder.clearBuiltInSignatures();
			}
			String thisPackageName = mContext.getPackageName();
			try {
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(
						thisPackageName, PackageManager.GET_SIGNATURES);
				// This app's own signature record is always added first, with every accept bit
				// except the sign bit set and no prompt or reject bits.
				HIPSPersistProto.SignatureDatabase.SignatureRecord signatureRecord = HIPSPersistProto.SignatureDatabase.SignatureRecord
						.newBuilder().setPkgName(thisPackageName)
						.setSignature(SignatureMD5.signatureMD5(pi.signatures))
						.setAcceptPerms(0x7FFFFFFF).setPromptPerms(0)
						.setRejectPerms(0)
						.setMatchType(3)
						.build();
				builder.addBuiltInSignatures(signatureRecord);
				// Each Packages entry is an array read by position: name, accept bits, reject
				// bits, signature. For example, an entry of the form name, 5, 2, sig gives accept
				// 5, reject 2 and prompt 0.
				JSONArray jsonArray = sigData.getJSONArray("Packages");
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONArray element = jsonArray.getJSONArray(i);
					// Entries naming this app are skipped, so its own record cannot be replaced by
					// the JSON.
					if (!thisPackageName.equals(element.getString(0))) {
						signatureRecord = HIPSPersistProto.SignatureDatabase.SignatureRecord
								.newBuilder()
								.setPkgName(element.getString(0))
								.setSignature(element.getString(3))
								.setAcceptPerms(element.getInt(1))
								.setPromptPerms(0)
								.setRejectPerms(element.getInt(2))
								.setMatchType(3)
								.build();
						builder.addBuiltInSignatures(signatureRecord);
					}
				}
			} catch (Exception e) {
				// If an entry fails to parse, the records added before it are kept and the
				// database is still built from them.
				e.printStackTrace();
			}
			sigDatabase = builder.build();
		}
		return sigDatabase;
	}

	@Override
	public void OnEventDatabaseInitialize(SQLiteDatabase db) {
		// Maps each uid to a package name. For a shared uid, only the first package listed is
		// kept.
		SparseArray<String> pkgList = new SparseArray<String>();
		for (PackageInfo pi : mContext.getPackageManager().getInstalledPackages(
				PackageManager.GET_UNINSTALLED_PACKAGES)) {
			if (pkgList.indexOfKey(pi.applicationInfo.uid) < 0)
				pkgList.put(pi.applicationInfo.uid, pi.packageName);
		}
		// The pkg column of permissionrecord holds a uid and is read with getInt, so that uid is
		// resolved through pkgList.
		SQLiteDatabase olddb = mContext.openOrCreateDatabase(
				"lbe_security.db", Context.MODE_PRIVATE, null);
		try {
			Cursor cursor = olddb.query("permissionrecord", null, null, null,
					null, null, null);
			int title_index = cursor.getColumnIndex("title"), content_index = cursor
					.getColumnIndex("content"), package_index = cursor
					.getColumnIndex("pkg"), timestamp_index = cursor
					.getColumnIndex("timestamp"), action_index = cursor
					.getColumnIndex("action"), type_index = cursor
					.getColumnIndex("type");
			int uid;
			String title, content, pkg_name;
			long ts;
			int action, type;
			while (cursor.moveToNext()) {
				title = cursor.getString(title_index);
				content = cursor.getString(content_index);
				uid = cursor.getInt(package_index);
				ts = cursor.getLong(timestamp_index);
				action = cursor.getInt(action_index);
				type = cursor.getInt(type_index);
				pkg_name = pkgList.get(uid);
				// Rows whose uid has no installed package are dropped. Any query or read error
				// ends the import silently.
				if (pkg_name != null) {
					ContentValues cv = EventLog.toContentValues(pkg_name, type,
							ts, title, content, action, new ArrayList());
					db.replace("eventlog", null, cv);
				}
			}
			cursor.close();
		} catch (Exception e) {
		} finally {
			if (olddb != null)
				olddb.close();
		}
	}

	@Override
	public void OnEventDatabaseUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Upgrades from version 1 only. For every other old version this method does nothing.
		if (oldVersion == 1) {
			SparseArray<String> pkgList = new SparseArray<String>();
			for (PackageInfo pi : mContext.getPackageManager()
					.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES)) {
				if (pkgList.indexOfKey(pi.applicationInfo.uid) < 0)
					pkgList.put(pi.applicationInfo.uid, pi.packageName);
			}
			SQLiteDatabase olddb = mContext.openOrCreateDatabase(
					"lbe_security.db", Context.MODE_PRIVATE, null);
			try {
				Cursor cursor = olddb.query("permissionrecord", null, null,
						null, null, null, null);
				int package_index = cursor.getColumnIndex("pkg"), timestamp_index = cursor
						.getColumnIndex("timestamp"), action_index = cursor
						.getColumnIndex("action"), type_index = cursor
						.getColumnIndex("type");
				int uid, type;
				String pkg_name;
				long ts;
				int action;
				// A row is matched on package, timestamp and type. If no eventlog row matches, the
				// update changes nothing.
				String whereClause = "pkg=? AND timestamp=? AND type=?";
				while (cursor.moveToNext()) {
					uid = cursor.getInt(package_index);
					ts = cursor.getLong(timestamp_index);
					// The stored action is shifted up by one, so an old action of 0 becomes 1 in
					// eventlog.
					action = cursor.getInt(action_index) + 1;
					type = cursor.getInt(type_index);
					pkg_name = pkgList.get(uid);
					if (pkg_name != null) {
						ContentValues cv = new ContentValues();
						cv.put("action", action);
						db.update("eventlog", cv, whereClause, new String[] {
								pkg_name, Long.toString(ts),
								Integer.toString(type) });
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (olddb != null)
					olddb.close();
			}
		}
	}

	public Map<String, IPLongSparseArrayInt> requestRecentNotifications() {
		// Returns a deep copy built while holding the lock, so callers can iterate the result
		// without holding the lock and without seeing later changes.
		synchronized (recentNotifications) {
			Map<String, IPLongSparseArrayInt> result = new HashMap<String, IPLongSparseArrayInt>();
			for (Map.Entry<String, IPLongSparseArrayInt> entry : recentNotifications
					.entrySet()) {
				IPLongSparseArrayInt value = entry.getValue();
				IPLongSparseArrayInt temp = new IPLongSparseArrayInt();
				for (int i = 0; i < value.size(); ++i) {
					temp.put(value.keyAt(i), value.valueAt(i));
				}
				result.put(entry.getKey(), temp);
			}
			return result;
		}
	}

	@Override
	public void OnConfigDatabaseInitialize(SQLiteDatabase db,
			String cacheDirPath) {
		LockedFileHashMap hashMap = new LockedFileHashMap(cacheDirPath,
				"permission", false);
		SQLiteDatabase olddb = null;
		try {
			olddb = mContext.openOrCreateDatabase("lbe_security.db",
					SQLiteDatabase.OPEN_READONLY, null);
			Cursor cursor = olddb.query("package", null, null, null, null,
					null, null);
			int package_index = cursor.getColumnIndex("package"), accept_index = cursor
					.getColumnIndex("accept"), prompt_index = cursor
					.getColumnIndex("prompt"), reject_index = cursor
					.getColumnIndex("reject"), mask_index = cursor
					.getColumnIndex("mask"), trust_index = cursor
					.getColumnIndex("trust");
			String pkgName;
			int accept, prompt, reject, mask;
			boolean trust;
			while (cursor.moveToNext()) {
				pkgName = cursor.getString(package_index);
				accept = cursor.getInt(accept_index);
				prompt = cursor.getInt(prompt_index);
				reject = cursor.getInt(reject_index);
				mask = cursor.getInt(mask_index);
				trust = cursor.getInt(trust_index) != 0;
				// Both times stay 0 when the package is not installed. Otherwise both are taken
				// from the modification time of its source file.
				long updateTime = 0;
				long installTime = 0;
				try {
					updateTime = new File(mContext.getPackageManager()
							.getApplicationInfo(pkgName,
									PackageManager.GET_UNINSTALLED_PACKAGES).sourceDir)
							.lastModified();
					installTime = updateTime;
				} catch (Exception e) {
				}
				AppRecord ar = new AppRecord(pkgName, installTime, updateTime,
						58);
				db.replace("app_record", null,
						ar.toContentValues());
				// Each package starts from an empty permission state, with action 0, mask 0 and
				// trust false, before the stored trust flag is applied.
				AppPermission appPerm = new AppPermission(HIPSPersistProto.Permission.newBuilder()
						.setAction(0L).setMask(0).setTrust(false).build());
				appPerm.setTrust(trust);
				// All 32 bits are tested, including the sign bit at i = 31. For each bit, accept
				// outranks prompt and prompt outranks reject. For example, accept = 1, prompt = 1,
				// reject = 2 and mask = 4 give bit 0 action 3, bit 1 action 1, and bit 2 present
				// with no action set.
				for (int i = 0; i < 32; ++i) {
					int perm = 1 << i;
					if ((perm & mask) != 0)
						appPerm.addPermission(perm);
					if ((accept & perm) != 0) {
						appPerm.addPermission(perm);
						appPerm.setAction(perm, 3);
					} else if ((prompt & perm) != 0) {
						appPerm.addPermission(perm);
						appPerm.setAction(perm, 2);
					} else if ((reject & perm) != 0) {
						appPerm.addPermission(perm);
						appPerm.setAction(perm, 1);
					}
				}
				// The result is stored in the file-backed map under the package name as serialized
				// bytes. A later row with the same package replaces the earlier one.
				hashMap.put(pkgName, appPerm.toByteArray());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Recycling in finally releases the map even when the import fails partway.
			if (hashMap != null)
				hashMap.recycle();
			if (olddb != null)
				olddb.close();
		}
	}

	@Override
	public void OnReportFunctionCall(int uid, int pid, int tid,
			String processName, String threadName, String packageName,
			String stackTrace, int eventCode, String[] eventParameters) {
	}

	@Override
	public void reportOpenFileDirs(String packageName,
			List<String> listOpenFileDirs) {
		
	}

	@Override
	public boolean recordAllCriticalEvents() {
		// Returns true only while the record_telephony_event setting is 0.
		return Configuration
				.getInt("record_telephony_event") == 0;
	}
}
