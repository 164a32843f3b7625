/*
 * Callback run once, when the configuration database is first created, with that database and a
 * source directory.
 */
package com.zenralix.security.service.core.sdk.internal;

import android.database.sqlite.SQLiteDatabase;

public interface ConfigDatabaseInitializer {
    
    public void OnConfigDatabaseInitialize( SQLiteDatabase db,String sourceDir );
}
