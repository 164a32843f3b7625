/*
 * Forwards app-op mode changes to OpsAndPmsProxy. The first overload drops its context and appInfo
 * and passes only the op code, uid, package and mode.
 */
package com.zenralix.security.service;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

public class OpsAndPmsCompat {
    
    public static void setMode(Context context, AppOpsManager appOps, ApplicationInfo appInfo, int code, int uid,
            String packageName, int mode) {
        OpsAndPmsProxy.setMode(appOps, code, uid, packageName, mode);
    }

    public static void setMode(AppOpsManager appOps, int code, int uid, String packageName, int mode) {
        OpsAndPmsProxy.setMode(appOps, code, uid, packageName, mode);
    }
    
}
