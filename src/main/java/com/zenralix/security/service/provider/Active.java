/*
 * Contract for the provider's active table: its column names, its content URI, and two helpers
 * that insert a row naming either a package or an app file through a ContentResolver.
 */
package com.zenralix.security.service.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.miui.permission.PermissionManager;

import java.io.File;

public class Active implements BaseColumns
{

	/**
	 * Package-private, unlike the other column names, so only this package can refer to it.
	 */
	static final String FILE_NAME = "fileName";
	public static final String PACKAGE_NAME = "pkgName";
	public static final String PRESENT = "present";
	public static final Uri CONTENT_URI;
	public static final String FORCED_BITS = "forcedBits";
	public static final String TABLE = "active";
	public static final String PERMISSION_DESC = "permDesc";
	public static final String PERMISSION_MASK = "permMask";
	public static final String SUGGEST_ACCEPT = "suggestAccept";
	public static final String SUGGEST_PROMPT = "suggestPrompt";
	public static final String SUGGEST_REJECT = "suggestReject";
	public static final String SUGGEST_BLOCK = "suggestBlock";
	public static final String LAST_CONFIGURED = "lastConfigured";
	public static final String LAST_UPDATED = "lastUpdated";
	public static final String USER_ACCEPT = "userAccept";
	public static final String USER_PROMPT = "userPrompt";
	public static final String USER_REJECT = "userReject";
	public static final String INSTALL_TIME = "installTime";
	public static final String UNINSTALL_TIME = "uninstallTime";
	public static final String SPECIAL_UID = "specialUid";
	public static final String PRUNE_AFTER_DELETE = "pruneAfterDelete";

	static
	{
		// The URI is the PermissionManager base URI with the path segment active appended. It is
		// set once during class initialization.
		CONTENT_URI = Uri.withAppendedPath(PermissionManager.CONTENT_URI,
				TABLE);
	}
	
	/**
	 * Inserts a row holding only the package name column. Other columns get whatever the provider
	 * supplies, and the provider's returned URI is passed back as is.
	 */
	public static Uri addPackage( ContentResolver cr, String pkgName )
	{
		ContentValues cv = new ContentValues();
		cv.put( PACKAGE_NAME, pkgName );
		return cr.insert( CONTENT_URI, cv );
	}
	
	/**
	 * Stores the absolute path, so a relative File still sends the provider a full path.
	 */
	public static Uri addAppFile( ContentResolver cr, File file )
	{
		ContentValues cv = new ContentValues();
		cv.put( FILE_NAME, file.getAbsolutePath() );
		return cr.insert( CONTENT_URI, cv );
	}
	
	/**
	 * Private, so the class only exposes constants and static helpers.
	 */
	private Active()
	{
	}
}
