/*
 * Builds AppPermissionConfig objects from a package name and a permission mask, or from a
 * SpecialUID's package name. It can also lay suggestion masks and a description blob from a cursor
 * row over an existing config. Each path calls recalculatePermissions only after all inputs are
 * set, so it works from the final field values.
 */
package com.zenralix.security.bean;

import android.content.Context;
import android.database.Cursor;

import com.zenralix.security.sdk.SpecialUID;

public class AppPermissionConfigInternalHelper {
	public static AppPermissionConfig createFromAppPermission(String pkgName,
			long permissions) {
		// Passing null as the varargs array makes appendPermissions null, so the append loop is
		// skipped and only the given mask is used.
		return createFromAppPermission(pkgName, permissions, null);
	}
	
	public static AppPermissionConfig createFromAppPermission(String pkgName,
			long permissions, long... appendPermissions) {
		AppPermissionConfig result = new AppPermissionConfig();
		result.packageName = pkgName;
		result.requestedPermissions = permissions;
		if (appendPermissions != null) {
			for (long permission : appendPermissions) {
				result.addRequestedPermission(permission);
			}
		}
		// The list forms are derived only after the appended permissions are added, so they
		// include them.
		result.requestedPermissionList = AppPermissionConfig
				.bitsetToLongArray(result.requestedPermissions);
		result.forcedPermissionList = AppPermissionConfig
				.bitsetToLongArray(result.forcedBits);
		result.recalculatePermissions();
		return result;
	}
	
	public static AppPermissionConfig createFromSpecialUID(SpecialUID suid) {
		AppPermissionConfig conf = new AppPermissionConfig();
		conf.packageName = suid.pkgName;
		conf.recalculatePermissions();
		return conf;
	}
	
	public static void adjustConfigFromCacheTable(Cursor c,
			AppPermissionConfig conf) {
		try {
			int suggestAcceptIndex = c.getColumnIndex("suggestAccept");
			int suggestPromptIndex = c.getColumnIndex("suggestPrompt");
			int suggestRejectIndex = c.getColumnIndex("suggestReject");
			int suggestBlockIndex = c.getColumnIndex("suggestBlock");
			int permDescIndex = c.getColumnIndex("permDesc");
			// Only the cursor's next row is read; if there is no further row, conf is left
			// unchanged. The cursor is neither reset nor closed here.
			if (c.moveToNext()) {
				conf.suggestAccept = c.getLong(suggestAcceptIndex);
				conf.suggestPrompt = c.getLong(suggestPromptIndex);
				conf.suggestReject = c.getLong(suggestRejectIndex);
				conf.suggestBlock = c.getLong(suggestBlockIndex);
				conf.setRawDesc(c.getBlob(permDescIndex));
				conf.recalculatePermissions();
			}
		} catch (Exception e) {
			// A missing column gives index -1. Any exception from reading is printed and
			// swallowed, which can leave conf partly updated.
			e.printStackTrace();
		}
	}

	public static void initialize(Context context, Cursor icc) {
		AppPermissionConfig.initialize(context, icc);
	}
}
