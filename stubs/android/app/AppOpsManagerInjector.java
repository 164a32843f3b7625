/*
 * Stand-in for the phone maker's android.app.AppOpsManagerInjector (host framework, not on these
 * machines): its app-ops additions. It keeps the OpsCallback that the permission manager registers
 * (the maker's AppOpsManager.registerCallback, which android-all lacks), so a run can play the OS
 * calling it back. No system app of this host is under the auto-start restriction.
 */
package android.app;

public class AppOpsManagerInjector {
    private static OpsCallback sCallback;

    public static boolean isAutoStartRestriction(String packageName) {
        return false;
    }

    public static void registerCallback(AppOpsManager appOps, OpsCallback callback) {
        sCallback = callback;
    }

    public static OpsCallback getCallback() {
        return sCallback;
    }
}
