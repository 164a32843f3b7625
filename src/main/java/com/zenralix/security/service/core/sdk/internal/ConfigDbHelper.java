/*
 * Opens the configuration SQLite database at schema version 1. On first open it creates the
 * app_record table, then hands the new database and the source directory to an optional
 * initializer. Both database getters swallow open failures and return null, so every caller must
 * null-check the result.
 */
package com.zenralix.security.service.core.sdk.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ConfigDbHelper extends SQLiteOpenHelper {

    private ConfigDatabaseInitializer mInitializer;
    private String mSourceDir;

    public ConfigDbHelper(Context context,String sourceDir, ConfigDatabaseInitializer initializer) {
        super(context, "hips_config.db", null, 1);
        mSourceDir = sourceDir;
        mInitializer = initializer;
    }

    /**
     * Returns null instead of throwing when the database cannot be opened or created.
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
            // pkg is the primary key, so the table holds at most one record per package.
            db.execSQL("CREATE TABLE [app_record] ([pkg] VARCHAR NOT NULL PRIMARY KEY, [installtime] INTEGER NOT NULL , [modifytime] INTEGER NOT NULL, [version] INTEGER NOT NULL)");

            Log.i("LBE-Sec", "HIPS Configuration Database initialized");

            // Initializer errors are swallowed on their own, so a failing initializer still leaves
            // app_record in place. Because onCreate catches everything, the helper records version
            // 1 even if table creation fails, and onCreate will not run again for that file.
            if (mInitializer != null)
                try {
                    mInitializer.OnConfigDatabaseInitialize(db, mSourceDir);
                } catch (Exception e) {
                }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LBE-Sec", "Fail to initialize HIPS Configuration database");
        }
    }

    /**
     * Empty because the version stays at 1; raising the number in the constructor would reach this
     * method with nothing migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
