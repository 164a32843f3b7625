/*
 * Answers two ordered broadcasts about permissions 128 and 256. The query fills the result extras
 * with three parallel arrays: uids, and the SDK-side levels for each permission. The apply reads
 * the same three arrays back from the result extras and writes them. Levels cross over through
 * HIPSServiceEx, native to SDK on the way out and SDK to native on the way in. Changes are saved
 * per package through the shared SDKHelper. A changed global default is followed by a pass that
 * pins the old default on every package whose raw level is 0.
 */
package com.zenralix.security.service.privacy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.SparseArray;

import com.zenralix.security.PrivacyIntents;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.sdkhelper.HIPSServiceEx;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the per-uid levels of permissions 128 and 256 through the ordered broadcast's result extras
 * and applies levels sent back the same way; uid -1 stands for the global default values.
 */
public class FWReceiver extends BroadcastReceiver {
    /**
     * Reads the arrays from the result extras rather than the intent, so they come from the
     * broadcast's initial result extras or from a receiver ahead in the chain;
     * getResultExtras(true) gives an empty Bundle instead of null, so a missing array shows up as
     * null below.
     */
    private void applyResultExtras(Context context) {
        Bundle bundle = getResultExtras(true);
        int[] uids = bundle.getIntArray(PrivacyIntents.EXTRA_UIDS);
        int[] values_128 = bundle.getIntArray(PrivacyIntents.EXTRA_VALUES_128);
        int[] values_256 = bundle.getIntArray(PrivacyIntents.EXTRA_VALUES_256);

        // The three arrays must exist and be parallel: index i pairs uids[i] with values_128[i]
        // and values_256[i]. Any mismatch cancels the result and changes nothing.
        if (uids == null || values_128 == null || values_256 == null || uids.length != values_128.length || uids.length != values_256.length) {
            setResultCode(Activity.RESULT_CANCELED);
            return;
        }

        setResultCode(Activity.RESULT_OK);

        SDKHelper sdkHelper = HIPSService.getSDKHelper();
        // These are read only when changed is set, and changed is set only after the -1 branch has
        // overwritten them.
        int oldDefault128 = 3;
        int oldDefault256 = 3;
        boolean changed = false;
        for (int i = 0; i < uids.length; i++) {
            if (uids[i] == -1) {
                // The current defaults are captured before they are overwritten, so the pass after
                // the loop can keep them on packages that follow the default.
                oldDefault128 = Permission.getAllPermissions().getPermissionByType(128).getDefaultAction();
                oldDefault256 = Permission.getAllPermissions().getPermissionByType(256).getDefaultAction();
                Permission.setDefaultAction(128, HIPSServiceEx.sdkActionToNative(values_128[i]));
                Permission.setDefaultAction(256, HIPSServiceEx.sdkActionToNative(values_256[i]));
                changed = true;
            } else {
                // Every package with this uid comes back and each one is updated and saved; a null
                // map leaves the uid untouched.
                HashMap<PackageInfo, AppPermission> map = sdkHelper.queryPermissionDatabase(context, null, uids[i], null, new int[]{128, 256});
                if (map != null) {
                    for (Map.Entry<PackageInfo, AppPermission> entry : map.entrySet()) {
                        AppPermission policy = entry.getValue();
                        policy.setAction(128, HIPSServiceEx.sdkActionToNative(values_128[i]));
                        policy.setAction(256, HIPSServiceEx.sdkActionToNative(values_256[i]));
                        sdkHelper.setPermission(entry.getKey().packageName, policy);
                    }
                }
            }
        }

        // A raw level of 0 means the package follows the default, so storing the old default
        // explicitly keeps its effective level unchanged. Example: the old default is 3 and uid -1
        // sends 1; a package with raw 0 for 128 is saved with 3 and stays at 3, not 1.
        if (changed) {
            HashMap<PackageInfo, AppPermission> map = sdkHelper.queryPermissionDatabase(context, null, null, null, new int[]{128, 256});

            for (Map.Entry<PackageInfo, AppPermission> entry : map.entrySet()) {
                AppPermission policy = entry.getValue();
                int action128 = policy.getRawAction(128);
                int action256 = policy.getRawAction(256);
                if (action128 == 0) {
                    policy.setAction(128, oldDefault128);
                }
                if (action256 == 0) {
                    policy.setAction(256, oldDefault256);
                }
                sdkHelper.setPermission(entry.getKey().packageName, policy);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The query reply has one entry per distinct uid plus a trailing -1 entry for the
        // defaults.
        if (PrivacyIntents.ACTION_QUERY.equals(action)) {
            Bundle bundle = new Bundle();
            HashMap<PackageInfo, AppPermission> map = HIPSService.getSDKHelper().queryPermissionDatabase(context, null, null, null, new int[]{128, 256});

            SparseArray<AppPermission> policies = new SparseArray<AppPermission>();
            for (Map.Entry<PackageInfo, AppPermission> entry : map.entrySet()) {
                PackageInfo pkgInfo = entry.getKey();
                AppPermission policy = entry.getValue();
                // Packages sharing a uid appear once, and the first one met in the map's iteration
                // order supplies the levels.
                if (policies.indexOfKey(pkgInfo.applicationInfo.uid) < 0) {
                    policies.put(pkgInfo.applicationInfo.uid, policy);
                }
            }

            // The arrays hold one slot more than the number of uids. For 2 distinct uids they have
            // length 3, and index 2 holds -1. SparseArray.keyAt yields the keys in ascending
            // order.
            int[] uids = new int[policies.size() + 1];
            int[] values_128 = new int[policies.size() + 1];
            int[] values_256 = new int[policies.size() + 1];

            for (int i = 0; i < policies.size(); i++) {
                uids[i] = policies.keyAt(i);
                // Levels leave in SDK form through nativeToSDKAction, the reverse of the
                // sdkActionToNative conversion used when applying.
                values_128[i] = HIPSServiceEx.nativeToSDKAction(policies.valueAt(i).getAction(128));
                values_256[i] = HIPSServiceEx.nativeToSDKAction(policies.valueAt(i).getAction(256));
            }

            // the last slot carries the global default values
            uids[uids.length - 1] = -1;
            values_128[values_128.length - 1] = HIPSServiceEx.nativeToSDKAction(Permission.getAllPermissions().getPermissionByType(128).getDefaultAction());
            values_256[values_256.length - 1] = HIPSServiceEx.nativeToSDKAction(Permission.getAllPermissions().getPermissionByType(256).getDefaultAction());

            bundle.putIntArray(PrivacyIntents.EXTRA_UIDS, uids);
            bundle.putIntArray(PrivacyIntents.EXTRA_VALUES_128, values_128);
            bundle.putIntArray(PrivacyIntents.EXTRA_VALUES_256, values_256);
            // This replaces the whole result extras Bundle, so anything a receiver ahead in the
            // chain put there is dropped.
            setResultExtras(bundle);
        } else if (PrivacyIntents.ACTION_APPLY.equals(action)) {
            // Apply takes its input only from the result extras, so the sender must place the
            // three arrays there and not in the intent's extras.
            applyResultExtras(context);
        }
    }
}
