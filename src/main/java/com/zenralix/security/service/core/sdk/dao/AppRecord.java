/*
 * Holds one installed package's name, install time, modify time and version, and maps it to and
 * from database rows with the columns pkg, installtime, modifytime and version. toContentValues
 * produces a row for insert or update. SELECT_BY_PKG is a where clause with one placeholder for
 * the package name, and CreateFromCursor turns query results into a map keyed by package.
 */
package com.zenralix.security.service.core.sdk.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;

public class AppRecord
{
	private AppRecord()
	{
	}

	/**
	 * Expands to "pkg=?"; the package name is passed as the selection argument.
	 */
	public static final String SELECT_BY_PKG = String.format("%1$s=?", "pkg");

	public String getPkg()
	{
		return pkg;
	}

	public long getInstallTime()
	{
		return installTime;
	}

	public void setInstallTime(long installTime)
	{
		this.installTime = installTime;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public AppRecord(String pkg, long installTime, long modifyTime, int version)
	{
		super();
		this.pkg = pkg;
		this.installTime = installTime;
		this.modifyTime = modifyTime;
		this.version = version;
	}

	public ContentValues toContentValues()
	{
		ContentValues result = new ContentValues();
		result.put("pkg", pkg);
		result.put("installtime", installTime);
		result.put("modifytime", modifyTime);
		result.put("version", version);
		return result;
	}

	/**
	 * Reads from the cursor's current position to its end and leaves the cursor open. A later row
	 * with the same package replaces an earlier one, and a row whose read throws is skipped rather
	 * than ending the loop.
	 */
	public static HashMap<String, AppRecord> CreateFromCursor(Cursor cursor)
	{
		int pkg_pos = cursor.getColumnIndex("pkg");
		int installtime_pos = cursor.getColumnIndex("installtime");
		int modifytime_pos = cursor.getColumnIndex("modifytime");
		int version_pos = cursor.getColumnIndex("version");
		HashMap<String, AppRecord> result = new HashMap<String, AppRecord>();
		while (cursor.moveToNext())
		{
			try
			{
				// Uses the private no-argument constructor so the fields can be filled straight
				// from the row.
				AppRecord config = new AppRecord();
				config.pkg = cursor.getString(pkg_pos);
				config.installTime = cursor.getLong(installtime_pos);
				config.modifyTime = cursor.getLong(modifytime_pos);
				config.version = cursor.getInt(version_pos);
				result.put(config.pkg, config);
			} catch (Exception e)
			{
			}
		}
		return result;
	}

	private String pkg;
	private long installTime;
	private long modifyTime;
	private int version;

}
