package com.zenralix.security.service.provider;

import android.net.Uri;

import com.miui.permission.PermissionContract;

/** URIs of the provider's incremental updates: an insert on Active.CONTENT_URI lays new suggestions over one app's row. */
public class Update {
    private Update() {
    }

    public static class Active {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PermissionContract.CONTENT_URI, "update/active");

        private Active() {
        }
    }
}
