/*
 * Contract for the provider's permissions table: column names, a content URI under the
 * PermissionManager base, and long permission IDs.
 */
package com.zenralix.security.service.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.miui.permission.PermissionManager;

public class Permissions implements BaseColumns
{

    private Permissions()
    {
    }
    /**
     * Each ID is a distinct power of two, and together they cover bits 0 through 32 with no gaps
     * or repeats. They can therefore be ORed into one long mask, for example PERM_ID_SENDSMS |
     * PERM_ID_CONTACT = 1 | 8 = 9, and tested with a bitwise AND.
     */
    public static final long PERM_ID_SENDSMS = 1L;
    public static final long PERM_ID_SMSDB = 4L;
    public static final long PERM_ID_LOCATION = 32L;
    public static final long PERM_ID_PHONEINFO = 64L;
    public static final long PERM_ID_NETDEFAULT = 128L;
    public static final long PERM_ID_NETWIFI = 256L;
    public static final long PERM_ID_ROOT = 512L;    
    public static final long PERM_ID_SETTINGS = 8192L;  
    public static final long PERM_ID_SYSTEMALERT = 33554432L;  
    public static final long PERM_ID_AUTOSTART = 16384L;
    public static final long PERM_ID_INSTALL_PACKAGE = 65536L;
    public static final long PERM_ID_BOOT_COMPLETED = 134217728L;
    public static final long PERM_ID_CALLSTATE = 1024L;
    public static final long PERM_ID_MMSDB = 262144L;
    public static final long PERM_ID_BT_CONNECTIVITY = 4194304L;
    public static final long PERM_ID_WAKELOCK = 67108864L;
    public static final long PERM_ID_CALLPHONE = 2L;
    public static final long PERM_ID_CALENDAR = 16777216L;
    public static final long PERM_ID_DISABLE_KEYGUARD = 8388608L;
    public static final long PERM_ID_SENDMMS = 524288L;
    public static final long PERM_ID_CONTACT = 8L;
    public static final long PERM_ID_CALLMONITOR = 2048L;
    public static final long PERM_ID_AUDIO_RECORDER = 131072L;
    public static final long PERM_ID_MOBILE_CONNECTIVITY = 1048576L;
    public static final long PERM_ID_CALLLOG = 16L;
    /**
     * 4294967296 is 2 to the 32nd power, beyond the int range, so masks built from these IDs must
     * stay long.
     */
    public static final long PERM_ID_ACCESS_XIAOMI_ACCOUNT = 4294967296L;
    public static final long PERM_ID_VIDEO_RECORDER = 4096L;
    public static final long PERM_ID_WIFI_CONNECTIVITY = 2097152L;
    public static final long PERM_ID_NOTIFICATION = 32768L;
    public static final long PERM_ID_READCALLLOG = 1073741824L;
    /**
     * 2147483648 is 2 to the 31st power and is above Integer.MAX_VALUE, so it also needs long
     * arithmetic.
     */
    public static final long PERM_ID_READCONTACT = 2147483648L;
    public static final long PERM_ID_READMMS = 536870912L;
    public static final long PERM_ID_READSMS = 268435456L;
    public static final Uri CONTENT_URI;
    public static final String TABLE = "permissions";
    public static final String NAME = "name";
    public static final String DESC = "desc";
    /**
     * The column name group_id differs from the constant name GROUP.
     */
    public static final String GROUP = "group_id";
    public static final String DEFAULT_ACTION = "default_action";
    public static final String CRITICAL = "critical";

    static 
    {
        // Set during class initialization by appending the segment permissions to the
        // PermissionManager base URI.
        CONTENT_URI = Uri.withAppendedPath(PermissionManager.CONTENT_URI, TABLE);
    }

    
}
