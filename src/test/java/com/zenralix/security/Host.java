package com.zenralix.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** What the host (here Robolectric) does for the program: its setup, its apps, its screen. */
public final class Host {
    private Host() {
    }

    /**
     * Turns off the SDK-sandbox feature flags, without which LocalActivityManager cannot start the
     * dashboard's child pages under Robolectric's SDK 35 (its ActivityThread has no system context).
     */
    public static void setUp() {
        try {
            com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl();
            for (Field f : com.android.sdksandbox.flags.Flags.class.getFields()) {
                if (f.getName().startsWith("FLAG_")) {
                    flags.setFlag((String) f.get(null), false);
                }
            }
            Field field = com.android.sdksandbox.flags.Flags.class.getDeclaredField("FEATURE_FLAGS");
            field.setAccessible(true);
            field.set(null, flags);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops each class's singleton (a static field of its own type), as a new process would have none. */
    public static void clearSingletons(Class<?>... classes) throws IllegalAccessException {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Installs an app with the given requested permissions and, if any, a receiver of BOOT_COMPLETED. */
    public static PackageInfo installApp(Context context, String pkg, int uid, String[] permissions, String bootReceiver) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.requestedPermissions = permissions;
        info.signatures = new android.content.pm.Signature[] { signature(pkg) };
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.uid = uid;
        app.name = pkg;
        app.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        app.sourceDir = "/data/app/" + pkg + "/base.apk";
        app.publicSourceDir = app.sourceDir;
        app.enabled = true;
        info.applicationInfo = app;
        if (bootReceiver != null) {
            ActivityInfo receiver = new ActivityInfo();
            receiver.name = bootReceiver;
            receiver.packageName = pkg;
            receiver.applicationInfo = app;
            receiver.enabled = true;
            receiver.exported = true;
            info.receivers = new ActivityInfo[] { receiver };
        }
        shadowOf(context.getPackageManager()).installPackage(info);
        // the OS grants a (legacy) app its requested permissions at install; the program checks them for pid 0
        if (permissions != null) {
            shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(0, uid, permissions);
        }
        if (bootReceiver != null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("android.intent.action.BOOT_COMPLETED");
            // installPackage leaves the receiver out of the intent resolver: add it again so it takes a filter
            ActivityInfo receiver = info.receivers[0];
            shadowOf(context.getPackageManager()).removeReceiver(new android.content.ComponentName(pkg, bootReceiver));
            shadowOf(context.getPackageManager()).addOrUpdateReceiver(receiver);
            shadowOf(context.getPackageManager()).addIntentFilterForReceiver(
                    new android.content.ComponentName(pkg, bootReceiver), filter);
        }
        return info;
    }

    /** As the OS does for an app installed while the program runs: installs it and tells the package broadcast. */
    public static PackageInfo addApp(Context context, String pkg, int uid, String[] permissions, String bootReceiver) {
        PackageInfo info = installApp(context, pkg, uid, permissions, bootReceiver);
        context.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_PACKAGE_ADDED,
                android.net.Uri.fromParts("package", pkg, null)).putExtra(android.content.Intent.EXTRA_UID, uid));
        return info;
    }

    /** As the OS does for an app removed while the program runs: removes it and tells the package broadcast. */
    public static void removeApp(Context context, String pkg) throws android.content.pm.PackageManager.NameNotFoundException {
        int uid = context.getPackageManager().getApplicationInfo(pkg, 0).uid;
        shadowOf(context.getPackageManager()).removePackage(pkg);
        context.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_PACKAGE_REMOVED,
                android.net.Uri.fromParts("package", pkg, null)).putExtra(android.content.Intent.EXTRA_UID, uid));
    }

    /** An app's signing certificate, as the host knows it: one per package name. */
    public static android.content.pm.Signature signature(String pkg) {
        return new android.content.pm.Signature(Integer.toHexString(pkg.hashCode() | 0x10000000));
    }

    /** Runs the main thread's queue, and waits for worker threads to post their results, for up to ms. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the OS does when a screen binds it: creates the program's SecurityService and hands on its binder. */
    public static void serveSecurityService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent bind = new android.content.Intent(app, com.zenralix.security.service.SecurityService.class);
        android.os.IBinder registry = org.robolectric.Robolectric.buildService(
                com.zenralix.security.service.SecurityService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), registry);
    }

    /** The app's row of the permission manager's active table, once the provider (started by the query) has it. */
    public static com.zenralix.security.bean.AppPermissionConfig activeRow(String pkg) {
        for (int i = 0; i < 100; i++) {
            android.database.Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
                    android.net.Uri.withAppendedPath(com.miui.permission.PermissionContract.Active.URI, pkg), null, null, null, null);
            com.zenralix.security.bean.AppPermissionConfig cfg = com.zenralix.security.bean.AppPermissionConfigHelper.createFirstFromActiveTable(c);
            c.close();
            if (cfg != null) {
                return cfg;
            }
            settle(50);
        }
        return null;
    }

    /** The program's string resource, formatted with the arguments. */
    public static String text(int id, Object... args) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The texts a user sees in the view tree, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }
}
