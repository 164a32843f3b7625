/*
 * Holds the one application instance from attachBaseContext on, works out at creation the
 * installed version name and whether this run is the first or follows an update, then starts the
 * crash handling, device, analytics, wake-path and gathering parts. The engine service starts only
 * when isServiceProcess says this is the main process; the other parts start in every process that
 * creates the application.
 */
package com.zenralix.security;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.zenralix.security.service.infogather.HabitGatherService;
import com.zenralix.security.service.infogather.InfoGatherService;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.utility.AnalyticsUtil;
import com.zenralix.security.utility.CrashReporter;
import com.zenralix.security.utility.DeviceUtil;
import com.zenralix.security.xspace.XspaceManager;
import com.miui.authmanager.wakepath.WakePathManager;

/**
 * The program's application: keeps the one instance, the version facts the other parts read,
 * and starts at creation the parts that nothing else starts.
 */
public class LBEApplication extends Application {
    private static LBEApplication sInstance;

    public static String VERSION_NAME = "";
    public static String CHANNEL = AnalyticsUtil.APP_CHANNEL;
    public static boolean FIRST_RUN = false;
    public static boolean AFTER_UPDATE = false;

    public static LBEApplication getApplication() {
        return sInstance;
    }

    /** The engine, the stores and the gatherers live in the app's main process. */
    public static boolean isServiceProcess() {
        // Before attachBaseContext has run there is no context to ask, so this answers false.
        if (sInstance == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) sInstance.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                // The process is the main one only when its name equals the package name; a named
                // sub-process answers false.
                if (info.pid == Process.myPid()) {
                    return sInstance.getPackageName().equals(info.processName);
                }
            }
        }
        // When the process list gives no entry for this pid, the call assumes the main process.
        return true;
    }

    /** Network use is allowed unless the user has turned it off. */
    public static boolean isAllowConnectNetwork() {
        return Configuration.getBoolean("allow_connect_network");
    }

    /** The instance is there from the start: the process's providers are created before onCreate. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            VERSION_NAME = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            VERSION_NAME = "";
        }
        // last_version must be read before it is overwritten below: null marks a first run, and a
        // stored 1.0 against a current 1.1 sets AFTER_UPDATE.
        String lastVersion = Configuration.getString("last_version");
        FIRST_RUN = lastVersion == null;
        AFTER_UPDATE = !FIRST_RUN && !lastVersion.equals(VERSION_NAME);
        if (FIRST_RUN) {
            // Stored only on the first run, so it keeps the time of the first start.
            Configuration.setLong("firstruntime", System.currentTimeMillis());
        }
        Configuration.setString("last_version", VERSION_NAME);

        XspaceManager.getInstance().init(this);
        // The new handler is given the previous default handler, and is installed before pending
        // reports are uploaded.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter.UnhandledExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
        CrashReporter.uploadCrashReport(this);
        DeviceUtil.init(this);
        AnalyticsUtil.init(this);
        HabitGatherService.getInstance();
        WakePathManager.getInstance(this).init();
        if (isServiceProcess()) {
            HIPSService.init(this);
        }
        InfoGatherService.getInstance();
    }
}
