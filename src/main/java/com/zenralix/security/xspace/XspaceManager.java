/*
 * Process-wide singleton that answers whether a package is installed for user 999, as seen from
 * the owner user. init must run before isXspacePackage, which reads the context and UserManager
 * that init stores.
 */
package com.zenralix.security.xspace;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserManager;

public class XspaceManager {
    private static XspaceManager sInstance = new XspaceManager();
    private Context mContext;
    private UserManager mUserManager;
    public static final boolean DEBUG = false;
    public static final String TAG = "XspaceManager";

    private XspaceManager() {

    }

    public void init(Context context) {
        mContext = context;
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    public static XspaceManager getInstance() {
        return sInstance;
    }

    public boolean isXspacePackage(String packageName) {
        // Returns false without querying unless the context belongs to the owner, the SDK is at
        // least Lollipop and user 999 is running.
        if (!UserHandleCompat.isOwner(mContext) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !mUserManager.isUserRunning(UserHandleCompat.XSPACE)) {
            return false;
        }

        IPackageManager pkgManager = ActivityThread.getPackageManager();
        try {
            return pkgManager.getPackageInfo(packageName, 0, UserHandleCompat.USER_XSPACE) != null;
        } catch (RemoteException e) {
            // A failed binder call counts as not installed.
            e.printStackTrace();
        }

        return false;
    }
}
