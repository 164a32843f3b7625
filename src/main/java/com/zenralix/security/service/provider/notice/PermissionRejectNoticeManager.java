/*
 * The singleton holds one map of last-notice times keyed by "package:op". isNeedNotice reads the
 * map and addNotice writes it, each under the map's own lock, so a notice counts toward the daily
 * limit only once addNotice records it.
 */
package com.zenralix.security.service.provider.notice;

import android.content.Context;

import com.zenralix.security.service.provider.Permissions;

import java.util.HashMap;

/**
 * Decides when a rejected op earns the rejected-permission notice: only for the privacy permissions
 * of its list, and at most once a day for each app and op.
 */
public class PermissionRejectNoticeManager {
    private static final long NOTICE_INTERVAL = 24 * 60 * 60 * 1000L;
    /**
     * A bit mask, so inNoticeList is true when the given id shares any bit with it; an id
     * combining several permission bits qualifies if any one of them is listed.
     */
    private static final long NOTICE_PERMISSIONS = Permissions.PERM_ID_LOCATION | Permissions.PERM_ID_PHONEINFO
            | Permissions.PERM_ID_CONTACT | Permissions.PERM_ID_READCONTACT | Permissions.PERM_ID_CALLLOG
            | Permissions.PERM_ID_READCALLLOG | Permissions.PERM_ID_READSMS | Permissions.PERM_ID_CALENDAR
            | Permissions.PERM_ID_VIDEO_RECORDER | Permissions.PERM_ID_AUDIO_RECORDER;

    private static PermissionRejectNoticeManager sInstance;
    private final HashMap<String, Long> mLastNotice = new HashMap<String, Long>();

    private PermissionRejectNoticeManager() {
    }

    /**
     * The context is not used; the first call creates the one instance under the class lock, and
     * it lives as long as the process.
     */
    public static synchronized PermissionRejectNoticeManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PermissionRejectNoticeManager();
        }
        return sInstance;
    }

    public boolean inNoticeList(long permissionId) {
        return (NOTICE_PERMISSIONS & permissionId) != 0;
    }

    public boolean isNeedNotice(String packageName, int op) {
        synchronized (mLastNotice) {
            Long last = mLastNotice.get(packageName + ":" + op);
            // A key never seen needs a notice. A notice recorded 23 hours ago gives false, while
            // one 24 or more hours ago gives true. A clock set backwards makes the difference
            // negative, so it gives false.
            return last == null || System.currentTimeMillis() - last >= NOTICE_INTERVAL;
        }
    }

    public void addNotice(String packageName, int op) {
        synchronized (mLastNotice) {
            // Overwrites the time for this key, which starts a new 24-hour window.
            mLastNotice.put(packageName + ":" + op, System.currentTimeMillis());
        }
    }
}
