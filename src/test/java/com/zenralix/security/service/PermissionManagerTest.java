/*
 * Runs the permission manager end to end on Robolectric. Each test clears the program's singletons
 * and installs three apps with fixed uids and requested permissions, then start() waits until the
 * provider's background sync has written every app's row and pushed its op modes. Tests drive the
 * code through the provider's URIs and call methods, the client PermissionManager, the OpsCallback
 * registered with AppOpsManagerInjector, broadcasts and RequestPermissionActivity. They then read
 * rows through Host.activeRow and raw op modes through unsafeCheckOpRawNoThrow. That work runs off
 * the test thread, so every read comes after settling the main looper.
 */
package com.zenralix.security.service;

import static com.zenralix.security.service.provider.Permissions.PERM_ID_LOCATION;
import static com.zenralix.security.service.provider.Permissions.PERM_ID_READCONTACT;
import static com.zenralix.security.service.provider.Permissions.PERM_ID_SENDSMS;
import static com.zenralix.security.service.provider.Permissions.PERM_ID_SYSTEMALERT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.AppOpsManagerInjector;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.OpsCallback;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.miui.authmanager.wakepath.WakePathManager;
import com.miui.permission.PermissionContract;
import com.miui.permission.PermissionGroupInfo;
import com.miui.permission.PermissionInfo;
import com.miui.permission.PermissionManager;
import com.zenralix.security.Host;
import com.zenralix.security.bean.AppPermissionConfig;
import com.zenralix.security.bean.PermDescription;
import com.zenralix.security.service.provider.DatabaseHelper;
import com.zenralix.security.service.provider.Update;
import com.zenralix.security.service.provider.notice.PermissionRejectNoticeManager;
import com.zenralix.security.ui.RequestPermissionActivity;
import com.zenralix.security.ui.SecurityPromptHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The permission manager: its provider, client API, app-ops callback, receivers and ask screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String SMS = "com.example.sms";
    private static final String MAP = "com.example.map";
    private static final String FLOAT = "com.example.float";
    /**
     * The uids are the ones passed to installApp, and every raw op check names the same uid and
     * package pair, so the two must stay in step.
     */
    private static final int SMS_UID = 10101;
    private static final int MAP_UID = 10102;
    private static final int FLOAT_UID = 10103;
    /**
     * The raw mode value this test treats as the ask state. It is compared directly against
     * unsafeCheckOpRawNoThrow, which returns modes beyond the public MODE_ constants.
     */
    private static final int MODE_ASK = 5;

    private Context context;
    private ContentResolver resolver;
    private AppOpsManager ops;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // the program's singletons outlive Robolectric's application from one test to the next
        Host.clearSingletons(DatabaseHelper.class, PermissionManagerService.class, PermissionManager.class,
                SecurityPromptHandler.class, PermissionRejectNoticeManager.class, WakePathManager.class);
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Each app requests something different, so sync gives each a different default: ask for
        // SMS, location accepted for MAP, overlay ignored for FLOAT.
        Host.installApp(context, SMS, SMS_UID, new String[] { "android.permission.SEND_SMS" }, null);
        Host.installApp(context, MAP, MAP_UID,
                new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_CONTACTS" }, null);
        Host.installApp(context, FLOAT, FLOAT_UID, new String[] { "android.permission.SYSTEM_ALERT_WINDOW" }, null);
        // the notice shows the program's own icon, which this host knows only when told
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(),
                context.getDrawable(com.zenralix.security.miui.R.drawable.app_icon_securitycenter));
    }

    /** Starts the provider and waits until it has synced the apps and applied their configuration. */
    private void start() {
        // Reading a row is what brings the provider up; the returned row is not needed here.
        Host.activeRow(SMS);
        // Polls up to 100 times, 50 ms apart, about 5 s in all. It returns as soon as all three
        // apps show their synced modes. If time runs out it returns silently, and a later
        // assertion fails instead.
        for (int i = 0; i < 100; i++) {
            if (ops.unsafeCheckOpRawNoThrow(20, SMS_UID, SMS) == MODE_ASK
                    && ops.unsafeCheckOpRawNoThrow(24, FLOAT_UID, FLOAT) == AppOpsManager.MODE_IGNORED
                    && ops.unsafeCheckOpRawNoThrow(50, MAP_UID, MAP) == AppOpsManager.MODE_IGNORED) {
                return;
            }
            Host.settle(50);
        }
    }


    private int mode(int op, int uid, String pkg) {
        // Mode writes are queued on worker threads. Without this 300 ms settle the check could
        // still see the previous mode.
        Host.settle(300);
        return ops.unsafeCheckOpRawNoThrow(op, uid, pkg);
    }

    private Bundle call(String method, String arg) {
        // The method name is passed as a string; the result is null when the method sends no
        // bundle back, as method "5" shows below.
        return resolver.call(PermissionContract.CONTENT_URI, method, arg, null);
    }

    /**
     * Counts Active rows matching a raw SQL selection and closes the cursor before returning.
     */
    private int count(String selection) {
        Cursor c = resolver.query(PermissionContract.Active.URI, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void providerSyncsInstalledAppsWithDefaultsAndAppliesThem() {
        // rows of twelve apps that are gone since the last run
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Writes twelve present rows straight into the table for packages that are not installed,
        // so the sync has to both flag them absent and prune them.
        for (int i = 0; i < 12; i++) {
            ContentValues cv = new ContentValues();
            cv.put("pkgName", "gone.app" + i);
            cv.put("present", 1);
            db.insert("active", null, cv);
        }
        start();
        AppPermissionConfig sms = Host.activeRow(SMS);
        assertTrue(sms.isPresent());
        assertEquals(PERM_ID_SENDSMS, sms.getRequestedPermissions() & PERM_ID_SENDSMS);
        // 2 is the effective value a requested but unanswered permission gets.
        assertEquals(2, (int) sms.getEffectivePermissionConfig(PERM_ID_SENDSMS)); // ask by default
        assertEquals(PERM_ID_LOCATION, Host.activeRow(MAP).getSuggestAccept() & PERM_ID_LOCATION); // accepted by the static cache
        assertEquals(MODE_ASK, mode(20, SMS_UID, SMS));
        assertEquals(AppOpsManager.MODE_ALLOWED, mode(1, MAP_UID, MAP));
        assertEquals(AppOpsManager.MODE_IGNORED, mode(50, SMS_UID, SMS)); // auto start: rejected
        // the gone apps are no longer present, and all but the eight newest are pruned
        assertEquals(8, count("pkgName LIKE 'gone.app%'"));
        assertEquals(0, count("pkgName LIKE 'gone.app%' AND present = 1"));
        // Twelve rows went in and four were pruned, leaving eight. gone.app0 to gone.app3 were
        // inserted first, so two of them are checked and both must be gone.
        assertEquals(0, count("pkgName IN ('gone.app0', 'gone.app3')"));

        // installs and removals are watched
        Host.installApp(context, "com.example.late", 10104, new String[] { "android.permission.SEND_SMS" }, null);
        // The receiver reacts to this broadcast, not to the package manager change, so both steps
        // are needed; the 200 ms settle lets the row write finish.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.late")));
        Host.settle(200);
        assertTrue(Host.activeRow("com.example.late").isPresent());
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + SMS)));
        Host.settle(200);
        // A removed package keeps its row, flagged as not present.
        assertEquals(false, Host.activeRow(SMS).isPresent());
    }

    @Test
    public void newerDatabaseIsRebuilt() {
        // openOrCreateDatabase does not make the databases directory, so it is created first.
        context.getDatabasePath("miui_ngen.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("miui_ngen.db"), null);
        old.execSQL("CREATE TABLE active (_id INTEGER PRIMARY KEY, pkgName TEXT)");
        // Writes a version 9 file whose active table lacks the real columns. The test passes only
        // if the helper throws that schema away and builds its own, so that reading SMS's row
        // finds it present.
        old.setVersion(9);
        old.close();
        assertTrue(Host.activeRow(SMS).isPresent());
    }

    @Test
    public void urisAndCallMethodsAnswer() throws Exception {
        start();
        assertEquals(1, count("pkgName = '" + MAP + "'"));
        ContentValues reject = new ContentValues();
        reject.put("userReject", PERM_ID_LOCATION);
        // Appending the package name to the Active URI addresses that one row; the update counts
        // one row, sets the effective value to 1 and ignores op 1.
        assertEquals(1, resolver.update(Uri.withAppendedPath(PermissionContract.Active.URI, MAP), reject, null, null));
        assertEquals(1, (int) Host.activeRow(MAP).getEffectivePermissionConfig(PERM_ID_LOCATION));
        assertEquals(AppOpsManager.MODE_IGNORED, mode(1, MAP_UID, MAP));

        // a cloud suggestion that forces location back to accepted, with its description
        ContentValues up = new ContentValues();
        // Update rows name the package with the lower-case key pkgname, unlike the Active table's
        // pkgName.
        up.put("pkgname", MAP);
        up.put("suggestAccept", PERM_ID_LOCATION);
        up.put("suggestPrompt", 0L);
        up.put("suggestReject", 0L);
        up.put("forcedBits", PERM_ID_LOCATION);
        up.put("suggestBlock", 0L);
        // The description is stored as serialized protobuf bytes, and the row exposes them through
        // getRawDesc.
        up.put("permDesc", PermDescription.Storage.newBuilder()
                .addArray(PermDescription.Item.newBuilder().setPerm(PERM_ID_LOCATION).setDesc("finds the way")).build().toByteArray());
        assertNotNull(resolver.insert(Update.Active.CONTENT_URI, up));
        AppPermissionConfig map = Host.activeRow(MAP);
        // Because location is in forcedBits, the suggestion overrides the earlier user reject and
        // the effective value becomes 3.
        assertEquals(3, (int) map.getEffectivePermissionConfig(PERM_ID_LOCATION));
        assertNotNull(map.getRawDesc());
        up.remove("forcedBits");
        // The same values without forcedBits make the insert return null, and so does inserting
        // them on the wake-path rejected table.
        assertNull(resolver.insert(Update.Active.CONTENT_URI, up));
        assertNull(resolver.insert(Uri.withAppendedPath(PermissionContract.CONTENT_URI, "WakePathRejectedDetailInfo"), up));

        assertEquals(PermissionContract.Method.Flag.FLAG_ENABLED, call("1", null).getInt("extra_data"));
        // Method "2" with "0" turns the flag read by method "1" off, and the next read returns 0.
        call("2", "0");
        assertEquals(0, call("1", null).getInt("extra_data"));
        ArrayList<PermissionGroupInfo> groups = call("3", null).getParcelableArrayList("extra_data");
        assertEquals(4, groups.size());
        // SMS is the only installed app requesting send SMS, so that entry's app count is 1.
        ArrayList<PermissionInfo> infos = call("4", "1").getParcelableArrayList("extra_data");
        for (PermissionInfo info : infos) {
            if (info.getId() == PERM_ID_SENDSMS) {
                assertEquals(1, info.getAppCount());
            }
        }
        // Method "7" returns the same bit mask as PermissionConfiguration.getEffectivePermissions.
        assertEquals(PermissionConfiguration.getEffectivePermissions(), call("7", null).getLong("extra_data"));
        assertNull(call("5", null));
    }

    @Test
    public void clientSetsApplicationPermission() {
        start();
        // A client value of 1 lands as the send-SMS bit in userReject and sets op 20 to ignored.
        PermissionManager.getInstance(context).setApplicationPermission(PERM_ID_SENDSMS, 1, SMS);
        assertEquals(PERM_ID_SENDSMS, Host.activeRow(SMS).getUserReject() & PERM_ID_SENDSMS);
        assertEquals(AppOpsManager.MODE_IGNORED, mode(20, SMS_UID, SMS));
    }

    @Test
    public void promptedOpAsksTheUserAndRemembers() throws Exception {
        start();
        assertEquals(2, (int) Host.activeRow(MAP).getEffectivePermissionConfig(PERM_ID_READCONTACT)); // ask
        // The callback exists only once start() has brought the provider up.
        final OpsCallback callback = AppOpsManagerInjector.getCallback();
        // askOperation blocks until the user answers, so it runs on its own thread while the test
        // thread settles the looper and waits for the dialog.
        FutureTask<Integer> ask = new FutureTask<Integer>(() -> callback.askOperation(MAP_UID, MAP, 4));
        new Thread(ask).start();
        Dialog dialog = null;
        for (int i = 0; i < 100 && (dialog == null || !dialog.isShowing()); i++) {
            Host.settle(50);
            dialog = ShadowDialog.getLatestDialog();
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(100);
        assertEquals(AppOpsManager.MODE_ALLOWED, (int) ask.get(5, TimeUnit.SECONDS));
        // The answer is remembered: the row moves from 2 to 3 and op 4 is now allowed.
        assertEquals(3, (int) Host.activeRow(MAP).getEffectivePermissionConfig(PERM_ID_READCONTACT));
        assertEquals(AppOpsManager.MODE_ALLOWED, mode(4, MAP_UID, MAP));
    }

    @Test
    public void appliedOpsAreCountedAndRejectedOnesNoticed() {
        start();
        OpsCallback callback = AppOpsManagerInjector.getCallback();
        // Two allowed applies of op 1 are counted in memory; nothing reaches the table until the
        // periodic write below.
        callback.onAppApplyOperation(MAP_UID, MAP, 1, AppOpsManager.MODE_ALLOWED, false);
        callback.onAppApplyOperation(MAP_UID, MAP, 1, AppOpsManager.MODE_ALLOWED, false);
        Host.settle(200);
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES); // the adapter writes its counts every half hour
        long[] counted = null;
        // Polls up to 50 times, 100 ms apart, because the write happens on a worker after the
        // looper jump.
        for (int i = 0; i < 50 && counted == null; i++) {
            Host.settle(100);
            Cursor c = resolver.query(Uri.withAppendedPath(PermissionContract.CONTENT_URI, "miui_permission_apply_detail_info"),
                    new String[] { "permission", "applyCount" }, "pkgName = ?", new String[] { MAP }, null);
            counted = c.moveToFirst() ? new long[] { c.getLong(0), c.getLong(1) } : null;
            c.close();
        }
        // The row stores the permission id, location for op 1, and the two applies from above.
        assertEquals(PERM_ID_LOCATION, counted[0]);
        assertEquals(2L, counted[1]);

        PermissionManager.getInstance(context).setApplicationPermission(PERM_ID_LOCATION, 1, MAP);
        // Once location is rejected, an ignored apply posts notice 201, whose title is the app's
        // label, here map.
        callback.onAppApplyOperation(MAP_UID, MAP, 1, AppOpsManager.MODE_IGNORED, false);
        Notification notice = null;
        for (int i = 0; i < 100 && notice == null; i++) {
            Host.settle(50);
            notice = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(201);
        }
        assertNotNull(notice);
        assertEquals("map", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void receiverAndChildrenModeSetOverlayAndSms() {
        start();
        // An explicit broadcast to PermissionChangeRecevier names the permission, package and
        // status as strings. Status accept gives the row 3 and allows op 24.
        context.sendBroadcast(new Intent().setClass(context, PermissionChangeRecevier.class)
                .putExtra("type", "system_alert_window").putExtra("package", FLOAT).putExtra("status", "accept"));
        Host.settle(200);
        assertEquals(3, (int) Host.activeRow(FLOAT).getEffectivePermissionConfig(PERM_ID_SYSTEMALERT));
        assertEquals(AppOpsManager.MODE_ALLOWED, mode(24, FLOAT_UID, FLOAT));

        // Children mode with the deny flag set forces op 20 to ignored.
        Settings.Secure.putInt(resolver, "children_mode_enabled", 1);
        Settings.Secure.putInt(resolver, "children_mode_deny_sms_permission", 1);
        context.sendBroadcast(new Intent("miui.intent.action.CHILDREN_MODE_CHANGED"));
        assertEquals(AppOpsManager.MODE_IGNORED, mode(20, SMS_UID, SMS));
        // Turning only the enabled flag off restores ask, even though the deny flag is still 1.
        Settings.Secure.putInt(resolver, "children_mode_enabled", 0);
        context.sendBroadcast(new Intent("miui.intent.action.CHILDREN_MODE_CHANGED"));
        assertEquals(MODE_ASK, mode(20, SMS_UID, SMS));
    }

    private Intent ask(int op, String pkg, int uid) {
        // The ask screen reads the op, package and uid from these extras.
        return new Intent(context, RequestPermissionActivity.class).putExtra("op", op)
                .putExtra(Intent.EXTRA_PACKAGE_NAME, pkg).putExtra(Intent.EXTRA_UID, uid);
    }

    @Test
    public void askScreenAllowsOrDeniesTheOp() {
        start();
        // EXTRA_INTENT carries an IntentSender that the activity launches after an answer, which
        // getLastIntentSenderRequest checks below.
        Intent intent = ask(24, FLOAT, FLOAT_UID).putExtra(Intent.EXTRA_INTENT, PendingIntent.getActivity(context, 0,
                new Intent("resume"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        Activity activity = Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog names the app and shows the overlay permission's description.
        assertTrue(Host.texts(dialog).contains("float"));
        assertTrue(Host.texts(dialog).contains(context.getString(com.zenralix.security.miui.R.string.HIPS_Perm_SystemAlert_Desc)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AppOpsManager.MODE_ALLOWED, mode(24, FLOAT_UID, FLOAT));
        assertEquals(3, (int) Host.activeRow(FLOAT).getEffectivePermissionConfig(PERM_ID_SYSTEMALERT));
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(activity.isFinishing());

        // send SMS is always noticed: denied now, and asked again the next time
        Robolectric.buildActivity(RequestPermissionActivity.class, ask(20, SMS, SMS_UID)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The denial holds at first, but after 1300 ms of main-looper time op 20 is back to ask.
        assertEquals(AppOpsManager.MODE_IGNORED, mode(20, SMS_UID, SMS));
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertEquals(MODE_ASK, mode(20, SMS_UID, SMS));

        // an app that does not own the uid is not asked for
        Activity other = Robolectric.buildActivity(RequestPermissionActivity.class, ask(20, SMS, MAP_UID)).setup().get();
        assertTrue(other.isFinishing());
    }
}
