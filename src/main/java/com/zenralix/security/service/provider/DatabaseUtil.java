/*
 * Static helpers that maintain the per-day permission apply table on a database the caller has
 * already opened. writeApplyOperatorDetailInfo merges a map of package to op counts into one row
 * per package, permission and day. deleteExpiredApplyOperationDetailInfo prunes rows by day, and
 * onPackageRemoved clears one package's rows. Each method returns silently on a null database, and
 * each logs SQL exceptions without rethrowing them.
 */
package com.zenralix.security.service.provider;

import static com.zenralix.security.service.provider.DatabaseHelper.PERMISSION_APPLY_DETAIL_INFO;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zenralix.security.bean.Permission;
import com.zenralix.security.service.PermissionConfiguration;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatabaseUtil {
    private static final String TAG = DatabaseUtil.class.getSimpleName();

    /**
     * applyOpDetailInfo maps package name to (op code -> count). dataTypeId, after the remapping
     * below, is stored in the mode column of every new row.
     */
    static public void writeApplyOperatorDetailInfo(SQLiteDatabase db, int dataTypeId,
            HashMap<String, HashMap<Integer, Integer>> applyOpDetailInfo) {
        Log.i(TAG, "writeApplyOperatorDetailInfo");
        // Null or empty input returns before a transaction is opened.
        if (applyOpDetailInfo == null || db == null || applyOpDetailInfo.size() == 0) {
            return;
        }

        // Only 0 is changed, and it becomes 3; 1 maps to itself and every other value passes
        // through unchanged. For example, a call with 0 inserts rows whose mode is 3.
        switch (dataTypeId) {
            case 0:
                dataTypeId = 3;
                break;
            case 1:
                dataTypeId = 1;
                break;
            default:
                break;
        }

        // Day granularity means every write in one day folds into a single row per package and
        // permission. The zero-padded "yyyy-MM-dd" form also sorts correctly as text, which the
        // delete below relies on.
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyy-MM-dd");
        String nowtime = simpleDataFormat.format(new Timestamp(System.currentTimeMillis()));
        // Every insert and update for the whole map commits together. setTransactionSuccessful is
        // reached only if no exception escapes the loops.
        db.beginTransaction();
        try {
            Iterator<Map.Entry<String, HashMap<Integer, Integer>>> applyOps = applyOpDetailInfo
                    .entrySet().iterator();
            while (applyOps.hasNext()) {
                Map.Entry<String, HashMap<Integer, Integer>> pkgEntry = applyOps
                        .next();
                // String.valueOf turns a null key into the text "null" rather than failing.
                String pkgName = String.valueOf(pkgEntry.getKey());
                HashMap<Integer, Integer> ops = pkgEntry.getValue();
                if (ops != null) {
                    Iterator<Map.Entry<Integer, Integer>> appliedOps = ops.entrySet()
                            .iterator();
                    while (appliedOps.hasNext()) {
                        Map.Entry<Integer, Integer> opEntry = appliedOps
                                .next();
                        Integer op = opEntry.getKey();
                        Permission permission = PermissionConfiguration.opToPermission(op);
                        // Ops with no mapped Permission are skipped and store nothing.
                        if (permission == null) {
                            continue;
                        }
                        long pid = permission.getId();

                        Integer applyCount = opEntry.getValue();

                        // Only pkgName is a bound parameter; pid and the date are spliced in as
                        // literals. The same WHERE clause is reused by the UPDATE below.
                        String query = "SELECT COUNT(*) FROM "
                                + PERMISSION_APPLY_DETAIL_INFO
                                + " WHERE pkgName=?"
                                + " AND "
                                + " permission="
                                + pid
                                + " AND applyTime='"
                                + (nowtime)
                                + "'";
                        Cursor cursor = db.rawQuery(query, new String[] { pkgName });
                        if (cursor == null) {
                            Log.i(TAG, "writeApplyOperatorDetailInfo, cursor== null");
                            continue;
                        }
                        try {
                            int row = 0;
                            if (cursor.moveToNext()) {
                                row = cursor.getInt(0);
                            }
                            // A duplicate key is left untouched, neither inserted nor updated. The
                            // continue still runs the finally block, so the cursor is closed.
                            if (row > 1) {
                                Log.e(TAG, "writeApplyOperatorDetailInfo, recordCount > 1");
                                continue;
                            }

                            String sql = null;
                            // Worked case: a first write of count 2 today inserts a row with
                            // applyCount 2, and a later write of 3 on the same day updates it to
                            // 5.
                            if (row == 0) {
                                // Values are positional in table column order. A NULL _id lets
                                // AUTOINCREMENT assign the key.
                                sql = "INSERT INTO "
                                        + PERMISSION_APPLY_DETAIL_INFO
                                        + " VALUES(NULL,?,"
                                        + pid
                                        + ","
                                        + dataTypeId
                                        + ",'"
                                        + nowtime
                                        + "',"
                                        + applyCount
                                        + ")";
                            } else {
                                sql = "UPDATE "
                                        + PERMISSION_APPLY_DETAIL_INFO
                                        + " SET applyCount = applyCount + "
                                        + applyCount
                                        + " WHERE pkgName=?"
                                        + " AND "
                                        + " permission="
                                        + pid
                                        + " AND applyTime='"
                                        + (nowtime)
                                        + "'";
                            }
                            // Both the INSERT and the UPDATE contain exactly one "?", bound here
                            // to pkgName.
                            db.execSQL(sql, new Object[] { pkgName });
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
            db.setTransactionSuccessful();// 设置事务处理成功，不设置会自动回滚不提交
        } catch (Exception e) {
            // Exceptions stop the loop and are only logged. endTransaction then runs without the
            // success flag, so callers get no sign of the failure.
            Log.e(TAG, "writeApplyOperatorDetailInfo", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * expireTime 0 empties the table. Otherwise the cutoff is expireTime's own day, compared as
     * text: rows from earlier days are deleted and rows from that same day are kept.
     */
    static public void deleteExpiredApplyOperationDetailInfo(SQLiteDatabase db, long expireTime) {
        if (db == null) {
            return;
        }
        try {
            String sql;
            if (expireTime == 0) {
                sql = "DELETE FROM " + PERMISSION_APPLY_DETAIL_INFO;
            } else {
                SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
                String dataStr = simple.format(new Timestamp(expireTime));

                sql = "DELETE FROM " + PERMISSION_APPLY_DETAIL_INFO
                        + " WHERE applyTime <'" + dataStr + "'";
            }
            db.execSQL(sql);
        } catch (Exception e) {
            Log.e(TAG, "deleteExpiredApplyOperationDetailInfo", e);
        }
    }

    /**
     * Class-level synchronized applies only to this method; the other helpers take no lock. A null
     * or empty package name deletes nothing.
     */
    static synchronized public void onPackageRemoved(SQLiteDatabase db, String pkgName) {
        if (db == null || TextUtils.isEmpty(pkgName)) {
            return;
        }
        try {
            String sql = "DELETE FROM " + PERMISSION_APPLY_DETAIL_INFO + " WHERE pkgName =?";
            db.execSQL(sql, new Object[] { pkgName });
        } catch (Exception e) {
            Log.e(TAG, "onPackageRemoved", e);
        }
    }

}
