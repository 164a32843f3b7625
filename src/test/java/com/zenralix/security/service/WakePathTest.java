/*
 * Tests the wake-path side: rules and white lists stored per user in the provider's tables, and
 * what the program pushes into the SecurityManager service. That covers rules keyed by user and
 * wake type, white lists, confirm-dialog lists, and the callback the program registers there for
 * allowed and rejected calls. Server sync tests build a real APK with aapt, point the configured
 * server URL at a local WakePathServer on a simulated Wi-Fi network, and start the sync by
 * broadcast. That work runs on worker threads, so results are polled with settleUntil. Checks read
 * the service's public fields, so they see exactly what was last pushed.
 */
package com.zenralix.security.service;

import static com.miui.authmanager.wakepath.WakePathManager.WAKEPATH_CONFIRM_DIALOG_WHITELIST_TYPE_CALLEE;
import static com.miui.authmanager.wakepath.WakePathManager.WAKEPATH_CONFIRM_DIALOG_WHITELIST_TYPE_CALLER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;

import com.zenralix.security.Configuration;
import com.zenralix.security.Host;
import com.zenralix.security.service.provider.WakePathDatabaseUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import miui.security.SecurityManager;
import miui.security.WakePathRuleInfo;
import servers.WakePathServer;

/** Wake paths: the store, the provider's wake-path URIs, the server sync and what is pushed to the OS. */
@RunWith(RobolectricTestRunner.class)
public class WakePathTest {
    /** The permission manager's provider; its wake-path tables are paths below it. */
    private static final String PROVIDER_URI = "content://com.zenralix.security.miui.permmgr/";
    private Application app;
    private ContentResolver resolver;
    private SecurityManager os;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // The service is looked up by the name security and read through its public fields.
        os = (SecurityManager) app.getSystemService("security");
        // Lets the program's startup pushes finish before a test reads the service.
        Host.settle(300);
    }

    /** Runs the main looper while the program's worker threads finish, until done (at most 10 s). */
    private static void settleUntil(BooleanSupplier done) {
        // Up to 100 rounds of 100 ms. It returns without failing, so the assertion that follows
        // reports any timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Host.settle(100);
        }
    }

    /**
     * Renders each pushed rule as caller>callee:action, for example
     * *>*:com.example.push.action.WAKEUP. A missing user or type gives an empty list, and a null
     * action prints as null.
     */
    private List<String> rules(int userId, int wakeType) {
        List<String> out = new ArrayList<String>();
        if (os.wakePathRules.containsKey(userId) && os.wakePathRules.get(userId).containsKey(wakeType)) {
            for (WakePathRuleInfo r : os.wakePathRules.get(userId).get(wakeType)) {
                out.add(r.mCallerExpress + ">" + r.mCalleeExpress + ":" + r.mActionExpress);
            }
        }
        return out;
    }

    /** The first column of each row. */
    private List<String> column(Cursor c) {
        List<String> out = new ArrayList<String>();
        // Reads every row's first column in cursor order and then closes the cursor.
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    private List<String> rejectedCallers() {
        return column(resolver.query(Uri.parse(PROVIDER_URI + "WakePathRejectedDetailInfo"),
                new String[] { "callerPkgName" }, null, null, null));
    }

    /** A real APK (made by aapt) of an app with one exported receiver of the given action. */
    private void installApk(String pkg, int uid, String action) throws Exception {
        // Writes a manifest whose only component is one exported receiver for the given action;
        // hasCode is false, so the APK needs no code.
        File dir = Files.createTempDirectory("wakeapk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\"><application android:hasCode=\"false\"><receiver android:name=\".PushReceiver\""
                + " android:exported=\"true\"><intent-filter><action android:name=\"" + action
                + "\"/></intent-filter></receiver></application></manifest>").getBytes());
        File apk = new File(dir, "base.apk");
        // Needs aapt on the PATH and the framework resources at this path; a nonzero exit fails
        // the test here.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
        // Points the installed package at the built APK and gives it a signature. It is then
        // installed again so the package manager returns the updated info.
        PackageInfo info = Host.installApp(app, pkg, uid, new String[0], null);
        info.applicationInfo.sourceDir = apk.getPath();
        info.signatures = new Signature[] { new Signature("30820001") };
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private WakePathServer serverOnWifi() throws Exception {
        // as on a phone, the program itself is signed
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("30820002") };
        WakePathServer server = new WakePathServer();
        // The sync reads the server address from this setting, and the active network is marked
        // connected Wi-Fi.
        Configuration.setString("wakepath_server_url", server.url());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return server;
    }

    @Test
    public void startPushesThePresetRulesTheUserRejectsAndTheWhiteList() {
        assertTrue(os.wakePathCallback != null);
        // With no setup, startup has registered the callback and pushed the preset rule under
        // types 2 and 4, but none under type 1.
        assertEquals(Arrays.asList("*>*:com.example.push.action.WAKEUP"), rules(0, 2));
        assertEquals(Arrays.asList("*>*:com.example.push.action.WAKEUP"), rules(0, 4));
        assertEquals(new ArrayList<String>(), rules(0, 1));
        assertTrue(os.wakePathWhiteLists.get(0).contains("com.miui.home"));
    }

    @Test
    public void whiteListUrisAndCall8ChangeWhatIsPushed() {
        Bundle extras = new Bundle();
        extras.putStringArrayList("AutoStartApps", new ArrayList<String>(Arrays.asList("com.example.a", "com.example.b")));
        // Method "8" with "0" and an AutoStartApps list adds those packages to user 0's pushed
        // white list.
        resolver.call(Uri.parse(PROVIDER_URI), "8", "0", extras);
        assertTrue(os.wakePathWhiteLists.get(0).containsAll(Arrays.asList("com.example.a", "com.example.b")));

        ContentValues c = new ContentValues();
        c.put("pkgName", "com.example.c");
        c.put("userSettings", 1);
        resolver.insert(Uri.parse(PROVIDER_URI + "WakePathWhiteList"), c);
        ContentValues deny = new ContentValues();
        deny.put("pkgName", "com.example.a");
        deny.put("isAllowStartByWakePath", false);
        // Setting isAllowStartByWakePath to false takes a off the list; the update reports one
        // row.
        assertEquals(1, resolver.update(Uri.parse(PROVIDER_URI + "update/wakepath/whitelist"), deny, null, null));

        List<String> pushed = os.wakePathWhiteLists.get(0);
        assertTrue(pushed.containsAll(Arrays.asList("com.example.b", "com.example.c")));
        assertFalse(pushed.contains("com.example.a"));
        List<String> stored = column(resolver.query(Uri.parse(PROVIDER_URI + "query/wakepath/whitelist"),
                new String[] { "pkgName" }, null, null, null));
        // The store then holds exactly b and c, in that order.
        assertEquals(Arrays.asList("com.example.b", "com.example.c"), stored);
    }

    @Test
    public void startActivityRulePushesType17() {
        ContentValues v = new ContentValues();
        v.put("callerPkgName", "com.example.a");
        v.put("calleePkgName", "com.example.b");
        v.put("userSettings", 1);
        resolver.insert(Uri.parse(PROVIDER_URI + "StartActivityRuleList"), v);
        // A start-activity rule is pushed under type 17 with no action, which prints as null.
        assertEquals(Arrays.asList("com.example.a>com.example.b:null"), rules(0, 17));
    }

    @Test
    public void rejectedCallsReportedByTheOsAreCountedAndQueryable() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Rejects with the same caller and callee share one row whatever the last argument:
            // four with 0 plus one with 999 make 5. The allowed call to c adds no row.
            os.wakePathCallback.onRejectCall("com.example.a", "com.example.b", 4, 0);
        }
        os.wakePathCallback.onAllowCall("com.example.a", "com.example.c", 4, 0);
        os.wakePathCallback.onRejectCall("com.example.a", "com.example.b", 4, 999);
        Cursor c = resolver.query(Uri.parse(PROVIDER_URI + "WakePathRejectedDetailInfo"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("com.example.b", c.getString(c.getColumnIndexOrThrow("calleePkgName")));
        assertEquals(5, c.getInt(c.getColumnIndexOrThrow("rejectCount")));
        c.close();
    }

    @Test
    public void syncStoresAndPushesTheRulesTheServerAnswered() throws Exception {
        installApk("com.example.chat", 10200, "com.example.chat.action.PUSH");
        WakePathServer server = serverOnWifi();
        shadowOf(app).grantPermissions("com.miui.securitycenter.permission.MIPUSH_RECEIVE");
        // This broadcast starts the server sync; the wait ends once the preset rule has been
        // replaced.
        app.sendBroadcast(new Intent("AUTO_START_MNG_INFO_CLICKED"));
        settleUntil(() -> !rules(0, 4).contains("*>*:com.example.push.action.WAKEUP"));
        server.stop();
        // The stored rule names the installed receiver's package and action.
        assertTrue(rules(0, 4).contains("*>com.example.chat:com.example.chat.action.PUSH"));
        assertFalse(rules(0, 4).contains("*>*:com.example.push.action.WAKEUP"));
    }

    @Test
    public void confirmDialogWhiteListsComeFromTheCloudDataEachDay() {
        // Cloud data sits in this global setting as JSON. After one day of looper time the daily
        // task appends its entries to the built-in lists, callee list first and caller list
        // second.
        Settings.Global.putString(resolver, "WakePathConfirmDialog_WhiteList",
                "{\"version\":1,\"WhiteList\":[\"com.example.a\"],\"CallerWhiteList\":[\"com.example.b\"]}");
        ShadowLooper.idleMainLooper(1, TimeUnit.DAYS);
        Host.settle(500);
        assertEquals(Arrays.asList("com.mfashiongallery.express", "com.mi.dlabs.vr.thor", "com.example.a"),
                os.confirmDialogWhiteLists.get(WAKEPATH_CONFIRM_DIALOG_WHITELIST_TYPE_CALLEE));
        assertEquals(Arrays.asList("com.yidian.xiaomi", "com.example.b"),
                os.confirmDialogWhiteLists.get(WAKEPATH_CONFIRM_DIALOG_WHITELIST_TYPE_CALLER));
    }

    @Test
    public void confirmDialogWhiteListsWithoutCloudDataAreTheBuiltInOnes() {
        // With no cloud data, only the built-in entries are pushed.
        assertEquals(Arrays.asList("com.mfashiongallery.express", "com.mi.dlabs.vr.thor"),
                os.confirmDialogWhiteLists.get(WAKEPATH_CONFIRM_DIALOG_WHITELIST_TYPE_CALLEE));
        assertEquals(Arrays.asList("com.yidian.xiaomi"),
                os.confirmDialogWhiteLists.get(WAKEPATH_CONFIRM_DIALOG_WHITELIST_TYPE_CALLER));
    }

    @Test
    public void dailyTaskDropsRejectedCallsOlderThanTwoDays() throws Exception {
        // Inserts straight into user 0's database a row whose date lies far in the past.
        WakePathDatabaseUtil.getWritableDatabase(app, 0).execSQL("INSERT INTO WakePathRejectedDetailInfo"
                + " VALUES(NULL,'com.example.old','com.example.b',4,'2000-01-01',3)");
        for (int i = 0; i < 5; i++) {
            os.wakePathCallback.onRejectCall("com.example.a", "com.example.b", 4, 0);
        }
        // The daily task runs after a day of looper time and deletes that old row, leaving only
        // the fresh caller.
        ShadowLooper.idleMainLooper(1, TimeUnit.DAYS);
        settleUntil(() -> rejectedCallers().size() == 1);
        assertEquals(Arrays.asList("com.example.a"), rejectedCallers());
    }

    @Test
    public void removedPackageLeavesTheWhiteListAndStartActivityRules() {
        ContentValues v = new ContentValues();
        v.put("callerPkgName", "com.example.gone");
        v.put("calleePkgName", "com.example.b");
        resolver.insert(Uri.parse(PROVIDER_URI + "StartActivityRuleList"), v);
        ContentValues allow = new ContentValues();
        allow.put("pkgName", "com.example.gone");
        allow.put("isAllowStartByWakePath", true);
        resolver.update(Uri.parse(PROVIDER_URI + "update/wakepath/whitelist"), allow, null, null);
        assertTrue(os.wakePathWhiteLists.get(0).contains("com.example.gone"));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone"))
                .putExtra(Intent.EXTRA_UID, 10300).putExtra(Intent.EXTRA_USER_HANDLE, 0));
        settleUntil(() -> !os.wakePathWhiteLists.get(0).contains("com.example.gone"));
        assertFalse(os.wakePathWhiteLists.get(0).contains("com.example.gone"));
        assertEquals(new ArrayList<String>(), rules(0, 17));
    }

    @Test
    public void addedUserIsSyncedAndRemovedUserLosesItsStore() throws Exception {
        installApk("com.example.chat", 10200, "com.example.chat.action.PUSH");
        // Adds user 10 and records it as the second user before the broadcast, so the sync runs
        // for that user.
        shadowOf(app.getSystemService(UserManager.class)).addUser(10, "second", 0);
        Settings.Secure.putInt(resolver, "second_user_id", 10);
        WakePathServer server = serverOnWifi();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_ADDED).putExtra(Intent.EXTRA_USER_HANDLE, 10));
        settleUntil(() -> !rules(10, 4).isEmpty());
        server.stop();
        assertTrue(rules(10, 4).contains("*>com.example.chat:com.example.chat.action.PUSH"));
        // User 10's store is its own database file, u10_wake_path.db.
        assertTrue(app.getDatabasePath("u10_wake_path.db").exists());

        // Removing the user drops its pushed rules and deletes that file.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_REMOVED).putExtra(Intent.EXTRA_USER_HANDLE, 10));
        Host.settle(300);
        assertNull(os.wakePathRules.get(10));
        assertFalse(app.getDatabasePath("u10_wake_path.db").exists());
    }
}
