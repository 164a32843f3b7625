package com.zenralix.security.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Watches installs and removals of apps and tells its listener. An update of an installed app is
 * told as an add (its requested permissions may have changed); the removal that comes before it is
 * not told.
 */
public class PackageInstallMonitor {

    public interface AppChangedListener {
        /** allowBackup: the app comes back from a restore, so it keeps what it had (the monitor tells none so). */
        void onAppAdd(String pkgName, boolean allowBackup);

        void onAppRemove(String pkgName);
    }

    private AppChangedListener mListener;

    public PackageInstallMonitor(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPackageChanged(intent);
            }
        }, filter);
    }

    public void setListener(AppChangedListener listener) {
        mListener = listener;
    }

    private void onPackageChanged(Intent intent) {
        Uri data = intent.getData();
        AppChangedListener listener = mListener;
        if (data == null || listener == null) {
            return;
        }
        String pkgName = data.getSchemeSpecificPart();
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            listener.onAppAdd(pkgName, false);
        } else if (!replacing) {
            listener.onAppRemove(pkgName);
        }
    }
}
