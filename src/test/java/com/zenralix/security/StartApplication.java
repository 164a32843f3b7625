package com.zenralix.security;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's application as the start runner creates it: the apps named in the system property
 * start.apps ("pkg=perm+perm;pkg2=perm", a "boot" permission adds a boot receiver) are installed first,
 * as they would be on a phone before the program starts. Every test's application is this one
 * (robolectric.properties).
 */
public class StartApplication extends LBEApplication {
    @Override
    public void onCreate() {
        Host.setUp();
        // a new process: Robolectric keeps the program's statics from an earlier test's application
        org.robolectric.util.ReflectionHelpers.setStaticField(com.miui.authmanager.wakepath.WakePathManager.class, "sInstance", null);
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                com.zenralix.security.service.provider.WakePathDatabaseUtil.class, "sUserDatabaseMap")).clear();
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                com.zenralix.security.service.provider.WakePathDatabaseHelper.class, "sUserDatabaseHelperMap")).clear();
        // the OS's "security" service, which Robolectric has not: the maker's SecurityManager stand-in
        org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowContextImpl>extract(getBaseContext())
                .setSystemService("security", new miui.security.SecurityManager());
        // the host's month-report provider
        org.robolectric.Robolectric.setupContentProvider(com.miui.monthreport.MonthReportProvider.class, "com.miui.monthreport");
        // the OS side of the HIPS engine (its loader services and core), in Robolectric's ServiceManager
        servers.HipsHost.boot(org.robolectric.shadows.ShadowServiceManager::addBinderService);
        // the program's own package is signed, as every installed package is
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new android.content.pm.Signature[] { Host.signature(getPackageName()) };
        installApps(this, System.getProperty("start.apps", ""), false);
        if (Boolean.getBoolean("start.servers")) {
            startServers();
        }
        super.onCreate();
    }

    private static int sUid;

    /** Installs the apps of a start.apps list, telling each as the OS does when the program already runs. */
    static void installApps(android.content.Context context, String apps, boolean running) {
        if (!running) {
            sUid = 10100;
        }
        for (String app : apps.split(";")) {
            if (app.trim().isEmpty()) {
                continue;
            }
            String[] parts = app.trim().split("=", 2);
            String[] perms = parts.length > 1 ? parts[1].split("\\+") : new String[0];
            String boot = java.util.Arrays.asList(perms).contains("boot") ? parts[0] + ".BootReceiver" : null;
            if (running) {
                Host.addApp(context, parts[0], sUid++, perms, boot);
            } else {
                Host.installApp(context, parts[0], sUid++, perms, boot);
            }
        }
    }

    static servers.UploadServer upload;
    static servers.CrashReportServer crash;
    static servers.PermSuggestionServer suggestions;
    static servers.WakePathServer wakePath;

    /** Brings up the replacement servers on this machine and points the program's settings at them. */
    private void startServers() {
        try {
            upload = new servers.UploadServer();
            crash = new servers.CrashReportServer();
            suggestions = new servers.PermSuggestionServer(System.getProperty("start.suggestions", ""));
            wakePath = new servers.WakePathServer();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        getSharedPreferences("configuration", MODE_PRIVATE).edit()
                .putString("upload_url", upload.url())
                .putString("crash_report_url", crash.url())
                .putString("recommend_perm_url", suggestions.url())
                .putString("wakepath_server_url", wakePath.url())
                .commit();
    }
}
