/*
 * Applies permission changes to a package for the given uid or user, then repeats them for the
 * second space when XspaceManager reports the package is installed there. The set-mode, grant,
 * revoke and flag-update methods all follow this pattern. The first call is not caught, so its
 * exceptions reach the caller. The second-space call catches any exception and prints it, so a
 * failure there never undoes or blocks the first change.
 */
package com.zenralix.security.service;

import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import com.zenralix.security.xspace.UserHandleCompat;
import com.zenralix.security.xspace.XspaceManager;
import com.miui.permission.PermissionCompat;

public class OpsAndPmsProxy {

    public static void setMode(AppOpsManager appOps, int code, int uid, String packageName, int mode) {
        appOps.setMode(code, uid, packageName, mode);
        XspaceManager xspaceManager = XspaceManager.getInstance();
        if (xspaceManager.isXspacePackage(packageName)) {
            try {
                // UserHandleCompat maps the given uid to its counterpart in the second space.
                appOps.setMode(code, UserHandleCompat.getXspaceUid(uid), packageName, mode);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static void grantRuntimePermission(PackageManager pm, String packageName, String permissionName,
            UserHandle user) {
        PermissionCompat.grantRuntimePermission(pm, packageName, permissionName, user);
        XspaceManager xspaceManager = XspaceManager.getInstance();
        if (xspaceManager.isXspacePackage(packageName)) {
            try {
                // Targets the fixed second-space user, not a user derived from the passed-in one.
                PermissionCompat.grantRuntimePermission(pm, packageName, permissionName, UserHandleCompat.XSPACE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static void revokeRuntimePermission(PackageManager pm, String packageName, String permissionName,
            UserHandle user) {
        PermissionCompat.revokeRuntimePermission(pm, packageName, permissionName, user);
        XspaceManager xspaceManager = XspaceManager.getInstance();
        if (xspaceManager.isXspacePackage(packageName)) {
            try {
                PermissionCompat.revokeRuntimePermission(pm, packageName, permissionName, UserHandleCompat.XSPACE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static void updatePermissionFlags(PackageManager pm, String permissionName, String packageName,
            int flagMask, int flagValues, UserHandle user) {
        // Note that this call takes permissionName before packageName, unlike grant and revoke.
        PermissionCompat.updatePermissionFlags(pm, permissionName, packageName, flagMask, flagValues, user);
        XspaceManager xspaceManager = XspaceManager.getInstance();
        if (xspaceManager.isXspacePackage(packageName)) {
            try {
                PermissionCompat.updatePermissionFlags(pm, permissionName, packageName, flagMask, flagValues,
                        UserHandleCompat.XSPACE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
