package com.zenralix.security.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.privacy.HIPSService;

import java.util.Map;

/** A monitored app as the screens show it: its package, label and icon, and its HIPS permission record. */
public class AppInfo {
    private final PackageInfo packageInfo;
    private final AppPermission config;
    private final CharSequence label;
    private final Drawable icon;

    public AppInfo(Context context, PackageInfo packageInfo, AppPermission config) {
        PackageManager pm = context.getPackageManager();
        this.packageInfo = packageInfo;
        this.config = config;
        this.label = packageInfo.applicationInfo.loadLabel(pm);
        this.icon = packageInfo.applicationInfo.loadIcon(pm);
    }

    /** The app of the given package with its record from the HIPS engine, or null when the engine holds none. */
    public static AppInfo load(Context context, String packageName) {
        Map<PackageInfo, AppPermission> result = HIPSService.getSDKHelper().queryPermissionDatabase(context,
                new String[] { packageName }, null, null, null);
        for (Map.Entry<PackageInfo, AppPermission> entry : result.entrySet())
            return new AppInfo(context, entry.getKey(), entry.getValue());
        return null;
    }

    public String getPackageName() {
        return packageInfo.packageName;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public AppPermission getConfig() {
        return config;
    }

    public CharSequence getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }
}
