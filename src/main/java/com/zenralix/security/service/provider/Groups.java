/*
 * Contract for the provider's groups table: the name and desc columns, plus a content URI made
 * from the PermissionManager base URI with the segment groups appended.
 */
package com.zenralix.security.service.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.miui.permission.PermissionManager;

public class Groups implements BaseColumns
{

    private Groups()
    {
    }

    public static final Uri CONTENT_URI;
    public static final String TABLE = "groups";
    public static final String NAME = "name";
    public static final String DESC = "desc";

    static 
    {
        CONTENT_URI = Uri.withAppendedPath(PermissionManager.CONTENT_URI, TABLE);
    }
}
