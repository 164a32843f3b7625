/*
 * Builds permission and permission-group listings from PermissionConfiguration and applies per-app
 * permission changes through one shared instance. getAllPermissions can also count, for each
 * permission, how many installed non-system apps hold it: it reads present rows from the
 * active-permission content provider and combines each row's stored mask with its suggested-block
 * mask. setApplicationPermission passes action codes straight to the PermissionManagerProvider.
 * setMode first sets an app-op mode, then maps that mode to an action code for the provider. The
 * provider must be supplied through setPermissionManagerProvider after getInstance, and
 * resetAllModes changes only app-op modes.
 */
package com.zenralix.security.service;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.zenralix.security.bean.Permission;
import com.zenralix.security.bean.PermissionGroup;
import com.zenralix.security.service.provider.PermissionManagerProvider;
import com.miui.permission.PermissionCompat;
import com.miui.permission.PermissionContract;
import com.miui.permission.PermissionGroupInfo;
import com.miui.permission.PermissionInfo;
import com.miui.permission.PermissionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionManagerService
{
	/**
	 * Holds the application context, so the shared instance does not keep a shorter-lived context
	 * such as an activity alive.
	 */
	private Context mContext;
	private AppOpsManager mAppOpsManager;
	/**
	 * Stays null until setPermissionManagerProvider is called; setMode skips the provider step
	 * while it is null.
	 */
	private PermissionManagerProvider mProvider;

	private PermissionManagerService(Context context)
	{
		mContext = context.getApplicationContext();
		mAppOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
	}

	private static PermissionManagerService sInstance;

	/**
	 * Synchronized, so simultaneous first calls still create a single instance; the context
	 * argument matters only on that first call.
	 */
	public synchronized static PermissionManagerService getInstance(Context context)
	{
		if (sInstance == null)
			sInstance = new PermissionManagerService(context);
		return sInstance;
	}

	public void setPermissionManagerProvider(PermissionManagerProvider provider) {
		mProvider = provider;
	}

	public ArrayList<PermissionGroupInfo> getAllPermissionGroups(int flags) {
		ArrayList<PermissionGroup> permissionGroups = PermissionConfiguration.getAllGroups();
		ArrayList<PermissionGroupInfo> permissionGroupInfos = new ArrayList<PermissionGroupInfo>();
		for (PermissionGroup permissionGroup : permissionGroups) {
			PermissionGroupInfo permissionGroupInfo = new PermissionGroupInfo();
			permissionGroupInfo.setId(permissionGroup.getId());
			permissionGroupInfo.setName(permissionGroup.getName(mContext));
			permissionGroupInfos.add(permissionGroupInfo);
		}
		return permissionGroupInfos;
	}

	public ArrayList<PermissionInfo> getAllPermissions(int flags) {
		ArrayList<PermissionInfo> permissionInfos = new ArrayList<PermissionInfo>();

		HashMap<Long, Integer> permissionCount = null;
		// bit 0 of flags asks for the number of third-party apps holding each permission
		boolean needCount = (flags & 1) != 0;
		if (needCount) {
			permissionCount = new HashMap<Long, Integer>();
			ContentResolver contentResolver = mContext.getContentResolver();
			PackageManager pm = mContext.getPackageManager();
			List<ApplicationInfo> applicationInfos = pm.getInstalledApplications(0);
			// Indexes installed apps by package name, so each cursor row is matched with one
			// lookup instead of a scan of the list.
			HashMap<String, ApplicationInfo> packageName2App = new HashMap<String, ApplicationInfo>();
			for (ApplicationInfo applicationInfo : applicationInfos) {
				packageName2App.put(applicationInfo.packageName, applicationInfo);
			}
			String[] projections = new String[] { "pkgName", "permMask", "suggestBlock" };
			Cursor cursor = contentResolver.query(PermissionContract.Active.URI, projections, "present!= 0", null, null);
			if (cursor != null) {
				PermissionManager pmp = PermissionManager.getInstance(mContext);
				ArrayList<Permission> allPermissions = PermissionConfiguration.getPermissions();
				try
				{
					while (cursor.moveToNext()) {
						String pkgName = cursor.getString(0);
						ApplicationInfo applicationInfo = packageName2App.get(pkgName);
						if (applicationInfo != null && isThirdPartApp(applicationInfo)) {
							long mask = cursor.getLong(1);
							long suggestMask = cursor.getLong(2);
							// A row counts only through the mask returned by calculatePermission,
							// not through the raw stored mask.
							mask = pmp.calculatePermission(mask, suggestMask);
							for (Permission permission : allPermissions) {
								long permissionMask = permission.getId();
								// Counts any bit overlap: with an effective mask of 6, a
								// permission id of 2 gives 6 & 2 = 2 and is counted, while an id
								// of 8 gives 0 and is skipped.
								if ((mask & permissionMask) != 0) {
									Integer count = permissionCount.get(permissionMask);
									count = count == null ? 1 : count + 1;
									permissionCount.put(permissionMask, count);
								}
							}
						}
					}
				} finally
				{
					// Closing in finally releases the cursor even if reading a row throws.
					cursor.close();
				}
			}
		}
		ArrayList<Permission> allPermissions = PermissionConfiguration.getPermissions();
		for (Permission permission : allPermissions) {
			long permissionMask = permission.getId();
			int permissionFlag = permission.getFlags();
			// permissions with flag bit 0 set are not listed
			if ((permissionFlag & Permission.FLAG_HIDE) == 0) {
				PermissionInfo permissionInfo = new PermissionInfo();
				permissionInfo.setId(permissionMask);
				permissionInfo.setName(mContext.getString(permission.getNameResId()));
				permissionInfo.setDesc(mContext.getString(permission.getDescriptionResId()));
				permissionInfo.setGroup(permission.getGroup());
				permissionInfo.setFlags(permission.getFlags());
				if (needCount) {
					Integer count = permissionCount.get(permissionMask);
					// A permission that no counted app holds never gets setAppCount called, so it
					// keeps PermissionInfo's default count.
					if (count != null) {
						permissionInfo.setAppCount(count);
					}
				}
				permissionInfos.add(permissionInfo);
			}
		}

		return permissionInfos;
	}

	/**
	 * Null or empty package arrays and action codes outside 0 to 3 return without any change. Each
	 * remaining package is updated separately, and the provider is expected to have been set.
	 */
	public void setApplicationPermission(long permission, int action, String[] pkgName) {
		if (pkgName == null || pkgName.length == 0)
			return;
		switch (action) {
		case 0:
		case 1:
		case 2:
		case 3:
			break;
		default:
			return;
		}

		for (String pkg : pkgName) {
			mProvider.updatePackagePermission(pkg, permission, action, true, false);
		}
	}

	public void setMode(int op, int uid, String packageName, int mode, boolean isMiuios6) {
		setMode(op, uid, packageName, mode, isMiuios6, false);
	}

	public void setMode(int op, int uid, String packageName, int mode, boolean isMiuios6, boolean fromSuggest) {
		// An op of -1 returns before anything is written.
		if (op == -1)
			return;
		// A direct call sets the app op first. For a suggestion, the op is set only after the
		// provider reports that it did not set it.
		if (!fromSuggest) {
			if (isMiuios6)
				OpsAndPmsCompat.setMode(mAppOpsManager, op, uid, packageName, mode);
			else
				OpsAndPmsProxy.setMode(mAppOpsManager, op, uid, packageName, mode);
		}
		Permission permission = PermissionConfiguration.opToPermission(op);
		if (permission == null || mProvider == null)
			return;
		final int action;
		// ALLOWED maps to action 3, IGNORED to 1 and DEFAULT to 2. Any other mode returns here,
		// after a direct call has already changed the app op.
		switch (mode) {
		case AppOpsManager.MODE_ALLOWED:
			action = 3;
			break;
		case AppOpsManager.MODE_IGNORED:
			action = 1;
			break;
		case AppOpsManager.MODE_DEFAULT:
			action = 2;
			break;
		default:
			return;
		}
		boolean opSet = mProvider.updatePackagePermission(packageName, permission.getId(), action, fromSuggest);
		if (fromSuggest && !opSet) {
			if (isMiuios6)
				OpsAndPmsCompat.setMode(mAppOpsManager, op, uid, packageName, mode);
			else
				OpsAndPmsProxy.setMode(mAppOpsManager, op, uid, packageName, mode);
		}
	}

	public long getEffectivePermissions() {
		return PermissionConfiguration.getEffectivePermissions();
	}

	private static boolean isThirdPartApp(ApplicationInfo applicationInfo) {
		// Only a clear FLAG_SYSTEM bit counts as third-party, so updated system apps, which keep
		// that bit, are excluded.
		return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
	}

	/**
	 * Resets every runtime op for each third-party app to the op's default mode through
	 * OpsAndPmsProxy, whatever the caller's setting. It never updates the provider, and a null op
	 * list makes it a no-op.
	 */
	public void resetAllModes() {
		final ArrayList<Integer> ops = PermissionConfiguration.getRuntimeOps();
		if (ops == null)
			return;
		List<ApplicationInfo> applicationInfos = mContext.getPackageManager().getInstalledApplications(0);
		final AppOpsManager aom = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
		for (ApplicationInfo applicationInfo : applicationInfos) {
			if (!isThirdPartApp(applicationInfo))
				continue;
			for (Integer op : ops) {
				OpsAndPmsProxy.setMode(aom, op, applicationInfo.uid, applicationInfo.packageName, PermissionCompat.opToDefaultMode(op));
			}
		}
	}
}
