/*
 * Adds package-monitor callback registration to Robolectric's package manager shadow. Each
 * registered IRemoteCallback gets its own broadcast receiver for the package actions on the
 * package: scheme. That receiver wraps each received intent in a Bundle and sends it to the
 * callback. A static map from callback to receiver links registration to unregistration, so
 * unregistering works only with the same callback object that was registered.
 */
package com.zenralix.security;

import android.app.ApplicationPackageManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's package manager: Robolectric's, plus the package-monitor callback of SDK 35 that it lacks
 * (PackageMonitor.register calls it). As the OS does, it hands each package broadcast to the callback.
 * Set for every test in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
    /**
     * This map is static, so one map serves every shadow instance in the process, and
     * unregistration can reach a receiver only through it.
     */
    private static final Map<IRemoteCallback, BroadcastReceiver> CALLBACKS = new HashMap<IRemoteCallback, BroadcastReceiver>();

    @Implementation
    protected void registerPackageMonitorCallback(final IRemoteCallback callback, int userId) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle result = new Bundle();
                // The whole intent is stored under the result key, and nothing else is put in the
                // Bundle.
                result.putParcelable(PackageManager.EXTRA_PACKAGE_MONITOR_CALLBACK_RESULT, intent);
                try {
                    callback.sendResult(result);
                } catch (RemoteException e) {
                    // onReceive cannot throw a checked exception, so a RemoteException from the
                    // callback is rethrown unchecked and leaves broadcast delivery.
                    throw new IllegalStateException(e);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED,
                Intent.ACTION_PACKAGE_CHANGED, Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_DATA_CLEARED }) {
            filter.addAction(action);
        }
        // Once a data scheme is set, the filter matches only intents whose data has that scheme,
        // so a package action sent without a package: URI never reaches the callback.
        filter.addDataScheme("package");
        // The pair is stored before registering, so the receiver can be found and removed by
        // unregisterPackageMonitorCallback.
        CALLBACKS.put(callback, receiver);
        // The receiver is registered on the application context, so it stays live after the
        // caller's component is gone, until unregister is called with the same callback.
        RuntimeEnvironment.getApplication().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Implementation
    protected void unregisterPackageMonitorCallback(IRemoteCallback callback) {
        // remove returns null for a callback that was never registered or is already removed,
        // which makes a repeated unregister a no-op.
        BroadcastReceiver receiver = CALLBACKS.remove(callback);
        if (receiver != null) {
            RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
        }
    }
}
