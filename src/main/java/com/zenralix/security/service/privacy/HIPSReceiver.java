/*
 * Handles a broadcast that switches the HIPS service setting: for the matching action it stores
 * the enabled extra in Configuration, then sets this receiver's component to enabled without
 * killing the app.
 */
package com.zenralix.security.service.privacy;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenralix.security.Configuration;

public class HIPSReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ("com.zenralix.security.intent.hips_service".equals(intent.getAction()))
        {
            // A missing extra reads as false, so the setting is turned off.
            boolean enabled = intent.getBooleanExtra("enabled", false);
            Configuration.setBoolean("enable_hips_service", enabled);
            PackageManager pm = context.getPackageManager();
            ComponentName cl = new ComponentName(context, HIPSReceiver.class);
            // the receiver stays enabled either way, to hear the next switch
            pm.setComponentEnabledSetting(cl, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
