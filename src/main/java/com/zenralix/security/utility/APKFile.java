/*
 * Wraps an installed package as a File that points at its APK source path, and adds icon and label
 * lookups through the application's PackageManager plus a comparator that orders by label. The
 * HIPSAPKFile subclass attaches an AppPermission record. CreateFromUid and CreateFromPermission
 * build one by first checking SpecialUID for a matching record and otherwise resolving the package
 * directly; both then fetch the permission from HIPSService's SDK helper. The icon and label
 * getters are synchronized and cache their first result, so concurrent callers share one value.
 */
package com.zenralix.security.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;

import com.zenralix.security.LBEApplication;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.core.sdk.internal.SpecialUID;
import com.zenralix.security.service.privacy.HIPSService;

import java.io.File;
import java.lang.reflect.Field;
import java.text.Collator;
import java.util.Comparator;

public class APKFile extends File {
    private static final long serialVersionUID = -6798139977976928135L;
    /**
     * Opaque data for the caller; nothing here reads it.
     */
    private Object tag;
    private boolean selected = false;
    private boolean running = false;

    private PackageStats pStats = null;
    private String filemd5 = null;
    protected SpecialUID uidInfo = null;
    private int signatureStatus = PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
    private int verStatus = 0;

    private boolean isInstalled = true;

    protected PackageInfo packageInfo;
    /**
     * Reflected handle to PackageInfo.installLocation, made accessible once when the class loads;
     * it stays null if the lookup fails, because the exception is swallowed.
     */
    private static Field installLocation = null;
    static {
        try
        {
        	installLocation = Class.forName("android.content.pm.PackageInfo").getDeclaredField("installLocation");
        	installLocation.setAccessible(true);
        } catch (Exception e) {}
    }

    public APKFile(Context context, PackageInfo packageInfo) {
        // The File path is the APK's sourceDir, so File methods such as getName() refer to the APK
        // file itself.
        super(packageInfo.applicationInfo.sourceDir);
        this.packageInfo = packageInfo;
    }
    
    /**
     * Orders by label using a Collator for the default locale, so the order follows language rules
     * rather than raw char codes; a new Collator is fetched on every compare.
     */
    public static class APKLabelComparator<T extends APKFile> implements Comparator<T> {
        @Override
        public int compare(T object1, T object2) {
            Collator collator = Collator.getInstance();
            return collator.getCollationKey(object1.getLabel().toString()).compareTo(collator.getCollationKey(object2.getLabel().toString()));
        }        
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public String getPackageName() {
        return packageInfo.packageName;
    }

    protected Drawable icon;

    /**
     * Loaded on the first call and cached; later calls return the same Drawable without asking the
     * PackageManager again.
     */
    public synchronized Drawable getIcon() {
        if (icon == null) {
            icon = getIcon(packageInfo);
        }
        return icon;
    }

    public static Drawable getIcon(PackageInfo packageInfo) {
    	Drawable icon = null;
        try {
            // Any failure here, including a null applicationInfo, is swallowed and falls through
            // to the default icon.
            icon = packageInfo.applicationInfo.loadIcon(LBEApplication.getApplication().getPackageManager());
        } catch (Throwable e) {
        }
        if (icon == null) {
            // The system default app icon is the fallback, so the result is never null.
            icon = LBEApplication.getApplication().getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        }
        return icon;
    }
    
    protected CharSequence label;

    /**
     * Falls back in order: the PackageManager label, then the package name, then the APK file name
     * from getName(); a package whose label and name cannot be read shows as its APK file name.
     */
    public synchronized CharSequence getLabel() {
        if (label == null) {
            label = getLabel(packageInfo);
        }
        if (label == null) {
            label = getName();
        }
        return label;
    }
    
    public static CharSequence getLabel(PackageInfo packageInfo) {
    	CharSequence label = null;
        try {
            label = packageInfo.applicationInfo.loadLabel(LBEApplication.getApplication().getPackageManager());
        } catch (Exception e) {
        }
        // Tried only when loadLabel threw or returned null.
        if (label == null && packageInfo != null) {
            try {
                label = packageInfo.packageName;
            } catch (Exception e) {
            }
        }
        return label;
    }

    @Override
    public String toString() {
    	// Produces label.package_file., e.g. label Maps, package com.a and file base.apk give
    	// "Maps.com.a_base.apk.".
    	return String.format("%s.%s_%s.", getLabel(), getPackageName(), getName());
    }
    
    public static class HIPSAPKFile extends APKFile {
        private static final long serialVersionUID = -4423363786930193259L;
        
        protected AppPermission permission;
        
        public HIPSAPKFile(Context context, AppPermission permission,
                PackageInfo packageInfo) {
            super(context, packageInfo);
            this.permission = permission;
        }
        
        public AppPermission getPermission() {
            return permission;
        }
        
        public void setPermission(AppPermission permission) {
            this.permission = permission;
        }
        
    }
    
    public static HIPSAPKFile CreateFromUid(Context context, int uid, boolean uninstalled) throws NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        SpecialUID uidInfo = SpecialUID.getUidRecord(uid);
        // GET_UNINSTALLED_PACKAGES also resolves packages that were uninstalled but kept their
        // data.
        int flags = uninstalled ? PackageManager.GET_UNINSTALLED_PACKAGES : 0;
        if(uidInfo == null) {
            PackageInfo best = null;
            // prefer a package that carries a shared user label; a uid without packages is not found
            String[] packages = pm.getPackagesForUid(uid);
            if(packages == null)
                throw new NameNotFoundException(Integer.toString(uid));
            for(String pack : packages) {
                PackageInfo curr = pm.getPackageInfo(pack, flags);
                // The first package is kept unless a later one has a nonzero sharedUserLabel, and
                // then the last such package wins; e.g. packages a(0), b(5), c(0) give b.
                if(best == null || curr.sharedUserLabel != 0)
                    best = curr;
            }
            AppPermission appPermission = HIPSService.getSDKHelper().getPermission(best.packageName);
            // Without a permission record, the UID is reported as not found under the chosen
            // package's name.
            if(appPermission == null)
                throw new NameNotFoundException(best.packageName);
            return new HIPSAPKFile(context, appPermission, best);
        } else {
            // For a SpecialUID record, the package queried is the record's pkgInfo and
            // processPackageInfo is applied to the result, while the permission is looked up by
            // the record's pkgName; this branch passes the permission on without a null check.
            PackageInfo best = pm.getPackageInfo(uidInfo.pkgInfo, flags);
            SpecialUID.processPackageInfo(best, uidInfo);
            AppPermission appPermission = HIPSService.getSDKHelper().getPermission(uidInfo.pkgName);
            return new HIPSAPKFile(context, appPermission, best);
        }
    }
    
    /**
     * Uses the same two-way resolution as CreateFromUid but is keyed by package name; the
     * permission is passed on even when null, and an unknown package surfaces as
     * NameNotFoundException from getPackageInfo.
     */
    public static HIPSAPKFile CreateFromPermission(Context context, String pkgName, boolean uninstalled) throws NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        SpecialUID uidInfo = SpecialUID.getUidRecordByName(pkgName);
        int flags = uninstalled ? PackageManager.GET_UNINSTALLED_PACKAGES : 0;
        if(uidInfo == null) {
            PackageInfo best = pm.getPackageInfo(pkgName, flags);
            AppPermission appPermission = HIPSService.getSDKHelper().getPermission(pkgName);
            return new HIPSAPKFile(context, appPermission, best);
        } else {
            PackageInfo best = pm.getPackageInfo(uidInfo.pkgInfo, flags);
            SpecialUID.processPackageInfo(best, uidInfo);
            AppPermission appPermission = HIPSService.getSDKHelper().getPermission(uidInfo.pkgName);
            return new HIPSAPKFile(context, appPermission, best);
        }
    }
}
