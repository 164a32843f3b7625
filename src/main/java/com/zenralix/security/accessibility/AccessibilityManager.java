/*
 * Disables each accessibility service this package declares, found by querying the package's own
 * services for the accessibility interface.
 */
package com.zenralix.security.accessibility;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/** The program's accessibility services, which stay hidden: disableHideComponent turns them off. */
public class AccessibilityManager {
    public static void disableHideComponent(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        // GET_DISABLED_COMPONENTS includes services already off, so a repeat call simply sets them
        // disabled again.
        List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_DISABLED_COMPONENTS);
        for (ResolveInfo info : services) {
            // Only services guarded by BIND_ACCESSIBILITY_SERVICE are touched; other services of
            // the package matching the same intent are left alone.
            if (Manifest.permission.BIND_ACCESSIBILITY_SERVICE.equals(info.serviceInfo.permission)) {
                // DONT_KILL_APP keeps the running process alive while the change applies.
                pm.setComponentEnabledSetting(new ComponentName(context, info.serviceInfo.name),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }
}
