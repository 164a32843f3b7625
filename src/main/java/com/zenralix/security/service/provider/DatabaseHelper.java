/*
 * Keeps one shared SQLiteOpenHelper for the database file, now at schema version 3, which holds
 * two tables: "active" and the per-day permission apply table. onCreate builds both tables from
 * scratch. onUpgrade applies one cumulative step per older version. onDowngrade wipes both tables
 * and reruns onCreate. Callers reach the helper only through getInstance.
 */
package com.zenralix.security.service.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Name of the per-day apply table; DatabaseUtil imports it statically, so a rename here
     * changes every query there.
     */
    public static final String PERMISSION_APPLY_DETAIL_INFO = "miui_permission_apply_detail_info";

    private static final String DB_NAME = "miui_ngen.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, so each increase needs a matching
     * "oldVersion <" step there.
     */
    private static final int VERSION_CODE = 3;

    /**
     * Lazily created, process-wide instance; it is assigned only inside the synchronized
     * getInstance.
     */
    private static DatabaseHelper _instance = null;

    /**
     * The column list already ends with suggestBlock, so a fresh version-3 install matches a
     * database upgraded from version 1 by onUpgrade.
     */
    private static final String CREATE_ACTIVE_TABLE = "CREATE TABLE active (_id INTEGER PRIMARY KEY, "
            + "pkgName NTEXT NOT NULL, "
            + "installTime INTEGER NOT NULL DEFAULT 0, "
            + "uninstallTime INTEGER NOT NULL DEFAULT 0, "
            + "present INTEGER NOT NULL DEFAULT 0, "
            + "pruneAfterDelete INTEGER NOT NULL DEFAULT 0, "
            + "lastConfigured INTEGER NOT NULL DEFAULT 0, "
            + "lastUpdated INTEGER NOT NULL DEFAULT 0, "
            + "permMask INTEGER NOT NULL DEFAULT 0, "
            + "suggestAccept INTEGER NOT NULL DEFAULT 0, "
            + "suggestPrompt INTEGER NOT NULL DEFAULT 0, "
            + "suggestReject INTEGER NOT NULL DEFAULT 0, "
            + "forcedBits INTEGER NOT NULL DEFAULT 0, "
            + "permDesc BLOB, "
            + "userAccept INTEGER NOT NULL DEFAULT 0, "
            + "userPrompt INTEGER NOT NULL DEFAULT 0, "
            + "userReject INTEGER NOT NULL DEFAULT 0, "
            + "suggestBlock INTEGER NOT NULL DEFAULT 0"
            + ");";
    private static final String DROP_ACTIVE_TABLE = "DROP TABLE IF EXISTS active";
    private static final String DROP_PERMISSION_USE_DETAIL_INFO_TABLE = "DROP TABLE IF EXISTS "
            + PERMISSION_APPLY_DETAIL_INFO;

    public static synchronized DatabaseHelper getInstance(Context context) {

        if (_instance == null) {
            // Only the application context is kept, because a caller's context would otherwise
            // live as long as this static instance.
            _instance = new DatabaseHelper(context.getApplicationContext());
        }

        return _instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION_CODE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Dropping first lets this run over a leftover "active" table, as when onDowngrade calls
        // it, without CREATE TABLE failing.
        db.execSQL(DROP_ACTIVE_TABLE);
        db.execSQL(CREATE_ACTIVE_TABLE);
        createPermissionUseDetailInfoTable(db);
    }

    /**
     * "IF NOT EXISTS" lets both onCreate and the version-3 upgrade step call this without failing
     * if the table is already there. applyTime receives "yyyy-MM-dd" day strings from
     * DatabaseUtil.
     */
    private void createPermissionUseDetailInfoTable(SQLiteDatabase db) {
        if (db != null) {
            String create_permission_use_detail_info_db_str = "CREATE TABLE IF NOT EXISTS "
                    + PERMISSION_APPLY_DETAIL_INFO
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " pkgName NTEXT NOT NULL,"
                    + " permission INTEGER,"
                    + " mode INTEGER,"
                    + " applyTime TimeStamp NOT NULL,"
                    + " applyCount INTEGER"
                    + ")";
            db.execSQL(create_permission_use_detail_info_db_str);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The checks are not exclusive, so steps accumulate: from version 1 both run (add
        // suggestBlock, then create the apply table), and from version 2 only the second runs.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE active ADD COLUMN suggestBlock INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 3) {
            createPermissionUseDetailInfoTable(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop all tables and recreate them from scratch
        db.execSQL(DROP_ACTIVE_TABLE);
        db.execSQL(DROP_PERMISSION_USE_DETAIL_INFO_TABLE);
        // Both tables are already gone here, so onCreate's own drop of "active" finds nothing to
        // remove.
        onCreate(db);
    }

}
