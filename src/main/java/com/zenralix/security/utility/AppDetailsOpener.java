/*
 * Opens an app's details page in the system settings.
 */
package com.zenralix.security.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppDetailsOpener {
    /**
     * The package name becomes a package: URI, and the settings page opens on that app's details.
     */
    public static void open(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        // NEW_TASK lets a context that is not an activity start the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
