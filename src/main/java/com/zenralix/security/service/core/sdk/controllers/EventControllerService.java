/*
 * Implements the IEventController binder stub over a single SQLite "eventlog" table, opened
 * writable once in the constructor and shared by the add, delete and query calls.
 */
package com.zenralix.security.service.core.sdk.controllers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.sdk.internal.EventLogDatabaseInitializer;
import com.zenralix.security.service.core.sdk.internal.EventLogDbHelper;

public class EventControllerService extends IEventController.Stub {
    private Context mContext;
    private EventLogDatabaseInitializer mLogInitializer;

    private EventLogDbHelper mLogHelper;
    private SQLiteDatabase mLogDatabase;

    public EventControllerService(Context context,
            EventLogDatabaseInitializer logInitializer) {
        mContext = context;
        mLogInitializer = logInitializer;

        mLogHelper = new EventLogDbHelper(mContext, mLogInitializer);
        mLogDatabase = mLogHelper.getWritableDatabase();
    }

    // Implements IEventController
    @Override
    public long addEventLog(EventLog log) {
        // Returns the row ID from SQLiteDatabase.replace, or -1 when the write fails; a row with a
        // conflicting key is replaced rather than duplicated.
        return mLogDatabase.replace("eventlog", null, log.toContentValues());
    }

    @Override
    public int deleteEventLog(String selection) {
        // The caller's selection is used as given with no bound arguments; a null selection
        // deletes every row, and the result is the number of rows removed.
        return mLogDatabase.delete("eventlog", selection, null);
    }

    @Override
    public EventLog[] queryEventLog(String selection, String orderBy) {
        Cursor c = null;
        EventLog[] ret;
        try {
            c = mLogDatabase
                    .query("eventlog", null, selection, null, null, null, orderBy);
            // Any failure while querying or converting yields an empty array instead of an
            // exception, and the cursor is closed in every case.
            ret = EventLog.CreateFromCursor(c).toArray(new EventLog[0]);
        } catch (Exception e) {
            ret = new EventLog[0];
        } finally {
            if (c != null)
                c.close();
        }
        return ret;
    }
}
