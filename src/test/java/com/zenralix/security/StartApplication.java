package com.zenralix.security;

/**
 * The program's application as the start runner creates it: the apps named in the system property
 * start.apps ("pkg=perm+perm;pkg2=perm", a "boot" permission adds a boot receiver) are installed first,
 * as they would be on a phone before the program starts.
 */
public class StartApplication extends LBEApplication {
    @Override
    public void onCreate() {
        Host.setUp();
        String apps = System.getProperty("start.apps", "");
        int uid = 10100;
        for (String app : apps.split(";")) {
            if (app.trim().isEmpty()) {
                continue;
            }
            String[] parts = app.trim().split("=", 2);
            String[] perms = parts.length > 1 ? parts[1].split("\\+") : new String[0];
            boolean boot = java.util.Arrays.asList(perms).contains("boot");
            Host.installApp(this, parts[0], uid++, perms, boot ? parts[0] + ".BootReceiver" : null);
        }
        super.onCreate();
    }
}
