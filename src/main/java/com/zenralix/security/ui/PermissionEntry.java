/*
 * Dashboard page with two entry rows. The root row opens either the root permission list or an
 * "unavailable" page, depending on RootChecker, and both get extra_permission 512. The other row
 * opens the HIPS list. On each resume it registers a receiver for package events, starts
 * listening to Configuration and runs refreshTask on a new thread; onPause undoes the first two.
 * countApps is a static helper that counts the package entries returned by an SDKHelper
 * query.
 */
package com.zenralix.security.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenralix.security.Configuration;
import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.manager.LocalBroadcastManager;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.utility.RootChecker;

import java.util.Map;

public class PermissionEntry extends Activity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    private LocalBroadcastManager broadcastManager;

    private LinearLayout rootGroup;
    private LinearLayout otherGroup;
    TextView rootDesc;
    TextView hipsDesc;

    Runnable refreshTask = new RefreshTask(this);
    private BroadcastReceiver receiver = new EntryReceiver(this);

    /**
     * 统计被监控的应用数；不包含系统应用时只统计未信任的非系统应用
     */
    static int countApps(PermissionEntry entry, SDKHelper sdkHelper, int[] ids, boolean includeSystem)
    {
        // The fourth argument is null when system apps are included and Boolean false otherwise;
        // ids is passed straight through.
        Map result = sdkHelper.queryPermissionDatabase(entry, null, null, includeSystem ? null : Boolean.valueOf(false), ids);

        int count = 0;

        for (Object o : result.entrySet()) {
            Map.Entry mapEntry = (Map.Entry) o;
            PackageInfo packageInfo = (PackageInfo) mapEntry.getKey();
            // Without includeSystem, keys whose applicationInfo has FLAG_SYSTEM are skipped. For
            // example, 5 entries with 2 system apps count as 3, or as 5 when includeSystem is
            // true.
            if (!includeSystem && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            ++count;
        }

        return count;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Only changes to these two settings trigger a refresh, and each one starts its own
        // thread.
        if ("enable_su_service".equals(key)
                || "enable_hips_service".equals(key)) {
            new Thread(refreshTask).start();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == rootGroup) {
            if (RootChecker.isRooted()) {
                // Both targets receive the same permission id, 512, which PermissionList looks up
                // with getPermissionByType.
                startActivity(new Intent(PermissionEntry.this, PermissionListRoot.class).putExtra(
                        "extra_permission", 512));
            } else {
                // towards noroot page
                startActivity(new Intent(PermissionEntry.this, PermissionListUnavailable.class).putExtra(
                        "extra_permission", 512));
            }
        } else if (v == otherGroup) {
            startActivity(new Intent(PermissionEntry.this, PermissionListHIPS.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_perm_entry);

        rootGroup = (LinearLayout) findViewById(R.id.dashboard_group_root);
        otherGroup = (LinearLayout) findViewById(R.id.dashboard_group_other);
        rootDesc = (TextView) findViewById(R.id.dashboard_root_desc);
        hipsDesc = (TextView) findViewById(R.id.dashboard_hips_desc);

        rootGroup.setOnClickListener(this);
        otherGroup.setOnClickListener(this);

        broadcastManager = LocalBroadcastManager.getInstance();
    }

    @Override
    public void onPause()
    {
        // Undoes the listener and receiver registrations from onResume, so settings and package
        // events only reach this page while it is visible.
        Configuration.removeListener(this);
        broadcastManager.unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_add");
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_remove");
        broadcastManager.registerReceiver(receiver, "com.zenralix.security.intent.package_trust");
        Configuration.addListener(this);
        // The refresh runs off the main thread on every resume.
        new Thread(refreshTask).start();
    }

    /**
     * Counts, off the main thread, the apps holding root and the monitored untrusted non-system
     * apps, and shows each count (or the row's disabled text) on the main thread.
     */
    static final class RefreshTask implements Runnable
    {
        private final PermissionEntry entry;

        RefreshTask(PermissionEntry entry)
        {
            this.entry = entry;
        }

        @Override
        public void run()
        {
            SDKHelper sdkHelper = HIPSService.getSDKHelper();
            final String root = Configuration.getBoolean("enable_su_service")
                    ? entry.getString(R.string.Dashboard_Perm_SU_Desc, countApps(entry, sdkHelper, new int[] { 512 }, true))
                    : entry.getString(R.string.Dashboard_Perm_SU_Disabled);
            final String hips = Configuration.getBoolean("enable_hips_service")
                    ? entry.getString(R.string.Dashboard_Perm_HIPS_Desc,
                            countApps(entry, sdkHelper, Permission.getAllPermissions().getPermissionTypes(), false))
                    : entry.getString(R.string.Dashboard_Perm_HIPS_Disabled);
            entry.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    entry.rootDesc.setText(root);
                    entry.hipsDesc.setText(hips);
                }
            });
        }
    }

    /** Refreshes the rows when an app is added, removed or trusted. */
    static final class EntryReceiver extends BroadcastReceiver
    {
        private final PermissionEntry entry;

        EntryReceiver(PermissionEntry entry)
        {
            this.entry = entry;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            new Thread(entry.refreshTask).start();
        }
    }
}
