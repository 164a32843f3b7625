/*
 * Helpers for user 999 (USER_XSPACE) and the owner user: checks on the calling process's or a
 * context's user, and conversion of content URIs and uids into that user's form.
 */
package com.zenralix.security.xspace;

import android.content.Context;
import android.net.Uri;
import android.os.UserHandle;

public class UserHandleCompat {
    public static final UserHandle XSPACE = new UserHandle(999);
    public static final int USER_XSPACE = 999;

    public static final boolean isXspace() {
        return UserHandle.myUserId() == USER_XSPACE;
    }

    public static final boolean isXspace(Context context) {
        return context.getUserId() == USER_XSPACE;
    }

    public static final boolean isOwner(Context context) {
        return context.getUserId() == UserHandle.USER_OWNER;
    }

    public static Uri getXspaceUri(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        builder.encodedAuthority(USER_XSPACE + "@" + uri.getEncodedAuthority());
        return builder.build();
    }

    public static Uri getOwnerUri(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        builder.encodedAuthority(UserHandle.USER_OWNER + "@" + uri.getEncodedAuthority());
        return builder.build();
    }

    public static int getXspaceUid(int uid) {
        // Keeps the app id and swaps the user, so uid 10050 becomes 99910050.
        int appId = UserHandle.getAppId(uid);
        return UserHandle.getUid(USER_XSPACE, appId);
    }
}
