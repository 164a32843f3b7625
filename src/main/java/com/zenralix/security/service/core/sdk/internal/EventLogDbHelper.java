/*
 * Opens the event log SQLite database at schema version 2 and creates the eventlog table on first
 * open. Extra creation work and all upgrades go to an optional initializer. Both getters return
 * null rather than throwing when the database cannot be opened.
 */
package com.zenralix.security.service.core.sdk.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class EventLogDbHelper extends SQLiteOpenHelper {

    private EventLogDatabaseInitializer mInitializer;

    public EventLogDbHelper(Context context, EventLogDatabaseInitializer initializer) {
        super(context, "hips_log.db", null, 2);
        mInitializer = initializer;
    }

    /**
     * Returns null instead of throwing on any open failure; the writable getter below follows the
     * same rule.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase ret = null;
        try {
            ret = super.getReadableDatabase();
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase ret = null;
        try {
            ret = super.getWritableDatabase();
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // _id autoincrements, and raw is the only column allowed to be null.
            db.execSQL("CREATE TABLE [eventlog] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT , [title] VARCHAR NOT NULL , [content] VARCHAR NOT NULL , [pkg] VARCHAR NOT NULL , [timestamp] BIGINT NOT NULL , [action] INTEGER NOT NULL , [type] INTEGER NOT NULL, [raw] BLOB)");
            Log.i("LBE-Sec", "HIPS Log Database initialized");

            // Initializer errors are swallowed separately, so the eventlog table created above is
            // kept.
            if (mInitializer != null)
                try {
                    mInitializer.OnEventDatabaseInitialize(db);
                } catch (Exception e) {
                }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LBE-Sec", "Fail to initialize HIPS Log database");
        }
    }

    /**
     * Runs only when an existing file has a lower stored version, e.g. version 1. The helper
     * changes no schema itself and leaves all migration to the initializer.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.i("LBE-Sec", String.format("HIPS Log Database upgrading from %1$d to %2$d", oldVersion, newVersion));

            // With no initializer the upgrade does nothing, yet the file is still marked as
            // version 2. Errors are logged and swallowed, which also leaves the version raised.
            if (mInitializer != null)
                mInitializer.OnEventDatabaseUpgrade(db, oldVersion, newVersion);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LBE-Sec", "Fail to upgrade HIPS Log database");
        }
    }
}
