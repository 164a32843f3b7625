/*
 * Builds AppPermissionConfig objects from database cursors and from plain masks. These methods
 * write the package-private fields directly rather than through the setters. So each builder sets
 * requestedPermissionList and calls recalculatePermissions itself once all fields are in place, so
 * that the effective actions reflect the loaded bits. None of these methods close the cursor they
 * are given.
 */
package com.zenralix.security.bean;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class AppPermissionConfigHelper {
	/**
	 * Reads every remaining row from the cursor's current position into a new config. Any
	 * exception ends the loop and is printed, and the configs built so far are still returned, so
	 * an empty list can mean either no rows or a failure on the first row.
	 */
	public static List<AppPermissionConfig> createFromActiveTable(Cursor c) {
		List<AppPermissionConfig> arr = new ArrayList<AppPermissionConfig>();
		try {
			int iId = c.getColumnIndex("_id");
			int iPkgName = c.getColumnIndex("pkgName");
			int iInstallTime = c
					.getColumnIndex("installTime");
			int iUninstallTime = c
					.getColumnIndex("uninstallTime");
			int iLastConfigured = c
					.getColumnIndex("lastConfigured");
			int iLastUpdated = c
					.getColumnIndex("lastUpdated");
			int iPresent = c.getColumnIndex("present");
			int iPruneAfterDelete = c
					.getColumnIndex("pruneAfterDelete");
			int iPermMask = c.getColumnIndex("permMask");
			int iSuggestAccept = c
					.getColumnIndex("suggestAccept");
			int iSuggestPrompt = c
					.getColumnIndex("suggestPrompt");
			int iSuggestReject = c
					.getColumnIndex("suggestReject");
			int iSuggestBlock = c
					.getColumnIndex("suggestBlock");
			int iPermDesc = c.getColumnIndex("permDesc");
			int iUserAccept = c.getColumnIndex("userAccept");
			int iUserPrompt = c.getColumnIndex("userPrompt");
			int iUserReject = c.getColumnIndex("userReject");

			while (c.moveToNext()) {
				String packageName = c.getString(iPkgName);
				AppPermissionConfig config = new AppPermissionConfig(
						packageName);
				config.id = c.getLong(iId);
				config.packageName = packageName;
				config.installTime = c.getLong(iInstallTime);
				config.uninstallTime = c.getLong(iUninstallTime);
				config.lastConfigured = c.getLong(iLastConfigured);
				config.lastUpdated = c.getLong(iLastUpdated);
				// present and pruneAfterDelete are stored as integers, and any nonzero value reads
				// as true.
				config.present = c.getInt(iPresent) != 0;
				config.pruneAfterDelete = c.getInt(iPruneAfterDelete) != 0;
				config.requestedPermissions = c.getLong(iPermMask);
				config.suggestAccept = c.getLong(iSuggestAccept);
				config.suggestPrompt = c.getLong(iSuggestPrompt);
				config.suggestReject = c.getLong(iSuggestReject);
				config.suggestBlock = c.getLong(iSuggestBlock);
				// setRawDesc only parses descriptions and does not recalculate, so calling it
				// before the user columns are read is harmless.
				config.setRawDesc(c.getBlob(iPermDesc));
				config.userAccept = c.getLong(iUserAccept);
				config.userPrompt = c.getLong(iUserPrompt);
				config.userReject = c.getLong(iUserReject);
				// Direct field writes bypass setRequestedPermissions, so the list and the
				// effective map are built here, once per row.
				config.requestedPermissionList = AppPermissionConfig
						.bitsetToLongArray(config.requestedPermissions);

				config.recalculatePermissions();
				arr.add(config);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arr;
	}

	public static AppPermissionConfig createFirstFromActiveTable(Cursor c) {
		List<AppPermissionConfig> arr = createFromActiveTable(c);
		// This still reads all rows and then keeps the first; it returns null when the cursor
		// yields none or the first row fails.
		return arr.size() > 0 ? arr.get(0) : null;
	}

	/**
	 * Builds a fresh config holding only the requested mask: id stays -1 and every suggested and
	 * user set is 0, so each requested bit gets whatever PermissionManager gives when there are no
	 * suggestions or choices.
	 */
	public static AppPermissionConfig createFromAppPermission(String pkgName,
			long permMask) {
		AppPermissionConfig config = new AppPermissionConfig(pkgName);
		config.requestedPermissions = permMask;
		config.requestedPermissionList = AppPermissionConfig
				.bitsetToLongArray(config.requestedPermissions);
		config.recalculatePermissions();
		return config;
	}

	public static void adjustConfigFromCacheTable(Cursor c,
			AppPermissionConfig config) {
		try {
			int iSuggestAccept = c
					.getColumnIndex("suggestAccept");
			int iSuggestPrompt = c
					.getColumnIndex("suggestPrompt");
			int iSuggestReject = c
					.getColumnIndex("suggestReject");
			int iSuggestBlock = c
					.getColumnIndex("suggestBlock");
			int iPermDesc = c.getColumnIndex("permDesc");
			// Only the next row is used, and if there is none the config is left as it was. User
			// choices and the requested mask are kept; only the suggestions and descriptions are
			// replaced.
			if (c.moveToNext()) {
				config.suggestAccept = c.getLong(iSuggestAccept);
				config.suggestPrompt = c.getLong(iSuggestPrompt);
				config.suggestReject = c.getLong(iSuggestReject);
				config.suggestBlock = c.getLong(iSuggestBlock);
				config.setRawDesc(c.getBlob(iPermDesc));
				config.recalculatePermissions();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
