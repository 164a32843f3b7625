/*
 * Callback for the event log database: one hook runs when the database is first created, the other
 * when its schema version rises.
 */
package com.zenralix.security.service.core.sdk.internal;

import android.database.sqlite.SQLiteDatabase;

public interface EventLogDatabaseInitializer {

    public void OnEventDatabaseInitialize(SQLiteDatabase db);

    public void OnEventDatabaseUpgrade(SQLiteDatabase db, int dbOldVersion, int dbNewVersion);
}
