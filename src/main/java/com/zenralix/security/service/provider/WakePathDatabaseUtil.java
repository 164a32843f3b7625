/*
 * Keeps per-user wake-path data in SQLite: entry and rule tables, a package whitelist, and per-day
 * counts of rejected calls. getWritableDatabase opens one database per user id and caches it in a
 * static map, and init does that for each user that supports wake path. The entry and rule tables
 * are filled from a protobuf response or from comma-separated asset files, and the rule readers
 * join them back together by entryId and userSettings. Every method that writes is static
 * synchronized, so writes from any caller run one at a time under the class lock. writeResponse
 * rebuilds the entry table but carries over each userSettings value that differed from its
 * recommend value.
 */
package com.zenralix.security.service.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.SystemClock;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenralix.protocol.LBEWakeEntryProto;
import com.zenralix.security.sdk.Action;
import com.zenralix.security.utility.AnalyticsUtil;
import com.zenralix.security.utility.DeviceUtil;
import com.zenralix.security.utility.PackageUtil;
import com.zenralix.security.utility.PermissionUtil;
import com.miui.authmanager.wakepath.utility.WakePathUtil;
import com.miui.permission.PermissionContract;
import com.miui.permission.PermissionManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.security.WakePathRuleInfo;
import miui.util.IOUtils;

/**
 * Some database operation for wake-path 
 */
public class WakePathDatabaseUtil {
    private static final String TAG = WakePathDatabaseUtil.class.getName();
    public static final Integer WAKE_PATH_DATA_VERSION = 4;
    /**
     * One open database per user id, filled only by getWritableDatabase under the class lock; no
     * code here removes an entry, so each database stays open once cached.
     */
    private static Map<Integer, SQLiteDatabase> sUserDatabaseMap = new HashMap<Integer, SQLiteDatabase>();

    /**
     * Opens (and so creates and initialises) the database of each user for whom wake path is
     * supported, skipping the rest with a log line; the return value is 0 in every case.
     */
    public synchronized static int init(Context context) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        List<UserInfo> users = um.getUsers();
        for (UserInfo u : users) {
            // Users that are skipped get no cached database here, but a later getWritableDatabase
            // call for that id would still open one, since that method does not repeat this check.
            if (!WakePathUtil.supportWakePath(context, u.id)) {
                Log.i(TAG, "init:user " + u.id + " do not suport wakepath");
                continue;
            }

            getWritableDatabase(context, u.id);
        }

        return 0;
    }

    /**
     * Runs a single-table query and returns null when db is null; otherwise the cursor is
     * registered on uri, so a notifyChange on that uri through the content resolver marks it for
     * reload.
     */
    public static Cursor query(Context context, SQLiteDatabase db,String table, Uri uri, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder) {
        Cursor result = null;

        if (db == null) {
            Log.e(TAG, "query: db == null");
        } else {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

            builder.setTables(table);
            result = builder.query(db, projectionIn, selection, selectionArgs, groupBy, having,
                    sortOrder);
            result.setNotificationUri(context.getContentResolver(), uri);
        }

        return (result);
    }


    /**
     * Returns -1 when db is null; otherwise returns what SQLiteDatabase.insert gives, which is the
     * new row id or also -1 when the insert fails.
     */
    public static synchronized long insert(SQLiteDatabase db, String insertTableName,
            String nullColumnHack, ContentValues initialValues) {
        long rowId = -1;

        if (db == null) {
            Log.e(TAG, "insert: db == null");
        } else {
            rowId = db.insert(insertTableName, nullColumnHack, initialValues);
        }

        return rowId;
    }

    /**
     * Returns -1 when db is null, otherwise the number of rows changed, which can be 0 when the
     * where clause matches nothing.
     */
    public static synchronized int update(SQLiteDatabase db, String table,
            ContentValues initialValues, String where, String[] whereArgs) {
        int ret = -1;

        if (db == null) {
            Log.e(TAG, "update: db == null");
        } else {
            ret = db.update(table, initialValues, where, whereArgs);
        }

        return (ret);
    }

    /**
     * Returns 0 on success and -1 for a null response or db, a nonzero status, an empty entry
     * list, or any exception while rewriting. The whole rebuild runs in one transaction, so a
     * failure part way leaves the previous entries and rules in place.
     */
    public synchronized static int writeResponse(Context context, SQLiteDatabase db,
            LBEWakeEntryProto.WakePathResponse response) {
        int ret = 0;
        int ruleCount = 0;

        if (response == null) {
            ret = -1;
            Log.e(TAG, "writeResponse:invalid parameter, responst=null");
        } else if (db == null) {
            ret = -1;
            Log.e(TAG, "writeResponse: db == null");
        } else if (response.getStatus() != 0 || response.getWakeInfosCount() == 0) {
            ret = -1;
            Log.i(TAG,
                    "writeResponse: status=" + response.getStatus() + " wakeInfosCount="
                            + response.getWakeInfosCount());
        } else {
            long beginTime = System.currentTimeMillis() ;
            try {
                // The user changes must be read inside the transaction and before the deletes
                // below, otherwise the values to carry over would already be gone.
                db.beginTransaction();

                /* record user changed entry info */
                Map<String, Integer> userChangedWakeEntryInfos = getUserChangedWakeEntryInfos(db);

                if (DeviceUtil.IS_DEBUGABLE) {
                    Log.i(TAG,
                            "writeResponse: record user changed entry info."
                                    + "consume:"
                                    + (System.currentTimeMillis() - beginTime) + "ms");
                }

                /* clear WakeEntryInfo and RuleListInfo */
                String sql = "DELETE FROM WakeEntryInfo";
                // Both tables are emptied, not merged, so entries or rules absent from the new
                // response disappear.
                db.execSQL(sql);
                sql = "DELETE FROM RuleListInfo";
                db.execSQL(sql);

                List<LBEWakeEntryProto.WakeEntryInfo> wakeEntryInfos = response.getWakeInfosList();
                for (LBEWakeEntryProto.WakeEntryInfo wakeEntryInfo : wakeEntryInfos) {
                    String entryId = wakeEntryInfo.getId();

                    /* write WakeEntryInfo table */
                    writeWakeEntryInfo(db, wakeEntryInfo, userChangedWakeEntryInfos);

                    /* write RuleListInfo table */
                    writeRuleListInfo(db, entryId, wakeEntryInfo.getRuleListList());
                    // Counts rules from the response even for entries whose writes later roll
                    // back; the total is reported after the transaction ends, whatever its
                    // outcome.
                    ruleCount += wakeEntryInfo.getRuleListCount();
                }

                // Without this call, endTransaction in the finally block rolls back every delete
                // and insert above.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
            } finally {
                db.endTransaction();
            }

            if (DeviceUtil.IS_DEBUGABLE) {
                Log.i(TAG, "writeResponse: " + " consume:"
                        + (System.currentTimeMillis() - beginTime) + "ms");
            }

            AnalyticsUtil.trackWakePathUpdateRuleCount(ruleCount);

        }

        return ret;
    }

    /**
     * Picks userSettings for one entry: a saved nonzero value from the map wins, otherwise
     * recommend is used, and recommend defaults to 1 when the response omits it. Example:
     * recommend 1 with map entry 2 stores (recommend 1, userSettings 2); recommend 2 with no map
     * entry stores (2, 2). A saved value of 0 counts as no saved choice.
     */
    private synchronized static void writeWakeEntryInfo(SQLiteDatabase db,
            LBEWakeEntryProto.WakeEntryInfo wakeEntryInfo, Map<String, Integer> userChangedWakeEntryInfos) {
        String entryId = wakeEntryInfo.getId();
        int recommend = 1;
        int userSettings = 0;

        if (wakeEntryInfo.hasRecommend()) {
            recommend = wakeEntryInfo.getRecommend().getNumber();
        }

        if (userChangedWakeEntryInfos != null && userChangedWakeEntryInfos.size() > 0) {
            Integer recordUserSettings = userChangedWakeEntryInfos.get(entryId);
            if (recordUserSettings != null) {
                userSettings = recordUserSettings;
            }
        }

        if (userSettings == 0) {
            userSettings = recommend;
        }

        // Values go in column order _id, name, recommend, description, userSettings; the two
        // integers are placed in the SQL text, the three strings are bound, and a missing
        // description is stored as an empty string.
        String sql = "INSERT INTO WakeEntryInfo VALUES(?,?," + recommend + ",?," + userSettings + ")";
        db.execSQL(sql, new Object[] {
                entryId, wakeEntryInfo.getName(),
                (wakeEntryInfo.hasDescription() ? wakeEntryInfo.getDescription() : "")
        });
    }

    /**
     * Loads entries from an asset file, one row per line as
     * id,name,recommend,description,userSettings, all bound as strings. Returns -1 for bad
     * arguments, a failed insert or any exception; there is no transaction here, so rows inserted
     * before a failure stay in the table.
     */
    public synchronized static int importWakeEntryInfo(Context context, SQLiteDatabase db,
            String fileName) {
        int ret = 0;
        InputStreamReader assetInput = null;
        BufferedReader reader = null;
        SQLiteStatement statement = null;

        long beginInitDbTime = SystemClock.elapsedRealtime();

        if (context == null || db == null || TextUtils.isEmpty(fileName)) {
            ret = -1;
            Log.i(TAG, "importWakeEntryInfo: invalid parameters");
        } else {
            try {
                assetInput = new InputStreamReader(context.getResources().getAssets()
                        .open(fileName));
                reader = new BufferedReader(assetInput);
                String line;
                statement = db
                        .compileStatement("INSERT INTO WakeEntryInfo"
                                + "(_id,name,recommend,description,userSettings) VALUES(?,?,?,?,?)");
                while ((line = reader.readLine()) != null) {
                    // String.split drops trailing empty fields, so a line such as a,b,c,d, yields
                    // four fields; reading index 4 then throws, which the catch turns into -1 and
                    // ends the import.
                    String[] detailedInfos = line.split(",");

                    statement.bindString(1, detailedInfos[0]);
                    statement.bindString(2, detailedInfos[1]);
                    statement.bindString(3, detailedInfos[2]);
                    statement.bindString(4, detailedInfos[3]);
                    statement.bindString(5, detailedInfos[4]);

                    long result = statement.executeInsert();
                    // executeInsert gives -1 when the row could not be inserted; the loop stops
                    // there and later lines are not read.
                    if (result < 0) {// exception occurred
                        ret = -1;
                        Log.i(TAG,
                                "importWakeEntryInfo: executeInsert an exception occurred! result="
                                        + result);
                        break;
                    }
                }
            } catch (Exception e) {
                ret = -1;
                Log.e(TAG, "importWakeEntryInfo an exception occurred!", e);
            } finally {
                // Reader, stream and statement are closed in the finally block so they are
                // released on every path, including early break and exception.
                if (reader != null) {
                    IOUtils.closeQuietly(reader);
                }

                if (assetInput != null) {
                    IOUtils.closeQuietly(assetInput);
                }

                if (statement != null) {
                    statement.close();
                }
            }

            long endInitDbTime = SystemClock.elapsedRealtime();
            Log.i(TAG, "importWakeEntryInfo:" + (endInitDbTime - beginInitDbTime)
                    + "ms elapsed. ret=" + ret);
        }

        return ret;
    }

    /**
     * Loads rules from an asset file, one row per line as
     * entryId,actionExpress,classNameExpress,callerExpress,calleeExpress,wakeType; userSettings is
     * always 0. Failure handling matches importWakeEntryInfo: -1 is returned and earlier rows are
     * kept.
     */
    public synchronized static int importRuleListInfo(Context context, SQLiteDatabase db,
            String fileName) {
        int ret = 0;
        InputStreamReader assetInput = null;
        BufferedReader reader = null;
        SQLiteStatement statement = null;

        long beginInitDbTime = SystemClock.elapsedRealtime();

        if (context == null || db == null || TextUtils.isEmpty(fileName)) {
            ret = -1;
            Log.i(TAG, "importRuleListInfo: invalid parameters");
        } else {
            try {
                assetInput = new InputStreamReader(context.getResources().getAssets()
                        .open(fileName));
                reader = new BufferedReader(assetInput);
                String line;
                statement = db
                        .compileStatement("INSERT INTO RuleListInfo"
                                + "(entryId,actionExpress,classNameExpress,callerExpress,"
                                + "calleeExpress,wakeType,userSettings) VALUES(?,?,?,?,?,?,?)");
                while ((line = reader.readLine()) != null) {
                    // A line needs six comma-separated fields; fewer, including lines whose
                    // trailing fields are empty, throws on indexing and ends the import with -1.
                    String[] detailedInfos = line.split(",");

                    statement.bindString(1, detailedInfos[0]);
                    statement.bindString(2, detailedInfos[1]);
                    statement.bindString(3, detailedInfos[2]);
                    statement.bindString(4, detailedInfos[3]);
                    statement.bindString(5, detailedInfos[4]);
                    statement.bindString(6, detailedInfos[5]);
                    // Rule rows start at userSettings 0, so in getWakePathRuleList they match only
                    // through their entry's userSettings of 2.
                    statement.bindString(7, String.valueOf(0));

                    long result = statement.executeInsert();
                    if (result < 0) {// exception occurred
                        ret = -1;
                        Log.i(TAG,
                                "importRuleListInfo: executeInsert an exception occurred! result="
                                        + result);
                        break;
                    }
                }
            } catch (Exception e) {
                ret = -1;
                Log.e(TAG, "importRuleListInfo an exception occurred!", e);
            } finally {
                if (reader != null) {
                    IOUtils.closeQuietly(reader);
                }

                if (assetInput != null) {
                    IOUtils.closeQuietly(assetInput);
                }

                if (statement != null) {
                    statement.close();
                }
            }

            long endInitDbTime = SystemClock.elapsedRealtime();
            Log.i(TAG, "importRuleListInfo:" + (endInitDbTime - beginInitDbTime)
                    + "ms elapsed. ret= " + ret);
        }

        return ret;
    }

    /**
     * Inserts each rule of one entry; does nothing for a null db or a null or empty list.
     * Exceptions are not caught here and reach writeResponse, which rolls back the whole rebuild.
     */
    private synchronized static void writeRuleListInfo(SQLiteDatabase db, String entryId,
            List<LBEWakeEntryProto.RuleListInfo> ruleListInfos) {
        if (db == null || (ruleListInfos == null) || ruleListInfos.isEmpty()) {
            return;
        }

        for (LBEWakeEntryProto.RuleListInfo ruleListInfo : ruleListInfos) {
            // The first column is given NULL, the next five are bound strings, and wakeType and a
            // userSettings of 0 are placed in the SQL text.
            String sql = "INSERT INTO RuleListInfo VALUES(NULL,?,?,?,?,?,"
                    + ruleListInfo.getWakeType() + ",0)";
            db.execSQL(sql, new Object[] {
                    entryId, ruleListInfo.getActionExpress(), ruleListInfo.getClassNameExpress(),
                    ruleListInfo.getCallerExpress(), ruleListInfo.getCalleeExpress()
            });
        }
    }

    /**
     * Returns the non-system installed packages whose computed autostart action is accept, sorted
     * in natural string order; an empty list when none qualify or the permission provider returns
     * no cursor.
     */
    public static List<String> getDefaultAutoStartApps(Context context) {
        Log.i(TAG, "getDefaultAutoStartApps");

        List<String> acceptAutoStartApps = new ArrayList<String>();
        // loadDefaultPermission fills each result map only for the permission it was asked for, so
        // the lookup below finds that one key.
        ArrayList<PermissionUtil.AppPermissionInfo> appPermissionInfos = loadDefaultPermission(context,
                Permissions.PERM_ID_AUTOSTART);

        for (PermissionUtil.AppPermissionInfo appInfo : appPermissionInfos) {
            Integer permAction = appInfo.getPermissionToAction().get(Permissions.PERM_ID_AUTOSTART);
            if (permAction == Action.ACTION_ACCEPT) {
                acceptAutoStartApps.add(appInfo.getPackageName());
            }
        }
        Collections.sort(acceptAutoStartApps);

        if (DeviceUtil.IS_DEBUGABLE) {
            Log.i(TAG, "getDefaultAutoStartApps =" + acceptAutoStartApps.toString());
        }

        return acceptAutoStartApps;
    }

    /**
     * Computes, for one permission bit, the default action of each non-system installed app from
     * the suggestion masks in the active permission table. Packages listed by the provider but not
     * installed are skipped; a null cursor gives an empty list. The last three
     * calculatePermissionAction arguments are 0.
     */
    public static ArrayList<PermissionUtil.AppPermissionInfo> loadDefaultPermission(Context context, long permission) {
        final PackageManager pm = context.getPackageManager();

        // A name-to-info map turns the per-row installed and system checks into lookups instead of
        // a PackageManager call per row.
        List<ApplicationInfo> installApps = pm.getInstalledApplications(0);
        HashMap<String, ApplicationInfo> packageToApp = new HashMap<String, ApplicationInfo>();
        for (ApplicationInfo appInfo : installApps) {
            packageToApp.put(appInfo.packageName, appInfo);
        }

        final int COL_PACKNAME = 0;
        final int COL_SUGGEST_ACCEPT = 1;
        final int COL_SUGGEST_PROMPT = 2;
        final int COL_SUGGEST_REJECT = 3;
        final String[] projection = new String[] {
                "pkgName", "suggestAccept", "suggestPrompt", "suggestReject"
        };

        ArrayList<PermissionUtil.AppPermissionInfo> apps = new ArrayList<PermissionUtil.AppPermissionInfo>();
        Cursor cursor = null;
        try {
            // The same value is bound to both placeholders; SQLite converts the bound text to an
            // integer for the & operator, so the filter keeps rows whose permMask has the bit and
            // whose suggestBlock lacks it.
            String strPermission = Long.toString(permission);

            // The unary plus on present is a SQLite idiom that keeps that column from being used
            // for an index lookup; it does not change the comparison.
            cursor = context.getContentResolver().query(
                    PermissionContract.Active.URI,
                    projection,
                    "permMask& ? != 0 and +present!= 0 and suggestBlock & ? == 0",
                    new String[] {
                            strPermission, strPermission
                    }, null);

            if (null == cursor) {
                return apps;
            }

            while (cursor.moveToNext()) {
                String packagename = cursor.getString(COL_PACKNAME);
                ApplicationInfo applicationInfo = packageToApp.get(packagename);
                if (null == applicationInfo || PackageUtil.isSystemApp(applicationInfo)) {
                    continue;
                }
                long suggestPermissionAccept = cursor.getLong(COL_SUGGEST_ACCEPT);
                long suggestPermissionPrompt = cursor.getLong(COL_SUGGEST_PROMPT);
                long suggestPermissionReject = cursor.getLong(COL_SUGGEST_REJECT);

                int action = PermissionManager.calculatePermissionAction(permission,
                        suggestPermissionAccept, suggestPermissionPrompt, suggestPermissionReject,
                        0L, 0L, 0L);
                PermissionUtil.AppPermissionInfo app = new PermissionUtil.AppPermissionInfo();
                app.setPackageName(packagename);
                HashMap<Long, Integer> permissionToAction = new HashMap<Long, Integer>();
                permissionToAction.put(permission, action);
                app.setPermissionToAction(permissionToAction);

                apps.add(app);
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return apps;
    }

    /**
     * Returns null for a null db, otherwise a map from entry _id to userSettings for rows where
     * userSettings differs from recommend, the values writeResponse carries over. Query errors are
     * not caught, so they propagate to the caller.
     */
    private static Map<String, Integer> getUserChangedWakeEntryInfos(SQLiteDatabase db) {
        Cursor cursor = null;
        Map<String, Integer> userChangedWakeEntryInfos = null;

        Log.i(TAG, "getUserChangedWakeEntryInfos");

        if (db != null) {
            /* save user changed entry info */
            userChangedWakeEntryInfos = new HashMap<String, Integer>();
            try {
                String sql = "SELECT * FROM WakeEntryInfo WHERE userSettings != recommend";
                cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String entryId = cursor.getString(cursor.getColumnIndex("_id"));
                        int userSettings = cursor.getInt(cursor.getColumnIndex("userSettings"));
                        userChangedWakeEntryInfos.put(entryId, userSettings);
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return userChangedWakeEntryInfos;
    }

    /**
     * Returns null when db is null, otherwise the compatible rules for wakeType. Type 17 reads
     * caller and callee package names from StartActivityRuleList, leaving action and class name
     * null. Other types keep rules whose own or entry userSettings is 2 and whose wakeType shares
     * a bit with the argument: for argument 4, rows of type 4, 5 or 6 match, while type 1 or 2
     * does not.
     */
    public static List<WakePathRuleInfo> getWakePathRuleList(SQLiteDatabase db, int wakeType) {
        Cursor cursor = null;
        List<WakePathRuleInfo> wakePathRuleInfos = null;

        if (db == null) {
            Log.e(TAG, "getWakePathRuleList: db == null");
        } else {
            String sql;
            // wake type 17 reads the start-activity rule list
            if (wakeType == 17) {
                sql = "SELECT * FROM StartActivityRuleList";
            } else {
                // The LEFT JOIN keeps rules with no matching entry; for those e.userSettings is
                // null, so they pass only through r.userSettings=2.
                sql = "SELECT r.actionExpress, r.classNameExpress, r.callerExpress, r.calleeExpress "
                        + "FROM rulelistinfo AS r LEFT JOIN wakeEntryInfo AS e ON r.entryid=e._id "
                        + "WHERE (e.userSettings=2 OR r.userSettings=2) AND r.wakeType & " + wakeType
                        + " ORDER BY r.wakeType, r.actionExpress";
            }
            cursor = db.rawQuery(sql, null);
            String actionExpress = null;
            String classNameExpress = null;
            String callerExpress;
            String calleeExpress;
            // Every rule built here gets userSettings 0, whatever was stored in the row.
            int userSettings = 0;
            if (cursor != null) {
                wakePathRuleInfos = new ArrayList<WakePathRuleInfo>();
                try {
                    while (cursor.moveToNext()) {
                        WakePathRuleInfo wakePathRuleInfo = null;
                        if (wakeType == 17) {
                            callerExpress = cursor.getString(cursor.getColumnIndex("callerPkgName"));
                            calleeExpress = cursor.getString(cursor.getColumnIndex("calleePkgName"));
                        } else {
                            actionExpress = cursor.getString(cursor.getColumnIndex("actionExpress"));
                            classNameExpress = cursor.getString(cursor.getColumnIndex("classNameExpress"));
                            callerExpress = cursor.getString(cursor.getColumnIndex("callerExpress"));
                            calleeExpress = cursor.getString(cursor.getColumnIndex("calleeExpress"));
                        }

                        // A rule that fails checkCompatibility or throws while being built is left
                        // out and the loop goes on to the next row.
                        try {
                            if (WakePathRuleInfo.checkCompatibility(actionExpress,
                                    classNameExpress, callerExpress, calleeExpress, wakeType)) {
                                wakePathRuleInfo = new WakePathRuleInfo(actionExpress,
                                        classNameExpress, callerExpress, calleeExpress, wakeType,
                                        userSettings);
                            } else {
                                Log.w(TAG, "incompatible rule!!");
                            }
                        } catch (java.lang.Exception e) {
                            e.printStackTrace();
                        }

                        if (wakePathRuleInfo != null) {
                            wakePathRuleInfos.add(wakePathRuleInfo);
                        }
                    } // end while
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }

                Log.i(TAG,
                        "getWakePathRuleList: wakeType=" + wakeType + " wakePathRuleInfos.size="
                                + (wakePathRuleInfos != null ? wakePathRuleInfos.size() : 0));
            }
        }

        return wakePathRuleInfos;
    }

    /**
     * Returns null when db is null or no cursor is obtained; otherwise the non-empty package names
     * whose userSettings is not 2, which updateWakePathWhiteList uses for denied packages. Two
     * fixed package names are then appended when absent, so every non-null result contains both,
     * even after a read error left the list partial.
     */
    public static List<String> getWakePathWhiteList(SQLiteDatabase db) {
        String packageName = null;
        Cursor cursor = null;
        List<String> wakePathWhiteList = null;

        if (db == null) {
            Log.e(TAG, "getWakePathWhiteList: db == null");
        } else {
            wakePathWhiteList = new ArrayList<String>();
            try {
                String sql = "SELECT pkgName FROM WakePathWhiteList WHERE userSettings != 2";
                cursor = db.rawQuery(sql, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        packageName = cursor.getString(0);
                        if (!TextUtils.isEmpty(packageName)) {
                            wakePathWhiteList.add(packageName);
                        }
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (!wakePathWhiteList.contains("com.miui.home")) {
                wakePathWhiteList.add("com.miui.home");
            }

            if (!wakePathWhiteList.contains("com.miui.securitycenter")) {
                wakePathWhiteList.add("com.miui.securitycenter");
            }

            Log.i(TAG,
                    "getWakePathWhiteList: whiteList.size="
                            + (wakePathWhiteList != null ? wakePathWhiteList.size() : 0));
        }

        return wakePathWhiteList;
    }

    /**
     * Returns 1 when the update statement ran without throwing, even if no row has that id, and 0
     * for an empty id, a null db or an exception. userSettings is placed in the SQL text and
     * entryId is bound.
     */
    public static synchronized int updateEntryUserSettings(
            SQLiteDatabase db, String entryId,
            int userSettings) {
        int result = 0;
        if (TextUtils.isEmpty(entryId)) {
            return 0;
        }

        if (db == null) {
            Log.e(TAG, "getCallerList: db == null");
        } else {
            String sql = "UPDATE wakeEntryInfo SET userSettings= " + userSettings + " WHERE _id=?";
            try {
                db.execSQL(sql, new Object[] {entryId});
                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * Stores userSettings 1 for allowed and 2 for denied, updating the existing row for the
     * package or inserting a new one. Returns 1 when the write ran and 0 for an empty name, a null
     * db or an exception; the check and the write both run under the class lock, which this file's
     * other writers also take.
     */
    public static synchronized int updateWakePathWhiteList(SQLiteDatabase db,
                                                           String packageName,
                                                           boolean isAllowWakePath) {
        int result = 0;
        if (TextUtils.isEmpty(packageName)) {
            return 0;
        }

        if (db == null) {
            Log.e(TAG, "addWakePathWhite: db == null");
        } else {
            boolean isExistInWhiteList;
            Cursor cursor = null;
            try {
                isExistInWhiteList = false;
                try {
                    // SQLite column names ignore case, so PkgName and pkgName refer to the same
                    // column.
                    String sql = "SELECT * FROM WakePathWhiteList WHERE PkgName = ?";
                    cursor = db.rawQuery(sql, new String[] {packageName});

                    if (cursor != null && cursor.getCount() > 0) {
                        isExistInWhiteList = true;
                    }

                    String writeSql;
                    int userSettings = (isAllowWakePath ? 1 : 2);
                    if (isExistInWhiteList) {// record exists, update its user setting
                        writeSql = "UPDATE WakePathWhiteList SET userSettings=" + userSettings
                                + " WHERE pkgName=?";
                    } else {// no record yet, add to white list
                        writeSql = "INSERT INTO WakePathWhiteList VALUES(NULL,?," + userSettings + ")";
                    }
                    db.execSQL(writeSql, new Object[] {packageName});
                    result = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Replaces the default whitelist rows, those with userSettings 0, by autoStartApps, inside one
     * transaction. Example: table {a:0, b:2}, input [a, b, c]: a is deleted, b is kept, then a and
     * c are inserted with 0 and b keeps its 2. Returns -1 and changes nothing for a null db or a
     * null or empty list.
     */
    public synchronized static int writeWakePathWhiteList(SQLiteDatabase db,
            List<String> autoStartApps) {
        int ret = 0;
        int userSettings;
        Cursor cursor = null;

        Log.i(TAG, "writeWakePathWhiteList");

        if (db == null || autoStartApps == null || autoStartApps.size() == 0) {
            ret = -1;
        } else {
            try {
                userSettings = 0;
                db.beginTransaction();

                /* clear ,except for user changed thirdparty apps */
                String sql = "DELETE FROM WakePathWhiteList WHERE usersettings = 0";
                // Rows with userSettings 1 or 2 were set through updateWakePathWhiteList and
                // survive this delete, so a user choice is not overwritten by the default list.
                db.execSQL(sql);

                /* get packages currently stored in table */
                List<String> whiteListPkgs = new ArrayList<String>();
                sql = "SELECT PkgName FROM WakePathWhiteList";
                try {
                    cursor = db.rawQuery(sql, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            whiteListPkgs.add(cursor.getString(0));
                        }
                    }//end cursor != null
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                /* add default apps whitelist that are not exist */
                for (String app : autoStartApps) {
                    if (!whiteListPkgs.contains(app)) {
                        sql = "INSERT INTO WakePathWhiteList VALUES(NULL,?," + userSettings + ")";
                        db.execSQL(sql, new Object[] {app});
                    }
                }

                db.setTransactionSuccessful();
                ret = 0;
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
            } finally {
                db.endTransaction();
            }
        }

        return ret;
    }

    /**
     * Returns the cached database of userId, creating it on first use through the helper. The
     * instance is cached before initDatabase runs, so a nested call for the same user on the same
     * thread, which the reentrant class lock allows, gets this instance instead of opening
     * another.
     */
    public synchronized static SQLiteDatabase getWritableDatabase(Context context, int userId) {
        SQLiteDatabase db = sUserDatabaseMap.get(userId);
        if (db == null) {
            WakePathDatabaseHelper dbHelper = WakePathDatabaseHelper.getInstance(context, userId);
            db = dbHelper.getWritableDatabase();
            sUserDatabaseMap.put(userId, db);
            dbHelper.initDatabase(context, db, userId);
        }
        return db;
    }

    /**
     * Removes every row naming the package from the whitelist, the start-activity rules and the
     * rejection records. The deletes are not in a transaction, so if one throws, the earlier
     * deletes stay and the later ones are skipped.
     */
    public synchronized static void onPackageRemoved(SQLiteDatabase db, String packageName) {
        if (db == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        Log.i(TAG, "onPackageRemoved");

        try {
            /* delete WakePathWhiteList table record */
            String sql = "DELETE FROM WakePathWhiteList WHERE PkgName = ?";
            db.execSQL(sql, new Object[] {packageName});

            /* delete StartActivityRuleList table record */
            sql = "DELETE FROM StartActivityRuleList WHERE callerPkgName = ? OR calleePkgName = ?";
            db.execSQL(sql, new Object[] {packageName, packageName});

            /* delete WakePathRejectedDetailInfo table record */
            sql = "DELETE FROM WakePathRejectedDetailInfo WHERE callerPkgName=? OR calleePkgName=?";
            db.execSQL(sql, new Object[] {packageName, packageName});
        } catch (Exception e) {
            Log.e(TAG, "onPackageRemoved", e);
        }
    }

    /**
     * Counts rejected calls per caller, callee, type and day, inside one transaction. For each
     * call, no row for today inserts a count of 1 and one row adds 1, so two identical calls in
     * one list end as a single row with count 2, because reads in the transaction see its own
     * inserts. An exception rolls back the whole batch.
     */
    public synchronized static void writeWakePathRejectedDetailInfo(SQLiteDatabase db,
                List<AnalyticsUtil.WakePathCall> infos) {
        if (infos == null || infos.size() == 0) {
            return;
        }

        if (db == null) {
            return;
        }

        // The day is formatted as yyyy-MM-dd in the default time zone; zero-padded, such strings
        // sort in date order, which deleteExpiredWakePathRejectedDetailInfo depends on.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String timestamp = df.format(new Timestamp(System.currentTimeMillis()));
        try {
            db.beginTransaction();

            for (AnalyticsUtil.WakePathCall wakePathCall : infos) {

                Cursor cursor = null;
                // String.valueOf turns a null caller or callee into the text null, so such calls
                // are still counted, under that name.
                String[] callArgs = new String[] {
                        String.valueOf(wakePathCall.mCaller), String.valueOf(wakePathCall.mCallee)
                };
                String sql = "SELECT COUNT(*) FROM WakePathRejectedDetailInfo"
                             + " WHERE callerPkgName=? AND  calleePkgName =? AND wakeType="
                             + wakePathCall.mType
                             + " AND rejectTime='"
                             + timestamp + "'";
                cursor = db.rawQuery(sql, callArgs);
                if (null == cursor) {
                    Log.i(TAG, "writeWakePathRejectedDetailInfo, cursor== null");
                    // A call whose count query returns no cursor is skipped; the other calls in
                    // the list are still written.
                    continue;
                }
                try {
                    int recordCount = 0;
                    if (cursor.moveToNext()) {
                        recordCount = cursor.getInt(0);
                    }

                    // only 1 record ?
                    if (recordCount > 1) {
                        Log.e(TAG, "writeWakePathRejectedDetailInfo, recordCount > 1");
                        continue;
                    }

                    String writeSql;
                    if (recordCount == 0) {
                        writeSql = "INSERT INTO WakePathRejectedDetailInfo VALUES(NULL,?,?,"
                               + wakePathCall.mType + ",'"
                               + timestamp + "',"
                               + 1 + ")";
                    } else {// record is exist update
                        writeSql = "UPDATE WakePathRejectedDetailInfo"
                               + " SET rejectCount  = rejectCount  + 1"
                               + " WHERE callerPkgName =? AND  calleePkgName =? AND wakeType="
                               + wakePathCall.mType + " AND rejectTime ='"
                               + timestamp + "'";
                    }
                    db.execSQL(writeSql, callArgs);
                } finally {
                    cursor.close();
                }

            }//end loop

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "writeWakePathRejectedDetailInfo", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes rejection records: everything when timestamp is 0, otherwise rows whose day string
     * sorts before the day of timestamp. Example: with a cutoff at any time on some day, a row
     * dated the previous day is removed and a row dated that same day is kept.
     */
    public synchronized static void deleteExpiredWakePathRejectedDetailInfo(SQLiteDatabase db,
                                                                            long timestamp) {
        if (db != null) {
            try {
                String sql = "DELETE FROM WakePathRejectedDetailInfo";
                if (timestamp != 0) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    String timestampStr = df.format(new Timestamp(timestamp));
                    sql += " WHERE rejectTime<'" + timestampStr + "'";
                }

                db.execSQL(sql);
            } catch (Exception e) {
                Log.e(TAG, "deleteExpiredWakePathRejectedDetailInfo", e);
            }
        }
    }

}
