package com.miui.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zenralix.security.sdk.Action;
import com.zenralix.security.service.PermissionManagerService;

/**
 * The client side of the permission manager: sets permissions through the provider's call method
 * 6, works out the effective action of a permission from the suggested and user bit sets, and
 * turns actions into app-op modes.
 */
public class PermissionManager {
    public static final Uri CONTENT_URI = PermissionContract.CONTENT_URI;
    /** The app-op mode that makes the OS ask the user (action 2). */
    private static final int MODE_ASK = 5;

    private static PermissionManager sInstance;
    private final Context mContext;

    private PermissionManager(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    public static synchronized PermissionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PermissionManager(context);
        }
        return sInstance;
    }

    /** Sets one permission (an id) to an action (1 reject, 2 prompt, 3 accept) for the packages. */
    public void setApplicationPermission(long permission, int action, String... packages) {
        Bundle extras = new Bundle();
        extras.putLong("extra_permission", permission);
        extras.putInt("extra_action", action);
        extras.putStringArray("extra_package", packages);
        mContext.getContentResolver().call(CONTENT_URI, "6", null, extras);
    }

    /** The requested permissions that the cloud does not block. */
    public long calculatePermission(long permissionMask, long suggestBlock) {
        return permissionMask & ~suggestBlock;
    }

    /** The user's choice wins over the suggestion; a permission with neither is accepted. */
    public static int calculatePermissionAction(long permission, long suggestAccept, long suggestPrompt,
            long suggestReject, long userAccept, long userPrompt, long userReject) {
        if ((userAccept & permission) != 0) {
            return Action.ACTION_ACCEPT;
        }
        if ((userPrompt & permission) != 0) {
            return Action.ACTION_PROMPT;
        }
        if ((userReject & permission) != 0) {
            return Action.ACTION_REJECT;
        }
        if ((suggestAccept & permission) != 0) {
            return Action.ACTION_ACCEPT;
        }
        if ((suggestPrompt & permission) != 0) {
            return Action.ACTION_PROMPT;
        }
        if ((suggestReject & permission) != 0) {
            return Action.ACTION_REJECT;
        }
        return Action.ACTION_ACCEPT;
    }

    public static int actionToMode(int action) {
        switch (action) {
            case Action.ACTION_REJECT:
                return AppOpsManager.MODE_IGNORED;
            case Action.ACTION_PROMPT:
                return MODE_ASK;
            default:
                return AppOpsManager.MODE_ALLOWED;
        }
    }

    /** Sets the op's mode at once and records it as the app's choice of that permission. */
    public void setModeNow(int op, int uid, String packageName, int mode, boolean isMiuios6) {
        PermissionManagerService.getInstance(mContext).setMode(op, uid, packageName, mode, isMiuios6);
    }
}
