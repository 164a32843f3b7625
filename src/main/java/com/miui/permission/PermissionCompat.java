/*
 * Passes permission and app-op calls through to Android framework methods: default op modes come
 * from AppOpsManager, permission checks from Context, and runtime grants from PackageManager.
 */
package com.miui.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;

public class PermissionCompat {
    public static final int OP_ADD_VOICEMAIL = -1;
    public static final int OP_BODY_SENSORS = -1;
    public static final int OP_GET_ACCOUNTS = -1;
    public static final int OP_NFC = -1;
    public static final int OP_PROCESS_OUTGOING_CALLS = -1;
    public static final int OP_READ_EXTERNAL_STORAGE = -1;
    public static final int OP_READ_PHONE_STATE = -1;
    public static final String PERMISSION_BODY_SENSORS = "";
    public static final int OP_USE_SIP = -1;
    public static final int OP_WRITE_EXTERNAL_STORAGE = -1;

    /**
     * Returns the framework's default mode for the given op code, one of the AppOpsManager MODE_
     * constants.
     */
    public static int opToDefaultMode(int op) {
        return AppOpsManager.opToDefaultMode(op);
    }

    /**
     * The answer depends only on permName, pid and uid, and is PackageManager.PERMISSION_GRANTED
     * or PERMISSION_DENIED.
     */
    public static int checkPermission(Context context, PackageInfo packageInfo, String permName, int pid, int uid) {
        return context.checkPermission(permName, pid, uid);
    }

    /**
     * The framework call needs the caller to hold GRANT_RUNTIME_PERMISSIONS, and it grants for the
     * given user only.
     */
    public static void grantRuntimePermission(PackageManager packageManager, String packageName, String permName, UserHandle user) {
        packageManager.grantRuntimePermission(packageName, permName, user);
    }

    public static void revokeRuntimePermission(PackageManager packageManager, String packageName, String permName, UserHandle user) {
    }

    public static void updatePermissionFlags(PackageManager packageManager, String permName, String packageName, int flagMask, int flagValues, UserHandle user) {
    }
}
