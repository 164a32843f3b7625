/*
 * Constants describing a content provider's URIs, table names and column names for wake-path
 * rules, whitelists and rejection records. Every nested class implements BaseColumns, so each also
 * inherits the _ID and _COUNT column names.
 */
package com.zenralix.security.service.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class WakePath {

    public static final String USERID = "userId";

    private static final Uri CONTENT_URI = Uri.parse("content://com.zenralix.security.miui.permmgr");
    /**
     * Same authority prefixed with "0@", which addresses user 0's provider from another user.
     */
    private static final Uri CONTENT_OWNER_URI = Uri
            .parse("content://0@com.zenralix.security.miui.permmgr");

    public static Uri getContentUri(int userId) {
        return userId == 0 ? CONTENT_URI : CONTENT_OWNER_URI;
    }

    /**
     * The only nested table class with its own URIs, built by appending TABLE_NAME to each base
     * URI.
     */
    public static class StartActivityRuleList implements BaseColumns {
        public static final String TABLE_NAME = "StartActivityRuleList";

        public static final String USER_SETTINGS = "userSettings";
        public static final String CALLER_PKGNAME = "callerPkgName";
        public static final String CALLEE_PKGNAME = "calleePkgName";

        private static final Uri CONTENT_URI = Uri.withAppendedPath(WakePath.CONTENT_URI,
                TABLE_NAME);
        private static final Uri CONTENT_OWNER_URI = Uri.withAppendedPath(
                WakePath.CONTENT_OWNER_URI, TABLE_NAME);

        /**
         * Package-private, so only classes in this package can reach the per-table URIs. It uses
         * the same userId rule as WakePath.getContentUri.
         */
        static Uri getContentUri(int userId) {
            return userId == 0 ? CONTENT_URI : CONTENT_OWNER_URI;
        }
    }

    public static class RuleListInfo implements BaseColumns {

        public static final String TABLE_NAME = "RuleListInfo";

        public static final String ENTRY_ID = "entryId";
        public static final String CALLER_EXPRESS = "callerExpress";
        public static final String CALLEE_EXPRESS = "calleeExpress";
        public static final String CLASSNAME_EXPRESS = "classNameExpress";
        public static final String ACTION_EXPRESS = "actionExpress";

        public static final String USER_SETTINGS = "userSettings";
        public static final String WAKE_TYPE = "wakeType";
    }

    public static class WakeEntryInfo implements BaseColumns {

        public static final String TABLE_NAME = "WakeEntryInfo";

        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        /**
         * The stored column string is "recommend", whatever the constant's spelling; queries use
         * the value, not the name.
         */
        public static final String RECOMMAND = "recommend";

        public static final String USER_SETTINGS = "userSettings";
    }

    public static class WakePathWhiteList implements BaseColumns {
        public static final String TABLE_NAME = "WakePathWhiteList";

        public static final String PKGNAME = "pkgName";

        public static final String USER_SETTINGS = "userSettings";
    }

    /**
     * These column names are declared without URIs; callers pair TABLE_NAME with the base URI
     * themselves.
     */
    public static class WakePathRejectedDetailInfo implements BaseColumns {

        public static final String TABLE_NAME = "WakePathRejectedDetailInfo";

        public static final String WAKE_TYPE = "wakeType";
        public static final String CALLER_PKGNAME = "callerPkgName";
        public static final String CALLEE_PKGNAME = "calleePkgName";
        public static final String REJECT_TIME = "rejectTime";
        public static final String RESERVED = "reserved";
    }
}
