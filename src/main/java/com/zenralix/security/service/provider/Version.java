/*
 * Column names for version info, with a nested Cached class that inherits them and adds the
 * version table name and a content URI.
 */
package com.zenralix.security.service.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.miui.permission.PermissionManager;

public class Version implements BaseColumns
{

    public static final String VERSIONCODE = "versionCode";
    public static final String VERSIONNAME = "versionName";

    public static class Cached extends Version
    {

        public static final String TABLE = "version";
        public static final Uri CONTENT_URI;

        static 
        {
            // Uri.withAppendedPath treats the string as an already-encoded path, so the slash
            // stays a separator and the URI ends in the segments version and cached.
            CONTENT_URI = Uri.withAppendedPath(PermissionManager.CONTENT_URI, TABLE + "/cached");
        }
    }

}
