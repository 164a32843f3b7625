/*
 * Keeps a process-wide registry of SpecialUID records, each pairing a uid with a package name and
 * its label, icon, info and accepted and rejected permission values. addUidRecord files each
 * record under both its uid and its package name. Lookups use either key. The two process methods
 * write a record's name and uid into package or application info objects in place.
 */
package com.zenralix.security.sdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SpecialUID {
    public int uid;
    public String pkgName;
    public String pkgLabel;
    public int pkgIcon;
    public String pkgInfo;
    public int acceptedPerm;
    public int rejectedPerm;

    public SpecialUID(int uid, String pkgName, String pkgLabel, int pkgIcon, String pkgInfo, int acceptedPerm, int rejectedPerm) {
        this.uid = uid;
        this.pkgName = pkgName;
        this.pkgLabel = pkgLabel;
        this.pkgIcon = pkgIcon;
        this.pkgInfo = pkgInfo;
        this.acceptedPerm = acceptedPerm;
        this.rejectedPerm = rejectedPerm;
    }

    /**
     * Keyed by uid; SPECIAL_UIDS_MAP holds the same records keyed by package name, and
     * addUidRecord keeps the two in step.
     */
    private static final SparseArray<SpecialUID> SPECIAL_UIDS = new SparseArray<>();
    private static final HashMap<String, SpecialUID> SPECIAL_UIDS_MAP = new HashMap<>();

    /**
     * A second record with the same uid or name replaces the earlier one under that key. If a name
     * comes back with a new uid, the old uid entry stays.
     */
    public static synchronized void addUidRecord(SpecialUID uidRecord) {
        SPECIAL_UIDS.put(uidRecord.uid, uidRecord);
        SPECIAL_UIDS_MAP.put(uidRecord.pkgName, uidRecord);
    }

    public static synchronized SpecialUID getUidRecord(int uid) {
        return SPECIAL_UIDS.get(uid);
    }

    public static synchronized SpecialUID getUidRecordByName(String packageName) {
        return SPECIAL_UIDS_MAP.get(packageName);
    }

    /**
     * Hands out the live array itself, so callers read and change it outside this class's lock.
     */
    public static synchronized SparseArray<SpecialUID> getUidArray() {
        return SPECIAL_UIDS;
    }

    /**
     * Read-only view that still shows records added later.
     */
    public static synchronized Map<String, SpecialUID> getUidMap() {
        return Collections.unmodifiableMap(SPECIAL_UIDS_MAP);
    }

    /**
     * Changes the given objects in place: the package name, then the nested application info's
     * name and uid.
     */
    public static void processPackageInfo(PackageInfo packageInfo, SpecialUID sUid) {
        packageInfo.packageName = sUid.pkgName;
        processApplicationInfo(packageInfo.applicationInfo, sUid);

    }

    public static void processApplicationInfo(ApplicationInfo appInfo, SpecialUID sUid) {
        appInfo.packageName = sUid.pkgName;
        appInfo.uid = sUid.uid;
    }

}
