/*
 * Stand-in for the host's month-report provider (content://com.miui.monthreport/report_json), which
 * is not on these machines: it keeps every row inserted into report_json and returns them all,
 * in insertion order, to a query. The host registers it under the authority com.miui.monthreport.
 */
package com.miui.monthreport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MonthReportProvider extends ContentProvider {
    private static final String[] COLUMNS = { "pkgName", "moduleName", "eventType", "version", "data" };
    private final List<ContentValues> mRows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!"report_json".equals(uri.getLastPathSegment())) {
            return null;
        }
        mRows.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(mRows.size()));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : mRows) {
            Object[] values = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                values[i] = row.get(COLUMNS[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
