package com.zenralix.security.ui;

import android.app.Activity;
import android.content.Intent;

import com.zenralix.security.service.SecurityService;

/**
 * Keeps SecurityService started while any service screen is started, so that it outlives the
 * bindings of the screens that come and go, and stops it once the last one stops.
 */
final class ServiceConnectionHelper {
    private static int started;

    static void onActivityStart(final Activity activity) {
        if (started++ == 0)
            activity.getApplicationContext().startService(new Intent(activity, SecurityService.class));
    }

    static void onActivityStop(final Activity activity) {
        if (--started == 0)
            activity.getApplicationContext().stopService(new Intent(activity, SecurityService.class));
    }
}
