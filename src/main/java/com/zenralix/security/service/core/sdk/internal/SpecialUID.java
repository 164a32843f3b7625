/*
 * Describes a substitute package identity for a UID and keeps a process-wide registry of these
 * records, indexed by UID and by package name. Registry access is synchronized on the class. The
 * two static helpers rewrite a PackageInfo or ApplicationInfo in place so it carries the record's
 * package name and UID.
 */
package com.zenralix.security.service.core.sdk.internal;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SpecialUID {

    public int uid, pkgIcon;
    public String pkgName, pkgLabel, pkgInfo;
    public int acceptedPerm, rejectedPerm;

    public SpecialUID(int uid, String pkgName, String pkgLabel, int pkgIcon, String pkgInfo, int acceptedPerm,
            int rejectedPerm) {

        this.uid = uid;
        this.pkgName = pkgName;
        this.pkgLabel = pkgLabel;
        this.pkgIcon = pkgIcon;
        this.pkgInfo = pkgInfo;
        this.acceptedPerm = acceptedPerm;
        this.rejectedPerm = rejectedPerm;
    }

    /**
     * addUidRecord updates both indexes together. A later record with the same UID but a different
     * name replaces the UID entry only. For example, after adding A (uid 5, "x") and then B (uid
     * 5, "y"), uid 5 gives B while "x" still gives A.
     */
    private static final SparseArray<SpecialUID> SPECIAL_UIDS = new SparseArray<SpecialUID>();
    private static final HashMap<String, SpecialUID> SPECIAL_UIDS_MAP = new HashMap<String, SpecialUID>();

    public synchronized static void addUidRecord(SpecialUID uidRecord) {
        SPECIAL_UIDS.put(uidRecord.uid, uidRecord);
        SPECIAL_UIDS_MAP.put(uidRecord.pkgName, uidRecord);
    }

    public synchronized static SpecialUID getUidRecord(int uid) {
        return SPECIAL_UIDS.get(uid);
    }

    public synchronized static SpecialUID getUidRecordByName(String pkgName) {
        return SPECIAL_UIDS_MAP.get(pkgName);
    }

    /**
     * A read-only copy taken under the class lock, so later addUidRecord calls do not change it.
     */
    public synchronized static Map<String, SpecialUID> getUidMap() {
        return Collections.unmodifiableMap(new HashMap<String, SpecialUID>(SPECIAL_UIDS_MAP));
    }

    /**
     * Changes the given object directly; pi.applicationInfo must be non-null or the nested call
     * throws.
     */
    public static void processPackageInfo(final PackageInfo pi, final SpecialUID uid) {
        pi.packageName = uid.pkgName;
        processApplicationInfo(pi.applicationInfo, uid);
    }

    public static void processApplicationInfo(final ApplicationInfo ai, final SpecialUID uid) {
        ai.packageName = uid.pkgName;
        ai.uid = uid.uid;
    }
}
