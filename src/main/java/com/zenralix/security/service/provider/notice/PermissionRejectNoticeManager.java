package com.zenralix.security.service.provider.notice;

import android.content.Context;

import java.util.HashMap;

/**
 * Decides when a rejected op earns the rejected-permission notice: only for the privacy permissions
 * of its list, and at most once a day for each app and op.
 */
public class PermissionRejectNoticeManager {
    private static final long NOTICE_INTERVAL = 24 * 60 * 60 * 1000L;
    // location, phone id, contacts, read contacts, call log, read call log, read SMS, calendar,
    // camera and microphone
    private static final long NOTICE_PERMISSIONS = 32L | 64L | 8L | 2147483648L | 16L | 1073741824L
            | 268435456L | 16777216L | 4096L | 131072L;

    private static PermissionRejectNoticeManager sInstance;
    private final HashMap<String, Long> mLastNotice = new HashMap<String, Long>();

    private PermissionRejectNoticeManager() {
    }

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
            return last == null || System.currentTimeMillis() - last >= NOTICE_INTERVAL;
        }
    }

    public void addNotice(String packageName, int op) {
        synchronized (mLastNotice) {
            mLastNotice.put(packageName + ":" + op, System.currentTimeMillis());
        }
    }
}
