/*
 * Turns broadcasts about permission status into settings for the system-alert-window permission.
 * It reads type, package and status extras and acts only when type is system_alert_window.
 */
package com.zenralix.security.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.permission.PermissionManager;
import com.zenralix.security.service.provider.Permissions;

public class PermissionChangeRecevier extends BroadcastReceiver {
    private static final String STATUS_REJECT = "reject";
    private static final String STATUS_ACCEPT = "accept";
    private static final String TYPE_SYSTEM_ALERT_WINDOW = "system_alert_window";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String type = intent.getStringExtra("type");
            String pkg = intent.getStringExtra("package");
            String status = intent.getStringExtra("status");
            if (TYPE_SYSTEM_ALERT_WINDOW.equals(type)) {
                // Mode is 3 only for status "accept". A missing status, "reject" or any other
                // value gives 1. Example: status "reject" gives
                // setApplicationPermission(PERM_ID_SYSTEMALERT, 1, pkg).
                int mode = 1;
                if (STATUS_ACCEPT.equals(status)) {
                    mode = 3;
                }
                PermissionManager.getInstance(context).setApplicationPermission(Permissions.PERM_ID_SYSTEMALERT,
                        mode, pkg);
            }
        }
    }
}
