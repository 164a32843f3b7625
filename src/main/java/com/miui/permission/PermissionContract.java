package com.miui.permission;

import android.net.Uri;

/**
 * The permission manager provider's contract for other code and other apps: its authority, the
 * active table's URI and the flags of the switch call methods.
 */
public final class PermissionContract {
    public static final String AUTHORITY = "com.zenralix.security.miui.permmgr";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private PermissionContract() {
    }

    public static final class Active {
        public static final Uri URI = Uri.withAppendedPath(CONTENT_URI, "active");

        private Active() {
        }
    }

    public static final class Method {
        private Method() {
        }

        public static final class Flag {
            /** The permission switch is on (call method 1 answers it, method 2 sets it). */
            public static final int FLAG_ENABLED = 1;

            private Flag() {
            }
        }
    }
}
