/*
 * Keeps per-package security settings for apps: permission, notification and adware records are
 * stored as serialized protobuf bytes in three LockedFileHashMap stores named under mSourceDir,
 * and an SQLite app_record table tracks install and modify times. Install, uninstall and purge
 * calls update both stores, then notify the SDKEventListener and, when set, the
 * PackageConfigUpdateCallback. Default permission actions come from a signature database that is
 * read lazily from the "signature" file, passed through the SignatureDatabaseInitializer and
 * cached in mSignatureDatabase. findMatchSignatureRecord only finds matches after
 * initSignatureDatabaseLocked has loaded that cache. Failures are swallowed: getters return null
 * and writers skip silently.
 */
package com.zenralix.security.service.core.sdk.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.controller.HIPSPersistProto;
import com.zenralix.security.service.core.controller.HIPSPersistProto.Adware;
import com.zenralix.security.service.core.controller.HIPSPersistProto.Notification;
import com.zenralix.security.service.core.controller.HIPSPersistProto.SignatureDatabase;
import com.zenralix.security.service.core.sdk.SDKEventListener;
import com.zenralix.security.service.core.sdk.dao.AppAdware;
import com.zenralix.security.service.core.sdk.dao.AppNotification;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.core.sdk.dao.AppRecord;
import com.zenralix.security.service.core.sdk.internal.ConfigDatabaseInitializer;
import com.zenralix.security.service.core.sdk.internal.ConfigDbHelper;
import com.zenralix.security.service.core.sdk.internal.SignatureDatabaseInitializer;
import com.zenralix.security.service.core.sdk.internal.SignatureMD5;
import com.zenralix.security.service.core.sdk.internal.SpecialUID;
import com.zenralix.security.service.core.sdk.loader.PackageConfigUpdateCallback;
import com.zenralix.security.utility.AutoFileLock;
import com.zenralix.security.utility.LockedFileHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the IAppController binder stub. Each method opens its own LockedFileHashMap and
 * recycles it in a finally block, so no map handle outlives a single call.
 */
public class AppControllerService extends IAppController.Stub {

	/**
	 * Opens the writable config database at once, so the ConfigDbHelper create or upgrade runs
	 * during construction. The signature database is not read here; it loads on first use.
	 */
	public AppControllerService(Context context, String sourceDir,
			SignatureDatabaseInitializer sigInitializer,
			ConfigDatabaseInitializer configInitializer,
			SDKEventListener eventListener) {
		mContext = context;
		mSourceDir = sourceDir;
		mSigInitializer = sigInitializer;
		mSignatureDatabaseFile = new File(mSourceDir, "signature");
		mConfigInitializer = configInitializer;
		mConfigHelper = new ConfigDbHelper(mContext, mSourceDir,
				mConfigInitializer);
		mConfigDatabase = mConfigHelper.getWritableDatabase();
		mEventListener = eventListener;
	}

	/**
	 * May be left unset; every notify site checks mCallback for null before calling it.
	 */
	public void setPackageConfigUpdateCallback(
			PackageConfigUpdateCallback callback) {
		mCallback = callback;
	}

	// app outer operation

	@Override
	public boolean addApp(String packageName) {
		try {
			// Fails with false when the package is not installed. All three records are
			// initialized and written before writeAppUpdated and the events, so listeners see
			// stored configs.
			PackageInfo app = mContext.getPackageManager().getPackageInfo(
					packageName,
					PackageManager.GET_PERMISSIONS
							| PackageManager.GET_SIGNATURES);
			AppPermission p = new AppPermission(initPermission(app, true));
			AppNotification n = new AppNotification(initNotification(app));
			AppAdware adw = new AppAdware(initAdware(app));
			// The install time is the APK file's last-modified time, which is non-zero.
			// queryAppDatabase treats a non-zero installtime as present.
			writeAppUpdated(
					packageName,
					new File(app.applicationInfo.sourceDir).lastModified());
			mEventListener.OnAppInstalled(app, p, n, adw);
			mEventListener.OnAppInstalledBatch(packageName);
			if (mCallback != null)
				mCallback.OnPackageConfigUpdated(packageName);
			return true;
		} catch (Exception ex) {
			// ignore
		}
		return false;
	}

	@Override
	public boolean addAppFile(String apkFile) {
		try {
			// Any failure, including an archive that cannot be parsed, ends in the catch and
			// returns false. sourceDir is pointed at the given file so applicationInfo refers to
			// the archive. No events or callback fire for this path.
			PackageInfo app = mContext.getPackageManager()
					.getPackageArchiveInfo(
							apkFile,
							PackageManager.GET_PERMISSIONS
									| PackageManager.GET_SIGNATURES);
			app.applicationInfo.sourceDir = apkFile;
			app.applicationInfo.publicSourceDir = apkFile;
			initPermission(app, false);
			initNotification(app);
			initAdware(app);
			// Passing 0 keeps an existing row's install time, and gives a new row 0, so a
			// file-only package counts as not present in queryAppDatabase.
			writeAppUpdated(app.packageName, 0);
			return true;
		} catch (Exception ex) {
			// ignore
		}
		return false;
	}

	@Override
	public boolean removeApp(String packageName) {
		// Only clears installtime. The row and all three config records are kept, so a reinstall
		// via addApp merges into the earlier settings.
		writeAppUninstalled(packageName);
		mEventListener.OnAppUninstalled(packageName);
		return true;
	}

	@Override
	public boolean purgeApp(String packageName) {
		// Deletes the row and the permission record. Notification and adware records are left in
		// their maps.
		purgeAppRecord(packageName);
		removePermissionInternal(packageName);
		mEventListener.OnAppUninstalled(packageName);

		return true;
	}

	@Override
	public List<String> queryAppDatabase(int present, int configured) {
		StringBuffer where = new StringBuffer();
		ArrayList<String> caluses = new ArrayList<String>();
		// A negative argument means no filter on that axis. For example, present=1 and
		// configured=0 builds "installtime != 0 AND modifytime < installtime". With both negative
		// the selection is empty and every row is returned.
		if (present >= 0) { // 0:uninstalled ; 1:installed
			if (present == 1)
				caluses.add("installtime != 0");
			else
				caluses.add("installtime = 0");
		}
		if (configured >= 0) { // 0:unconfigured ; 1:configured
			if (configured == 1)
				caluses.add("modifytime >= installtime");
			else
				caluses.add("modifytime < installtime");
		}
		if (caluses.size() > 0) {
			where.append(caluses.get(0));
			for (int i = 1; i < caluses.size(); i++) {
				where.append(" AND ");
				where.append(caluses.get(i));
			}
		}
		List<String> packages = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = mConfigDatabase.query("app_record", null,
					where.toString(), null, null, null, null);
			// Packages come from the keys of a HashMap, so the order of the returned list is
			// unspecified.
			HashMap<String, AppRecord> records = AppRecord
					.CreateFromCursor(cursor);
			packages.addAll(records.keySet());
		} catch (Exception ex) {
			// ignore
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return packages;
	}

	@Override
	public byte[] getDefaultPermission(String packageName) {
		try {
			PackageInfo app = mContext.getPackageManager().getPackageInfo(
					packageName,
					PackageManager.GET_PERMISSIONS
							| PackageManager.GET_SIGNATURES);
			// Passing null as the stored config gives what a fresh install would get, without
			// writing it anywhere. The signature database is loaded first, as for an install.
			initSignatureDatabaseLocked();
			HIPSPersistProto.Permission defaultPerm = initPermissionInternal(
					app, null, findMatchSignatureRecord(app), true).build();
			return defaultPerm.toByteArray();
		} catch (Exception ex) {
			// ignore
		}
		return null;
	}

	@Override
	public byte[] getPermission(String packageName) {
		return getPermissionInternal(packageName);
	}

	@Override
	public void setPermission(String packageName, byte[] config,
			boolean changedTrust, int addedPermission, int removedPermission,
			int changedPermission) {
		// The config is stored and modifytime is stamped before any event, so the database already
		// holds the new config when listeners run.
		writePermissionInternal(packageName, config);
		writeAppConfigured(packageName);

		// removedPermission only decides whether the callback fires. Events are sent per set bit
		// of addedPermission and changedPermission: for example 0b101 gives two OnPermissionChange
		// calls, with 1 and then 4.
		if (changedTrust == true || addedPermission != 0
				|| removedPermission != 0 || changedPermission != 0) {
			if (mCallback != null)
				mCallback.OnPackageConfigUpdated(packageName);
			// If config cannot be wrapped in an AppPermission, all events are skipped, but the
			// callback has already fired.
			try {
				AppPermission p = new AppPermission(config);
				if (changedTrust == true)
					mEventListener.OnTrustChange(packageName, p);
				if (addedPermission != 0) {
					for (int i = 0; i < 32; i++) {
						if ((addedPermission & (1 << i)) != 0)
							mEventListener.OnPermissionChange(packageName, p,
									(1 << i));
					}
				}
				if (changedPermission != 0) {
					for (int i = 0; i < 32; i++) {
						if ((changedPermission & (1 << i)) != 0)
							mEventListener.OnPermissionChange(packageName, p,
									(1 << i));
					}
				}
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	@Override
	public Map<String, byte[]> queryPermissionDatabase(String[] pkgList,
			int rawTrust, int[] permIdList) {
		// rawTrust 1 keeps only trusted records, 0 keeps only untrusted ones, and any other value
		// keeps both.
		Boolean trust = null;
		if (rawTrust == 1)
			trust = true;
		else if (rawTrust == 0)
			trust = false;
		// The ids are ORed into one mask; for example ids {1, 4} give 5, and a record is kept if
		// its mask shares any bit. A null list disables this filter. An empty array gives 0, which
		// removes every record.
		int permIdMap = -1;
		if (permIdList != null) {
			permIdMap = 0;
			for (int i = 0; i < permIdList.length; i++) {
				permIdMap |= permIdList[i];
			}
		}
		HashMap<String, byte[]> permissions = new HashMap<String, byte[]>();
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir,
				"permission", true);
		try {
			if (pkgList != null) {
				for (String pkg : pkgList) {
					byte[] rawData = dbMap.get(pkg);
					if (rawData != null)
						permissions.put(pkg, rawData);
				}
			} else {
				permissions.putAll(dbMap.getAll());
			}
			Iterator<Map.Entry<String, byte[]>> iter = permissions.entrySet()
					.iterator();
			while (iter.hasNext()) {
				// A record that fails to parse throws before any removal, so it stays in the
				// result.
				try {
					byte[] rawData = iter.next().getValue();
					HIPSPersistProto.Permission permission = HIPSPersistProto.Permission
							.parseFrom(rawData);
					if (trust != null
							&& trust.booleanValue() != permission.getTrust()) {
						iter.remove();
					} else if (permIdList != null
							&& (permission.getMask() & permIdMap) == 0) {
						iter.remove();
					}
				} catch (Exception ex) {
					// ignore
				}
			}
		} catch (Exception ex) {
			// ignore
		} finally {
			dbMap.recycle();
		}
		return permissions;
	}

	@Override
	public byte[] getNotification(String packageName) {
		return getNotificationInternal(packageName);
	}

	@Override
	public void setNotification(String packageName, byte[] config,
			boolean changedAction, long[] addedCategories,
			long[] removedCategories, long[] changedCategories) {
		// The three arrays must be non-null, since their lengths are read unguarded. Any change in
		// categories produces one OnNotificationCategoryChange, whichever array it came from.
		writeNotificationInternal(packageName, config);

		if (changedAction == true || addedCategories.length > 0
				|| removedCategories.length > 0
				|| changedCategories.length > 0) {
			if (mCallback != null)
				mCallback.OnPackageConfigUpdated(packageName);
			try {
				AppNotification n = new AppNotification(config);
				if (changedAction == true)
					mEventListener.OnNotificationActionChange(packageName, n);
				if (addedCategories.length > 0 || removedCategories.length > 0
						|| changedCategories.length > 0) {
					mEventListener.OnNotificationCategoryChange(packageName, n);
				}
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	@Override
	public Map<String, byte[]> queryNotificationDatabase(String[] pkgList) {
		// With a null list, a copy of the whole map is returned. The result is built before the
		// finally runs recycle, so it does not depend on dbMap.
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir,
				"notification", true);
		try {
			if (pkgList == null) {
				return new HashMap<String, byte[]>(dbMap.getAll());
			} else {
				HashMap<String, byte[]> map = new HashMap<String, byte[]>();
				for (String pkg : pkgList) {
					try {
						map.put(pkg, dbMap.get(pkg));
					} catch (Exception ex) {
						// ignore
					}
				}
				return map;
			}
		} finally {
			dbMap.recycle();
		}
	}

	@Override
	public byte[] getAdware(String packageName) {
		return getAdwareInternal(packageName);
	}

	@Override
	public void setAdware(String packageName, byte[] config,
			boolean changedAction, int[] addedIds, int[] removedIds,
			String[] addedPkgs, String[] removedPkgs) {
		// Same pattern as setNotification. All four arrays must be non-null, and a change to
		// either ids or package lists produces one OnAdwarePackageChange.
		writeAdwareInternal(packageName, config);

		if (changedAction == true || addedIds.length > 0
				|| removedIds.length > 0 || addedPkgs.length > 0
				|| removedPkgs.length > 0) {
			if (mCallback != null)
				mCallback.OnPackageConfigUpdated(packageName);
			try {
				AppAdware adware = new AppAdware(config);
				if (changedAction == true)
					mEventListener.OnAdwareActionChange(packageName, adware);
				if (addedIds.length > 0 || removedIds.length > 0
						|| addedPkgs.length > 0 || removedPkgs.length > 0)
					mEventListener.OnAdwarePackageChange(packageName, adware);
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	@Override
	public void setAdwareBatch(AdwareBatchInfo[] batchInfo) {
		// Every config is written under one map open before any event. A write failure stops later
		// writes, but events still run for every entry in batchInfo.
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir, "adware",
				false);
		try {
			for (AdwareBatchInfo info : batchInfo) {
				dbMap.put(info.packageName, info.config);
			}
		} catch (Exception ex) {
			// ignore
		} finally {
			dbMap.recycle();
		}
		for (AdwareBatchInfo info : batchInfo) {
			if (info.changedAction == true || info.addedIds.length > 0
					|| info.removedIds.length > 0 || info.addedPkgs.length > 0
					|| info.removedPkgs.length > 0) {
				if (mCallback != null)
					mCallback.OnPackageConfigUpdated(info.packageName);
				try {
					AppAdware adware = new AppAdware(info.config);
					if (info.changedAction == true)
						mEventListener.OnAdwareActionChange(info.packageName,
								adware);
					if (info.addedIds.length > 0 || info.removedIds.length > 0
							|| info.addedPkgs.length > 0
							|| info.removedPkgs.length > 0)
						mEventListener.OnAdwarePackageChange(info.packageName,
								adware);
				} catch (Exception ex) {
					// ignore
				}
			}
		}
	}

	@Override
	public Map<String, byte[]> queryAdwareDatabase(String[] pkgList) {
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir, "adware",
				true);
		try {
			if (pkgList == null) {
				return new HashMap<String, byte[]>(dbMap.getAll());
			} else {
				HashMap<String, byte[]> map = new HashMap<String, byte[]>();
				for (String pkg : pkgList) {
					try {
						map.put(pkg, dbMap.get(pkg));
					} catch (Exception ex) {
						// ignore
					}
				}
				return map;
			}
		} finally {
			dbMap.recycle();
		}
	}

	@Override
	public byte[] getSignatureRecordForApp(String packageName) {
		// Loads the signature cache first. The package is then looked up with signatures only, and
		// null is returned if it is not installed or nothing matches.
		initSignatureDatabaseLocked();
		SignatureDatabase.SignatureRecord sigRecord = findMatchSignatureRecord(packageName);
		return sigRecord != null ? sigRecord.toByteArray() : null;
	}

	@Override
	public byte[] getSignatureDatabase() {
		initSignatureDatabaseLocked();
		return mSignatureDatabase != null ? mSignatureDatabase.toByteArray()
				: null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void updateIncrementalSignatureRecords(long version, List list) {
		initSignatureDatabaseLocked();
		if (mSignatureDatabase != null) {
			// Replaces only the incremental list and its version; built-in signatures are kept.
			// The new database is written back to the signature file.
			SignatureDatabase.Builder builder = SignatureDatabase.newBuilder(mSignatureDatabase);
			builder.clearIncrementalSignatures();
			builder.setIncrementalVersion(version);
			builder.addAllIncrementalSignatures(list);
			mSignatureDatabase = builder.build();
			writeSignatureDatabaseInternal();
		}
	}

	// app inner operation

	public void updateConfigDatabase(HashSet<String> modifiedApps,
			HashSet<String> newApps, HashSet<String> unmodifiedApps) {
		// The sets are copied because each update pass removes entries while it works. The
		// caller's sets stay unchanged, and all three passes see the full input.
		updateAppPermissions(new HashSet<String>(modifiedApps),
				new HashSet<String>(newApps), new HashSet<String>(unmodifiedApps));
		updateAppNotifications(new HashSet<String>(modifiedApps),
				new HashSet<String>(newApps), new HashSet<String>(unmodifiedApps));
		updateAppAdwares(new HashSet<String>(modifiedApps),
				new HashSet<String>(newApps), new HashSet<String>(unmodifiedApps));
	}

	/**
	 * Overwrites any existing records for these packages with fixed defaults, with no merge.
	 */
	public void initializeSpecialUID(ArrayList<SpecialUID> uidList) {
		initPermissionForSpecialUID(uidList);
		initNotificationForSpecialUID(uidList);
		initAdwareForSpecialUID(uidList);
	}

	/**
	 * Returns the stored bytes, or null when the read throws. Callers parse the result, and a null
	 * fails that parse.
	 */
	private final byte[] getPermissionInternal(String packageName) {
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir,
				"permission", true);
		try {
			return dbMap.get(packageName);
		} catch (Exception ex) {
			// ignore
		} finally {
			dbMap.recycle();
		}
		return null;
	}

	/**
	 * A failed write is silently dropped, so callers cannot tell whether the record was stored.
	 */
	private final void writePermissionInternal(String packageName,
			byte[] config) {
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir,
				"permission", false);
		try {
			dbMap.put(packageName, config);
		} catch (Exception ex) {
			// ignore
		} finally {
			dbMap.recycle();
		}
	}

	private final void removePermissionInternal(String packageName) {
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir,
				"permission", false);
		try {
			dbMap.remove(packageName);
		} catch (Exception ex) {
			// ignore
		} finally {
			dbMap.recycle();
		}
	}

	/**
	 * A missing or unparseable stored record leaves permConfig null, so the result is built from
	 * scratch. The result is always written back.
	 */
	private final HIPSPersistProto.Permission initPermission(PackageInfo app, boolean installed) {
		HIPSPersistProto.Permission permConfig = null;
		initSignatureDatabaseLocked();
		try {
			permConfig = HIPSPersistProto.Permission.parseFrom(getPermissionInternal(app.packageName));
		} catch (Exception ex) {
			// ignore
		}
		HIPSPersistProto.Permission newPerm = initPermissionInternal(app, permConfig,
				findMatchSignatureRecord(app), installed).build();
		writePermissionInternal(app.packageName, newPerm.toByteArray());
		return newPerm;
	}

	private final HIPSPersistProto.Permission.Builder initPermissionInternal(PackageInfo app,
			HIPSPersistProto.Permission permConfig,
			SignatureDatabase.SignatureRecord sigConfig, boolean installed) {
		// Fields already in the stored config are never overwritten: trust, mask and action keep
		// their values. Only permissions not yet in the mask are added below.
		HIPSPersistProto.Permission.Builder newPerm = HIPSPersistProto.Permission.newBuilder();
		if (permConfig != null)
			newPerm.mergeFrom(permConfig);
		// Trust defaults to true for system apps, or for a signature record whose acceptPerms
		// equals Integer.MAX_VALUE.
		if (!newPerm.hasTrust()) {
			if ((app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
					|| (sigConfig != null && sigConfig.getAcceptPerms() == Integer.MAX_VALUE))
				newPerm.setTrust(true);
			else
				newPerm.setTrust(false);
		}
		if (!newPerm.hasMask())
			newPerm.setMask(0);
		if (!newPerm.hasAction())
			newPerm.setAction(0);
		// permission part
		Permission.PermissionGroup allPermissions = Permission.getAllPermissions();
		HashSet<String> requestedPermissions = new HashSet<String>();
		// For an uninstalled archive, the manifest's requested permissions decide. For an
		// installed app, checkPermission is asked for the app's uid with pid 0.
		if (app.requestedPermissions != null && installed == false)
			for (String p : app.requestedPermissions)
				requestedPermissions.add(p);

		for (Permission perm : allPermissions.getPermissions()) {
			String[] usePermissions = perm.getUsePermissions();
			boolean hasPermission = false;
			// A permission counts as held if any of its underlying Android permissions is held.
			for (int j = 0; j < usePermissions.length; j++) {
				if (installed)
					hasPermission |= mContext.checkPermission(
							usePermissions[j], 0, app.applicationInfo.uid) == PackageManager.PERMISSION_GRANTED;
				else
					hasPermission |= requestedPermissions
							.contains(usePermissions[j]);
			}
			if (hasPermission) {
				// Only a newly seen permission gets an action, so actions already stored for known
				// permissions survive a re-init.
				if ((newPerm.getMask() & perm.getId()) == 0) {
					newPerm.setMask(newPerm.getMask() | perm.getId());
					// Accept maps to 3, reject to 1 and prompt to 2, checked in that order.
					// Trusted apps, or apps with no signature record, get no bits and keep 0.
					if (newPerm.getTrust() == false && sigConfig != null) {
						if ((sigConfig.getAcceptPerms() & perm.getId()) != 0)
							setAction(newPerm, perm.getId(), 3);
						else if ((sigConfig.getRejectPerms() & perm.getId()) != 0)
							setAction(newPerm, perm.getId(), 1);
						else if ((sigConfig.getPromptPerms() & perm.getId()) != 0)
							setAction(newPerm, perm.getId(), 2);
					}
				}
			}
		}
		return newPerm;
	}

	// each permission occupies two bits of the action word
	private final void setAction(HIPSPersistProto.Permission.Builder builder, int permissionType,
			int action) {
		// Only the lowest set bit of permissionType is used. For example, type 4 has ntz 2, so it
		// uses bits 4 and 5; fillUp is 0x30, and action 3 gives rawBits 0x30, which replaces
		// whatever those two bits held.
		int ntz = Integer.numberOfTrailingZeros(permissionType);
		long fillUp = 3L << (ntz * 2);
		long rawBits = (action & 3l) << (ntz * 2);
		long rawAction = builder.getAction();
		rawAction = (rawAction & ~fillUp) | rawBits;
		builder.setAction(rawAction);
	}

	/**
	 * Writes the ACCEPT default only when the stored record is missing or unparseable. An existing
	 * record is returned unchanged.
	 */
	private final Notification initNotification(PackageInfo app) {
		Notification notifConfig = null;
		try {
			notifConfig = Notification.parseFrom(getNotificationInternal(app.packageName));
		} catch (Exception ex) {
			// ignore
		}
		if (notifConfig == null) {
			notifConfig = Notification.newBuilder()
					.setAction(Notification.Action.ACCEPT).build();
			writeNotificationInternal(app.packageName,
					notifConfig.toByteArray());
		}
		return notifConfig;
	}

	private final byte[] getNotificationInternal(String packageName) {
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir,
				"notification", true);
		try {
			return dbMap.get(packageName);
		} catch (Exception ex) {
			// ignore
		} finally {
			dbMap.recycle();
		}
		return null;
	}

	private final void writeNotificationInternal(String packageName,
			byte[] config) {
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir,
				"notification", false);
		try {
			dbMap.put(packageName, config);
		} catch (Exception ex) {
			// ignore
		} finally {
			dbMap.recycle();
		}
	}

	/**
	 * Same rule as initNotification, with OVERLAYED as the default action.
	 */
	private final Adware initAdware(PackageInfo app) {
		Adware newAdware = null;
		try {
			newAdware = Adware.parseFrom(getAdwareInternal(app.packageName));
		} catch (Exception ex) {
			// ignore
		}
		if (newAdware == null) {
			newAdware = Adware.newBuilder()
					.setAction(Adware.Action.OVERLAYED).build();
			writeAdwareInternal(app.packageName, newAdware.toByteArray());
		}
		return newAdware;
	}

	private final byte[] getAdwareInternal(String packageName) {
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir, "adware",
				true);
		try {
			return dbMap.get(packageName);
		} catch (Exception ex) {
			// ignore
		} finally {
			dbMap.recycle();
		}
		return null;
	}

	private final void writeAdwareInternal(String packageName, byte[] config) {
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir, "adware",
				false);
		try {
			dbMap.put(packageName, config);
		} catch (Exception ex) {
			// ignore
		} finally {
			dbMap.recycle();
		}
	}

	// db operation

	private final synchronized void initSignatureDatabaseLocked() {
		// Synchronized, so only one caller loads the cache. The initializer gets null when the
		// file is absent or unreadable. If the initializer returns null, loading is tried again on
		// the next call.
		if (mSignatureDatabase == null) {
			mSignatureDatabase = readSignatureDatabaseInternal();
			mSignatureDatabase = mSigInitializer
					.OnSignatureDatabaseInitialize(mContext,
							mSignatureDatabase);
			if (mSignatureDatabase != null) {
				writeSignatureDatabaseInternal();
			}
		}
	}

	private final SignatureDatabase readSignatureDatabaseInternal() {
		SignatureDatabase signatureDatabase = null;
		// Takes the file lock with false, while the writer below passes true. The lock is released
		// in finally even when parsing fails.
		AutoFileLock fileLock = new AutoFileLock(mSourceDir, "signature", false);
		FileInputStream in = null;
		try {
			in = new FileInputStream(mSignatureDatabaseFile);
			signatureDatabase = SignatureDatabase.parseFrom(in);
		} catch (Exception ex) {
			// ignore
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {
				// ignore
			}
			fileLock.unlock();
		}
		return signatureDatabase;
	}

	/**
	 * Writes only when a cache exists; a null database never truncates the file.
	 */
	private final void writeSignatureDatabaseInternal() {
		if (mSignatureDatabase != null) {
			AutoFileLock fileLock = new AutoFileLock(mSourceDir, "signature",
					true);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(mSignatureDatabaseFile);
				mSignatureDatabase.writeTo(out);
			} catch (Exception ex) {
				// ignore
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (Exception ex) {
					// ignore
				}
				fileLock.unlock();
			}
		}
	}

	private final SignatureDatabase.SignatureRecord findMatchSignatureRecord(
			PackageInfo app) {
		SignatureDatabase.SignatureRecord sigRecord;
		// Built-in records are scanned before incremental ones, and the first match wins, so a
		// built-in record takes precedence over an incremental one that matches the same app.
		if (mSignatureDatabase != null) {
			for (int i = 0; i < mSignatureDatabase.getBuiltInSignaturesCount(); ++i) {
				sigRecord = mSignatureDatabase.getBuiltInSignatures(i);
				if (signatureMatches(sigRecord, app)) {
					return sigRecord;
				}
			}
			for (int i = 0; i < mSignatureDatabase
					.getIncrementalSignaturesCount(); ++i) {
				sigRecord = mSignatureDatabase.getIncrementalSignatures(i);
				if (signatureMatches(sigRecord, app)) {
					return sigRecord;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the package is not installed, or when the signature cache has not been
	 * loaded.
	 */
	private final SignatureDatabase.SignatureRecord findMatchSignatureRecord(
			String packageName) {
		SignatureDatabase.SignatureRecord sigRecord = null;
		try {
			PackageInfo app = mContext.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_SIGNATURES);
			sigRecord = findMatchSignatureRecord(app);
		} catch (Exception ex) {
			// ignore
		}
		return sigRecord;
	}

	// match type bits: 1 = package name, 2 = signature, high bit = negate
	private final boolean signatureMatches(
			SignatureDatabase.SignatureRecord record, PackageInfo app) {
		// match starts true, so match type 0 matches every app. With only the high bit set, it
		// matches none. With type 3, both the package name and the signature MD5 must match.
		boolean match = true;
		if ((record.getMatchType() & 1) != 0) {
			match &= TextUtils.equals(record.getPkgName(), app.packageName);
		}
		if ((record.getMatchType() & 2) != 0) {
			match &= TextUtils.equals(record.getSignature(),
					SignatureMD5.signatureMD5(app.signatures));
		}
		if ((record.getMatchType() & 0x80000000) != 0) {
			match = !match;
		}
		return match;
	}

	@Override
	public final void writeAppConfigured(String packageName) {
		try {
			ContentValues value = new ContentValues();
			// Setting modifytime to now makes modifytime >= installtime, which queryAppDatabase
			// reports as configured. A package with no row is left untouched.
			value.put("modifytime", System.currentTimeMillis());
			value.put("version", 58);
			mConfigDatabase.update("app_record", value,
					"pkg = ?", new String[] { packageName });
		} catch (Exception ex) {
			// ignore
		}
	}

	public final SQLiteDatabase getConfigDatabase() {
		return mConfigDatabase;
	}

	private final void writeAppUpdated(String packageName, long lastModifyTime) {
		Cursor cursor = null;
		try {
			cursor = mConfigDatabase.query("app_record", null,
					"pkg = ?", new String[] { packageName },
					null, null, null);
			HashMap<String, AppRecord> records = AppRecord
					.CreateFromCursor(cursor);
			AppRecord record = records.get(packageName);
			// A package with no row gets a new AppRecord, and replace then inserts it. An existing
			// row is replaced whole from the record's ContentValues.
			if (record == null)
				record = new AppRecord(packageName, 0, 0, 58);
			if (lastModifyTime != 0)
				record.setInstallTime(lastModifyTime);
			record.setVersion(58);
			mConfigDatabase.replace("app_record", null,
					record.toContentValues());
		} catch (Exception ex) {
			// ignore
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private final void writeAppUninstalled(String packageName) {
		try {
			ContentValues value = new ContentValues();
			// installtime 0 makes the package match the "installtime = 0" filter in
			// queryAppDatabase.
			value.put("installtime", 0);
			mConfigDatabase.update("app_record", value,
					"pkg = ?", new String[] { packageName });
		} catch (Exception ex) {
			// ignore
		}
	}

	private final void purgeAppRecord(String packageName) {
		try {
			mConfigDatabase.delete("app_record", "pkg = ?",
					new String[] { packageName });
		} catch (Exception ex) {
			// ignore
		}
	}

	private final void updateAppPermissions(HashSet<String> modifiedApps,
			HashSet<String> newApps, HashSet<String> unmodifiedApps) {
		// Only entries that need work are collected: packages whose stored record is corrupt,
		// modified or new packages (with their parsed record), and packages with no record at all
		// (with null, for a fresh init). For example, with modified {a}, new {b}, unmodified {c,
		// d} and stored {a, c}: a keeps its record, b and d start from null, and c is skipped.
		HashMap<String, HIPSPersistProto.Permission> changedItems = new HashMap<String, HIPSPersistProto.Permission>();
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir,
				"permission", false);
		try {
			HashSet<String> corruptedItems = new HashSet<String>();
			Map<String, byte[]> items = dbMap.getAll();
			for (Map.Entry<String, byte[]> entry : items.entrySet()) {
				HIPSPersistProto.Permission p = null;
				try {
					p = HIPSPersistProto.Permission.parseFrom(entry.getValue());
				} catch (Exception ex) {
					corruptedItems.add(entry.getKey());
				}
				if (modifiedApps.contains(entry.getKey())) {
					changedItems.put(entry.getKey(), p);
					modifiedApps.remove(entry.getKey());
				}
				if (newApps.contains(entry.getKey())) {
					changedItems.put(entry.getKey(), p);
					newApps.remove(entry.getKey());
				}
				if (unmodifiedApps.contains(entry.getKey())) {
					unmodifiedApps.remove(entry.getKey());
				}
			}
			// Corrupt records are deleted and rebuilt from scratch, even if the package was in
			// none of the sets.
			for (String p : corruptedItems) {
				try {
					dbMap.remove(p);
				} catch (Exception ex) {
					// ignore
				}
				changedItems.put(p, null);
			}
		} finally {
			dbMap.recycle();
		}
		for (String p : modifiedApps) {
			changedItems.put(p, null);
		}
		for (String p : newApps) {
			changedItems.put(p, null);
		}
		for (String p : unmodifiedApps) {
			changedItems.put(p, null);
		}

		// update
		if (changedItems.size() > 0) {
			// The signature cache is loaded only when there is work. Packages that are no longer
			// installed throw from getPackageInfo and are dropped from the batch.
			initSignatureDatabaseLocked();
			HashMap<PackageInfo, HIPSPersistProto.Permission> batchList = new HashMap<PackageInfo, HIPSPersistProto.Permission>();
			PackageManager pm = mContext.getPackageManager();
			for (Map.Entry<String, HIPSPersistProto.Permission> entry : changedItems.entrySet()) {
				try {
					PackageInfo app = pm.getPackageInfo(entry.getKey(),
							PackageManager.GET_PERMISSIONS
									| PackageManager.GET_SIGNATURES);
					SignatureDatabase.SignatureRecord sigConfig = findMatchSignatureRecord(app);

					HIPSPersistProto.Permission newConfig = initPermissionInternal(
							app, entry.getValue(), sigConfig, true)
							.build();
					batchList.put(app, newConfig);
				} catch (Exception ex) {
					// ignore
				}
			}
			// All new records are computed first, then written in a single pass under one map
			// open.
			LockedFileHashMap batchHashMap = new LockedFileHashMap(mSourceDir,
					"permission", false);
			try {
				for (Map.Entry<PackageInfo, HIPSPersistProto.Permission> entry : batchList
						.entrySet()) {
					batchHashMap.put(entry.getKey().packageName, entry.getValue()
							.toByteArray());
				}
			} catch (Exception ex) {
				// ignore
			} finally {
				batchHashMap.recycle();
			}
		}
	}

	private final void updateAppNotifications(HashSet<String> modifiedApps,
			HashSet<String> newApps, HashSet<String> unmodifiedApps) {
		// Only records that fail to read or parse are replaced with the ACCEPT default. Valid
		// records are left as they are in all three sets.
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir,
				"notification", false);
		try {
			for (String pkg : modifiedApps) {
				try {
					Notification.parseFrom(dbMap.get(pkg));
				} catch (Exception ex) {
					dbMap.put(
							pkg,
							Notification.newBuilder()
									.setAction(Notification.Action.ACCEPT)
									.build().toByteArray());
				}
			}
			for (String pkg : newApps) {
				try {
					Notification.parseFrom(dbMap.get(pkg));
				} catch (Exception ex) {
					dbMap.put(
							pkg,
							Notification.newBuilder()
									.setAction(Notification.Action.ACCEPT)
									.build().toByteArray());
				}
			}
			for (String pkg : unmodifiedApps) {
				try {
					Notification.parseFrom(dbMap.get(pkg));
				} catch (Exception ex) {
					dbMap.put(
							pkg,
							Notification.newBuilder()
									.setAction(Notification.Action.ACCEPT)
									.build().toByteArray());
				}
			}
		} catch (Exception ex) {
			// ignore
		} finally {
			dbMap.recycle();
		}
	}

	private final void updateAppAdwares(HashSet<String> modifiedApps,
			HashSet<String> newApps, HashSet<String> unmodifiedApps) {
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir, "adware",
				false);
		// Same repair as updateAppNotifications, with OVERLAYED as the default.
		try {
			for (String pkg : modifiedApps) {
				try {
					Adware.parseFrom(dbMap.get(pkg));
				} catch (Exception ex) {
					dbMap.put(
							pkg,
							Adware.newBuilder()
									.setAction(
											Adware.Action.OVERLAYED)
									.build().toByteArray());
				}
			}
			for (String pkg : newApps) {
				try {
					Adware.parseFrom(dbMap.get(pkg));
				} catch (Exception ex) {
					dbMap.put(
							pkg,
							Adware.newBuilder()
									.setAction(
											Adware.Action.OVERLAYED)
									.build().toByteArray());
				}
			}
			for (String pkg : unmodifiedApps) {
				try {
					Adware.parseFrom(dbMap.get(pkg));
				} catch (Exception ex) {
					dbMap.put(
							pkg,
							Adware.newBuilder()
									.setAction(
											Adware.Action.OVERLAYED)
									.build().toByteArray());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbMap.recycle();
		}
	}

	final private void initPermissionForSpecialUID(final ArrayList<SpecialUID> uidList) {
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir, "permission", false);
		try {
			for (SpecialUID uid: uidList) {
				HIPSPersistProto.Permission.Builder builder = HIPSPersistProto.Permission.newBuilder();
				builder.setAction(0);
				builder.setMask(0);
				// Trust follows the same Integer.MAX_VALUE rule as signature records. Mask and
				// action start at 0, so a later initPermissionInternal fills in mask bits and may
				// set actions.
				builder.setTrust(uid.acceptedPerm == Integer.MAX_VALUE);
				dbMap.put(uid.pkgName, builder.build().toByteArray());
			}
		} finally {
			dbMap.recycle();
		}
	}

	final private void initNotificationForSpecialUID(final ArrayList<SpecialUID> uidList) {
		// Every listed package gets an ACCEPT record, replacing any it had.
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir, "notification", false);
		try {
			for (SpecialUID uid: uidList) {
				Notification.Builder builder = Notification.newBuilder();
				builder.setAction(Notification.Action.ACCEPT);
				dbMap.put(uid.pkgName, builder.build().toByteArray());
			}
		} finally {
			dbMap.recycle();
		}
	}

	final private void initAdwareForSpecialUID(final ArrayList<SpecialUID> uidList) {
		// Every listed package gets an OVERLAYED record, replacing any it had.
		LockedFileHashMap dbMap = new LockedFileHashMap(mSourceDir, "adware", false);
		try {
			for (SpecialUID uid: uidList) {
				Adware.Builder builder = Adware.newBuilder();
				builder.setAction(Adware.Action.OVERLAYED);
				dbMap.put(uid.pkgName, builder.build().toByteArray());
			}
		} finally {
			dbMap.recycle();
		}
	}

	// private member
	private Context mContext;
	/**
	 * Directory passed to every LockedFileHashMap and AutoFileLock, and the parent of the
	 * signature file.
	 */
	private String mSourceDir;
	private SignatureDatabaseInitializer mSigInitializer;
	private ConfigDatabaseInitializer mConfigInitializer;
	private ConfigDbHelper mConfigHelper;
	/**
	 * Writable handle opened in the constructor and shared by every app_record query and update.
	 */
	private SQLiteDatabase mConfigDatabase;
	private SDKEventListener mEventListener;
	private PackageConfigUpdateCallback mCallback;
	private File mSignatureDatabaseFile;
	/**
	 * Cached signature database: null until initSignatureDatabaseLocked loads it, and replaced by
	 * updateIncrementalSignatureRecords.
	 */
	private SignatureDatabase mSignatureDatabase;
}
