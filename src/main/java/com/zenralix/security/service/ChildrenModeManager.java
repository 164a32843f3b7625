/*
 * Tracks whether children mode is on and re-applies all permissions when it changes. The
 * constructor reads the state once. It then listens both for the children-mode broadcast and for
 * changes to the secure setting that denies SMS permission. Either event re-reads the two settings
 * and then calls applyAll on the permission provider, so applyAll sees the new isOpen value.
 */
package com.zenralix.security.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.MiuiSettings;
import android.provider.Settings;

import com.zenralix.security.service.provider.PermissionManagerProvider;

public class ChildrenModeManager {
    public static final String TAG = "ChildrenModeManager";

    private static final boolean DEBUG = false;
    private static final String ACTION_CHILDREN_MODE_CHANGED = "miui.intent.action.CHILDREN_MODE_CHANGED";
    private Context mContext;
    private PermissionManagerProvider mPermissionManager;
    /**
     * True only while both secure settings are true; initState is the only place that sets it.
     */
    private boolean mOpen;

    private class ModeChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onChanged();
        }
    }

    public ChildrenModeManager(PermissionManagerProvider permissionManager) {
        mPermissionManager = permissionManager;
        mContext = permissionManager.getContext();
        // Reads the state before the listeners are registered, so isOpen is valid from
        // construction on.
        initState();

        BroadcastReceiver modeChangedReceiver = new ModeChangedReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION_CHILDREN_MODE_CHANGED);
        mContext.registerReceiver(modeChangedReceiver, intentFilter);

        Uri denySmsUri = Settings.Secure.getUriFor("children_mode_deny_sms_permission");
        // The true flag also reports changes to URIs below this setting.
        mContext.getContentResolver().registerContentObserver(denySmsUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                onChanged();
            }
        });

    }

    public boolean isOpen() {
        return mOpen;
    }

    private void initState() {
        ContentResolver contentResolver = mContext.getContentResolver();
        boolean miuiOpen = MiuiSettings.Secure.getBoolean(contentResolver, "children_mode_enabled", false);
        boolean denySms = MiuiSettings.Secure.getBoolean(contentResolver, "children_mode_deny_sms_permission", false);

        // Example: mode enabled but deny-SMS false gives false; both must be true.
        mOpen = miuiOpen && denySms;
    }

    private void onChanged() {
        // Refreshes mOpen first so applyAll works from the current settings.
        initState();
        mPermissionManager.applyAll();
    }

}
