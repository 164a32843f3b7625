/*
 * Stand-in for the phone maker's android.app.AppOpsManagerCompat (host framework, not on these
 * machines): notes an op through the platform's AppOpsManager.
 */
package android.app;

public class AppOpsManagerCompat {
    public static int noteOpNoThrow(AppOpsManager appOps, int op, int uid, String packageName) {
        return appOps.noteOpNoThrow(op, uid, packageName);
    }
}
