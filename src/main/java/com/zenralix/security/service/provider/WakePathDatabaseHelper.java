/*
 * Keeps one SQLite helper per user id, each backed by its own database file, and defines the
 * wake-path schema: entry and rule tables, a package white list, start-activity rules and
 * rejected-wake records. getInstance chooses the file name through the static sCurDbName, which
 * the private constructor reads, so the name must be set just before construction. onUpgrade adds
 * tables one version step at a time, while onDowngrade drops everything and rebuilds it.
 * initDatabase uses configuration values to decide whether to load preset entry and rule rows from
 * CSV assets or to clear them. It records the preset version per user only after that work
 * succeeds.
 */
package com.zenralix.security.service.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenralix.security.Configuration;
import com.zenralix.security.utility.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

public class WakePathDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = WakePathDatabaseHelper.class.getSimpleName();

    /**
     * Schema version given to SQLiteOpenHelper. A database stored at a lower version goes through
     * onUpgrade. One stored at a higher version goes through onDowngrade, which wipes all data.
     */
    private static final int VERSION_CODE = 4;

    /**
     * Read and written only inside the synchronized static methods, so the class lock guards it.
     */
    private static Map<Integer, WakePathDatabaseHelper> sUserDatabaseHelperMap = new HashMap<>();

    private static final String DB_NAME = "wake_path.db";

    /**
     * Passes the file name from getInstance to the constructor, which has no user id parameter and
     * must pass the name straight to super().
     */
    private static String sCurDbName;

    private static final String PRESET_ENTRYINFO_CSV_FILE = "preset_wakepath_entryinfo.csv";
    private static final String PRESET_RULEINFO_CSV_FILE = "preset_wakepath_ruleinfo.csv";

    /**
     * Stored per user after a successful import. initDatabase imports again whenever the stored
     * value differs, so raising this reloads the CSV presets on the next init.
     */
    private static final int PRESET_DATA_VERSION = 2;

    /**
     * Returns the cached helper or builds one. User 0 gets "wake_path.db"; user 10, for example,
     * gets "u10_wake_path.db". SQLiteOpenHelper opens the file only when a database is first
     * requested.
     */
    public static synchronized WakePathDatabaseHelper getInstance(Context context, int userId) {
        WakePathDatabaseHelper instance = sUserDatabaseHelperMap.get(userId);
        if (instance == null) {
            sCurDbName = DB_NAME;
            if (userId != 0) {
                sCurDbName = String.format("u%d_%s", userId, DB_NAME);
            }
            instance = new WakePathDatabaseHelper(context);
            sUserDatabaseHelperMap.put(userId, instance);
        }
        return instance;
    }

    /**
     * Closes the helper and deletes its file, so a later getInstance for the same user starts from
     * an empty database. It returns 0 whether or not a helper was cached.
     */
    public static synchronized int delInstance(Context context, int userId) {
        WakePathDatabaseHelper instance = sUserDatabaseHelperMap.get(userId);
        if (instance != null) {
            sUserDatabaseHelperMap.remove(userId);
            instance.close();
            context.deleteDatabase(instance.getDatabaseName());
        }
        return 0;
    }

    private WakePathDatabaseHelper(Context context) {
        super(context, sCurDbName, null, VERSION_CODE);
    }

    /**
     * Builds every table at the current version. The three create helpers are shared with
     * onUpgrade, so each of those tables is defined in one place.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate");
        String sql = "CREATE TABLE IF NOT EXISTS WakeEntryInfo"
                + "(_id TEXT PRIMARY KEY, name TEXT NOT NULL, recommend TINYINT DEFAULT 0,"
                + "description TEXT, userSettings TINYINT)";
        db.execSQL(sql);
        createWakePathWhiteListTable(db);
        createAllowStartActivityRuleTable(db);
        createWakePathRejectedDetailInfoTable(db);
        sql = "CREATE TABLE IF NOT EXISTS RuleListInfo"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, entryId TEXT, actionExpress TEXT, "
                + "classNameExpress TEXT, callerExpress TEXT, calleeExpress TEXT, wakeType TINYINT,"
                + " userSettings TINYINT)";
        db.execSQL(sql);
    }

    /**
     * Each step runs for every older version. For example, oldVersion 2 runs the "< 3" and "< 4"
     * steps. IF NOT EXISTS makes a repeated step harmless.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade: oldVersion=" + oldVersion + ",newVersion=" + newVersion);
        if (oldVersion < 2) {
            createWakePathWhiteListTable(db);
        }
        if (oldVersion < 3) {
            createAllowStartActivityRuleTable(db);
        }
        if (oldVersion < 4) {
            createWakePathRejectedDetailInfoTable(db);
        }
    }

    /**
     * Drops every table and the unique index, then recreates the current schema. No rows survive.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onDowngrade: oldVersion=" + oldVersion + ",newVersion=" + newVersion);
        dropAllTables(db);
        onCreate(db);
    }

    private void createWakePathWhiteListTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS WakePathWhiteList"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, PkgName TEXT, userSettings TINYINT)";
        db.execSQL(sql);
    }

    private void createAllowStartActivityRuleTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS StartActivityRuleList"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, callerPkgName TEXT, calleePkgName TEXT, userSettings TINYINT)";
        db.execSQL(sql);

        // With this index, a second row with the same caller and callee pair is refused by SQLite.
        sql = "CREATE UNIQUE INDEX IF NOT EXISTS AllowStartActivityRuleUniqueIndex" +
                " ON StartActivityRuleList (callerPkgName, calleePkgName)";
        db.execSQL(sql);
    }

    private void createWakePathRejectedDetailInfoTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS WakePathRejectedDetailInfo" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, callerPkgName TEXT, calleePkgName TEXT," +
                " wakeType TINYINT, rejectTime TimeStamp NOT NULL, rejectCount INTEGER)";
        db.execSQL(sql);
    }

    private void dropAllTables(SQLiteDatabase db) {
        Log.i(TAG, "dropAllTables");
        db.execSQL("DROP TABLE IF EXISTS WakeEntryInfo");
        db.execSQL("DROP TABLE IF EXISTS RuleListInfo");
        db.execSQL("DROP TABLE IF EXISTS CallListInfo");
        db.execSQL("DROP TABLE IF EXISTS WakePathRejectedDetailInfo");
        db.execSQL("DROP TABLE IF EXISTS WakePathWhiteList");
        db.execSQL("DROP TABLE IF EXISTS StartActivityRuleList");
        db.execSQL("DROP INDEX IF EXISTS AllowStartActivityRuleUniqueIndex");
    }

    /**
     * Presets are changed only while the cloud update time is still 0. It returns -1 only when a
     * domestic import fails; the version is then left unchanged, so the next call retries. In
     * every other case it returns 0, including when a delete on an international build fails.
     */
    public int initDatabase(Context context, SQLiteDatabase db, int userId) {
        int ret = 0;
        // 仅在尚未从云端更新过数据时处理内置数据
        if (Configuration.getInstance().getWakePathUpdateTime() == 0) {
            if (DeviceUtil.IS_INTERNATIONAL_BUILD) {
                // 海外版清除内置的数据
                if (Configuration.getInstance().getPresetWakePathDataVersion(userId) != 0) {
                    // The version is reset to 0 only after the delete succeeds, so a failed delete
                    // runs again on the next call.
                    if (deletePresetData(context, db) == 0) {
                        Configuration.getInstance().setPresetWakePathDataVersion(0, userId);
                    }
                }
            } else {
                if (Configuration.getInstance().getPresetWakePathDataVersion(userId) != PRESET_DATA_VERSION) {
                    ret = importPresetData(context, db);
                    if (ret == 0) {
                        Configuration.getInstance().setPresetWakePathDataVersion(PRESET_DATA_VERSION, userId);
                        Log.i(TAG, "Wake path preset data has been updated to version " + PRESET_DATA_VERSION);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Clears both preset tables and loads both CSV files in one transaction. The transaction is
     * marked successful only when both imports return 0, so a partial load or an exception rolls
     * back to the old rows. Returns -1 for a null database.
     */
    private int importPresetData(Context context, SQLiteDatabase db) {
        int ret = -1;
        if (db != null) {
            try {
                db.beginTransaction();
                db.execSQL("DELETE FROM WakeEntryInfo");
                db.execSQL("DELETE FROM RuleListInfo");

                if (WakePathDatabaseUtil.importWakeEntryInfo(context, db, PRESET_ENTRYINFO_CSV_FILE) == 0
                        && WakePathDatabaseUtil.importRuleListInfo(context, db, PRESET_RULEINFO_CSV_FILE) == 0) {
                    db.setTransactionSuccessful();
                    ret = 0;
                }
            } catch (Exception e) {
                Log.e(TAG, "importPresetData an exception occurred!", e);
            } finally {
                db.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Clears both preset tables in one transaction. Returns 0 on commit and -1 for a null database
     * or an exception.
     */
    private int deletePresetData(Context context, SQLiteDatabase db) {
        int ret = -1;
        if (db != null) {
            try {
                db.beginTransaction();
                db.execSQL("DELETE FROM WakeEntryInfo");
                db.execSQL("DELETE FROM RuleListInfo");
                db.setTransactionSuccessful();
                ret = 0;
                Log.i(TAG, "successful delete presetData ");
            } catch (Exception e) {
                Log.e(TAG, "deletePresetData an exception occurred!", e);
            } finally {
                db.endTransaction();
            }
        }
        return ret;
    }

}
