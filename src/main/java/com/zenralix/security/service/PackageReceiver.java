/*
 * Broadcast receiver whose onReceive does nothing, so every delivered intent is ignored.
 */
package com.zenralix.security.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageReceiver extends BroadcastReceiver
{
    public PackageReceiver() {}

    public void onReceive(Context context, Intent intent) {

    }
}
