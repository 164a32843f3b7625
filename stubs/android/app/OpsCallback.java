/*
 * Stand-in for the phone maker's android.app.OpsCallback (host framework, not on these machines):
 * the callback through which the OS's app-ops service tells the permission manager of each op an app
 * applies, and asks it about ops in ask mode. A run or test plays the OS through
 * AppOpsManagerInjector.getCallback().
 */
package android.app;

public abstract class OpsCallback {
    public abstract void onAppApplyOperation(int uid, String packageName, int op, int mode, boolean isStartOperation);

    public abstract int getDefaultOp(int uid, String packageName, int op);

    public abstract int askOperation(int uid, String packageName, int op);

    public abstract boolean isAppPermissionControlOpen(int op);
}
