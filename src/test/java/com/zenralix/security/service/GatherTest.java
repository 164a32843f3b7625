/*
 * Drives the program's data gathering through its own local broadcasts. Each test restarts the
 * gatherer singletons by reflection, sends events, lets the clock run past the gatherers' delay
 * and polls the day files under SystemInfo.infoPath. Uploads are first held back with
 * allow_connect_network off, then forced by pointing upload_url at a new UploadServer and sending
 * the test action again; the delivered parts are then parsed and compared. Crash reports go to a
 * CrashReportServer, and analytics to the MiStatInterface event list and the month-report
 * provider. Configuration and the gatherers' static instances are shared state, so each test first
 * sets the switches it relies on.
 */
package com.zenralix.security.service;

import static com.zenralix.security.service.provider.Permissions.PERM_ID_CALLLOG;
import static com.zenralix.security.service.provider.Permissions.PERM_ID_PHONEINFO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.zenralix.security.Configuration;
import com.zenralix.security.Host;
import com.zenralix.security.LBEApplication;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.infogather.HabitGatherService;
import com.zenralix.security.service.infogather.InfoGatherService;
import com.zenralix.security.service.infogather.InfoStructure.InfoHeader;
import com.zenralix.security.service.infogather.InfoStructure.UserDataInfo;
import com.zenralix.security.service.infogather.InfoStructure.UserHabitInfo;
import com.zenralix.security.service.manager.LocalBroadcastManager;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.utility.AnalyticsUtil;
import com.zenralix.security.utility.CrashReporter;
import com.zenralix.security.utility.DeviceUtil;
import com.zenralix.security.utility.SystemInfo;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import miui.security.SecurityManager;
import servers.CrashReportServer;
import servers.UploadServer;

/** Gathering, uploads, crash reports and analytics. */
@RunWith(RobolectricTestRunner.class)
public class GatherTest {
    /**
     * The two packages installed before the application starts, through the start.apps list below:
     * SMS holds SEND_SMS and MAP holds ACCESS_FINE_LOCATION.
     */
    private static final String SMS = "com.example.sms", MAP = "com.example.map";
    private Application app;

    /**
     * StartApplication reads start.apps when each test's application is created, so the property
     * must be set before the first test of the class. The list splits on ";" between apps and on
     * "=" between a package and its permissions.
     */
    @BeforeClass
    public static void installApps() {
        System.setProperty("start.apps", SMS + "=android.permission.SEND_SMS;" + MAP + "=android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Clearing the property keeps these two apps out of the applications of test classes that run
     * later in the same JVM.
     */
    @AfterClass
    public static void clear() {
        System.clearProperty("start.apps");
    }

    @Before
    public void setUp() {
        // Each test gets the application Robolectric created for it, with the apps above already
        // installed.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void eventsReachTheDayFileAndAForcedUploadDeliversAndRemovesIt() throws Exception {
        // A fresh gatherer, so no receiver or pending work of an earlier test's instance writes
        // into this test's files.
        restart(InfoGatherService.class);
        // With the network off, the upload that the test action starts cannot go, so the day file
        // stays for the assertions below.
        Configuration.setBoolean("allow_connect_network", false);
        SDKHelper helper = HIPSService.getSDKHelper();
        AppPermission perm = helper.getPermission(SMS);
        // Takes the lowest permission bit the app holds, so the change below touches a permission
        // it really has. For example, a bitmap of 0b0110 gives id 2.
        int id = Integer.lowestOneBit(perm.getPermissionBitmap());
        // Flips the action to the other of 1 and 3, so the stored value always changes and a
        // permission-change record is gathered.
        int action = perm.getAction(id) == 1 ? 3 : 1;
        perm.setAction(id, action);
        helper.setPermission(SMS, perm);
        // Together with the permission change, these three broadcasts give the day file its three
        // entries. The test action also starts the save and the upload attempt.
        send(new Intent("com.zenralix.security.intent.package_add").putExtra("pkg_name", MAP));
        send(new Intent("com.zenralix.security.intent.package_remove").putExtra("pkg_name", "com.example.gone"));
        send(new Intent("com.zenralix.security.intent.test"));
        // The day file is named by the day count since the epoch, padded to eight digits. For
        // example, 172800000 ms is day 2 and gives 00000002.inf.
        File day = new File(SystemInfo.infoPath(app), String.format("%08d.inf", System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS));
        // Polls until all three entries are written. While the file is missing or half written,
        // read returns an empty record, so the count is simply 0.
        waitFor(() -> day.exists() && read(day).getAppListCount() == 3);
        // An extra pause lets the failed upload attempt finish before the test checks that the
        // file survived.
        Host.settle(300);
        assertTrue("an upload that cannot go keeps the file", day.exists());
        UserDataInfo info = read(day);
        assertEquals(SMS, info.getAppList(0).getPackageName());
        assertEquals(perm.getPermissionBitmap(), info.getAppList(0).getPermissionsMask());
        // The changed bit must be set in the reject mask when the new action is 1, and in the
        // accept mask when it is 3. Masking with id keeps the other bits out of the comparison.
        assertEquals(id, id & (action == 1 ? info.getAppList(0).getPermissionsReject() : info.getAppList(0).getPermissionsAccept()));
        assertEquals(0x20, info.getAppList(0).getStatus());
        assertEquals(MAP, info.getAppList(1).getPackageName());
        // Only bit 0x100 is checked for the added package; other status bits may be set as well.
        assertEquals(0x100, info.getAppList(1).getStatus() & 0x100);
        assertEquals(0x200, info.getAppList(2).getStatus());

        // The forced upload carries the day file, which is removed only after the server has
        // received it.
        UploadServer server = forceUpload();
        waitFor(() -> !day.exists());
        Map<String, byte[]> parts = upload(server, "userinfo");
        // The uploaded userinfo part must equal the record the file held before it was deleted.
        assertEquals(info, UserDataInfo.parseFrom(parts.get("userinfo")));
        InfoHeader header = InfoHeader.parseFrom(parts.get("header"));
        // Request model 1 marks the info upload; the habit upload in the next test carries 2.
        assertEquals(1, header.getRequestModel());
        assertEquals(app.getPackageName(), header.getSelfName());
        server.stop();
    }

    @Test
    public void clicksAreCountedAndAForcedUploadOfALaterRunDeliversThem() throws Exception {
        LBEApplication.FIRST_RUN = false;
        Configuration.setBoolean("allow_connect_network", false);
        restart(HabitGatherService.class);
        // Three clicks on 7 and one on 12, each sent with its own delay.
        for (int where : new int[] { 7, 7, 7, 12 }) {
            send(new Intent("com.zenralix.security.habit.userclick").putExtra("userclick", where));
        }
        send(new Intent("com.zenralix.security.intent.test"));
        File day = new File(SystemInfo.infoPath(app), String.format("%08d.hbt", System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS));
        // More than 12 counters means index 12 exists, so getCntOfUsrClick(12) can be read later
        // without an index error.
        waitFor(() -> day.exists() && habit(day).getCntOfUsrClickCount() > 12 && habit(day).getCntOfUsrClick(7) == 3);

        // A later run: it loads the day's file, and its start-up upload leaves today's file for later.
        restart(HabitGatherService.class);
        // The restarted gatherer's upload must carry the counts it loaded from the day file that
        // the first instance wrote.
        UploadServer server = forceUpload();
        // Both gatherers answer the test action, so the test searches for the upload holding a
        // userhabit part instead of taking the first one.
        waitFor(() -> upload(server, "userhabit") != null);
        UserHabitInfo sent = UserHabitInfo.parseFrom(upload(server, "userhabit").get("userhabit"));
        assertEquals(3, sent.getCntOfUsrClick(7));
        assertEquals(1, sent.getCntOfUsrClick(12));
        assertEquals(app.getPackageName(), sent.getIdentityInfo().getSelfName());
        // Request model 2 tells the habit upload apart from the info upload, which carries 1.
        assertEquals(2, InfoHeader.parseFrom(upload(server, "userhabit").get("header")).getRequestModel());
        // Once delivered, the day's habit file is deleted as well.
        waitFor(() -> !day.exists());
        server.stop();
    }

    @Test
    public void clicksOutliveAConnectivityChangeAndACorruptFileStopsNoUpload() throws Exception {
        LBEApplication.FIRST_RUN = false;
        Configuration.setBoolean("allow_connect_network", false);
        // Both gatherers are restarted, so both handle the forced upload and the corrupt file of
        // their own kind.
        restart(HabitGatherService.class);
        restart(InfoGatherService.class);
        send(new Intent("com.zenralix.security.habit.userclick").putExtra("userclick", 7));
        // A real broadcast, not a local one, sent between the two clicks; the counts below show
        // that the first click survived it.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.settle(300);
        send(new Intent("com.zenralix.security.habit.userclick").putExtra("userclick", 12));
        // A file named like the day file of day 1, long past, holding bytes that are no record.
        File corrupt = new File(SystemInfo.infoPath(app), "00000001.hbt");
        Files.write(corrupt.toPath(), "not a record".getBytes());
        File corruptInfo = new File(SystemInfo.infoPath(app), "00000001.inf");
        Files.write(corruptInfo.toPath(), "not a record".getBytes());
        UploadServer server = forceUpload();
        waitFor(() -> upload(server, "userhabit") != null);
        UserHabitInfo sent = UserHabitInfo.parseFrom(upload(server, "userhabit").get("userhabit"));
        // Each click is counted once, so neither the connectivity change nor the corrupt file lost
        // or doubled a count.
        assertEquals(1, sent.getCntOfUsrClick(7));
        assertEquals(1, sent.getCntOfUsrClick(12));
        // The corrupt files are removed rather than kept, and the habit upload went through
        // despite them.
        waitFor(() -> !corrupt.exists() && !corruptInfo.exists());
        server.stop();
    }

    @Test
    public void aCrashIsKeptAndPostedAtTheNextStart() throws Exception {
        // The server is started and its URL stored first, so the report is posted there.
        CrashReportServer server = new CrashReportServer();
        Configuration.setString("crash_report_url", server.url());
        // An uncaught exception on its own thread reaches the program's handler. As the next
        // assertion shows, that handler keeps the trace in last_error_report.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash in one run");
        });
        crashing.start();
        // join waits for the thread, and with it the handler, to finish before the stored report
        // is read.
        crashing.join();
        assertTrue(Configuration.getString("last_error_report").contains("IllegalStateException: crash in one run"));

        CrashReporter.uploadCrashReport(app); // as the next start does
        waitFor(() -> !server.received.isEmpty());
        Map<String, String> report = server.received.get(0);
        assertTrue(report.get("stacktrace").contains("IllegalStateException: crash in one run"));
        assertEquals(LBEApplication.VERSION_NAME, report.get("app_ver"));
        // The imei field carries SystemInfo's global device id.
        assertEquals(SystemInfo.getGlobalDeviceId(app), report.get("imei"));
        // Once posted, the stored report is cleared, so the next start does not post it again.
        assertNull(Configuration.getString("last_error_report"));
        server.stop();
    }

    @Test
    public void analyticsEventsReachTheirStandIns() throws Exception {
        // EVENTS is a static list shared across tests, so it is emptied before events are counted.
        MiStatInterface.EVENTS.clear();
        new File(app.getCacheDir(), "debug.flag").createNewFile();
        DeviceUtil.init(app);
        AnalyticsUtil.init(app);
        SecurityManager os = (SecurityManager) app.getSystemService("security");
        os.wakePathCallback.onRejectCall(SMS, MAP, 4, 0);
        assertEquals(Arrays.asList("wakepath/rejected_1% {call=com.example.sms_com.example.map_4}",
                "wakepath/rejected_r {call=com.example.sms_com.example.map_4}"), MiStatInterface.EVENTS);

        // A whitelisted callee is skipped, and the calls after it are still counted.
        MiStatInterface.EVENTS.clear();
        AnalyticsUtil.pushAutoStartWhiteList(Arrays.asList(MAP));
        // The first call's callee, MAP, is on the whitelist and is skipped; only the second call,
        // MAP to SMS, yields an event.
        AnalyticsUtil.trackWakePathAllowedCall(app, Arrays.asList(new AnalyticsUtil.WakePathCall(SMS, MAP, 4),
                new AnalyticsUtil.WakePathCall(MAP, SMS, 4)));
        assertEquals(Arrays.asList("wakepath/allowed_r {call=com.example.map_com.example.sms_4}"), MiStatInterface.EVENTS);

        // Two reports for the same package leave a single row in the month-report provider, and
        // that row carries the second call's op id.
        AnalyticsUtil.uploadMonthData(app, SMS, PERM_ID_PHONEINFO, 1);
        AnalyticsUtil.uploadMonthData(app, SMS, PERM_ID_CALLLOG, 1);
        Cursor c = app.getContentResolver().query(Uri.parse("content://com.miui.monthreport/report_json"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("0601", c.getString(c.getColumnIndexOrThrow("eventType")));
        JSONObject data = new JSONObject(c.getString(c.getColumnIndexOrThrow("data")));
        assertEquals(SMS, data.getString("pkgName"));
        assertEquals(PERM_ID_CALLLOG, data.getLong("opId"));
        assertEquals(1, data.getInt("result"));
        c.close();
    }

    /** Points the uploads at a new upload server, lets the network be used and forces the upload. */
    private static UploadServer forceUpload() throws Exception {
        // The URL and the network switch are set before the test action, so the upload that this
        // action starts uses them.
        UploadServer server = new UploadServer();
        Configuration.setString("upload_url", server.url());
        Configuration.setBoolean("allow_connect_network", true);
        send(new Intent("com.zenralix.security.intent.test"));
        return server;
    }

    /** Sends the local broadcast, then lets the host's clock run on past the gatherers' one-second delay. */
    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance().sendBroadcast(intent);
        // First handles the broadcast on the main looper, then moves the system clock 1.5 s on,
        // past the one-second delay, so the delayed work is due at the next settle.
        Host.settle(100);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 100 rounds of 100 ms, about ten seconds, followed by a last check whose
        // assertion fails the test instead of waiting forever.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Host.settle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The upload that carried the named record (both gatherers answer the test action). */
    private static Map<String, byte[]> upload(UploadServer server, String record) {
        // The server records uploads on its own thread, so the list is read under its lock.
        synchronized (server.received) {
            for (Map<String, byte[]> parts : server.received) {
                if (parts.containsKey(record)) {
                    return parts;
                }
            }
        }
        // Returns null when no upload has carried the record yet, which waitFor treats as not
        // ready.
        return null;
    }

    private static UserDataInfo read(File f) {
        // Any failure to open or parse, such as a missing or half-written file, yields the empty
        // default record, so polling never throws.
        try (FileInputStream in = new FileInputStream(f)) {
            return UserDataInfo.parseFrom(in);
        } catch (Exception e) {
            return UserDataInfo.getDefaultInstance();
        }
    }

    private static UserHabitInfo habit(File f) {
        // Same fallback as read: an unreadable habit file gives an empty record with no counters.
        try (FileInputStream in = new FileInputStream(f)) {
            return UserHabitInfo.parseFrom(in);
        } catch (Exception e) {
            return UserHabitInfo.getDefaultInstance();
        }
    }

    /** One process per run: the gatherer left by an earlier start ends, and this one starts it anew. */
    private static void restart(Class<?> cls) throws Exception {
        // _instance holds the gatherer singleton; the test reads and resets it by reflection.
        Field instance = cls.getDeclaredField("_instance");
        instance.setAccessible(true);
        Object old = instance.get(null);
        if (old != null) {
            // The old receiver is unregistered first; otherwise both instances would handle every
            // broadcast that follows.
            LocalBroadcastManager.getInstance().unregisterReceiver((BroadcastReceiver) field(old, "broadcastReceiver"));
            ((Handler) field(old, "managerThreadHandler")).sendEmptyMessage(0);
            ((Thread) field(old, "managerThread")).join(5000);
            // With the field cleared, getInstance below builds and starts a new gatherer.
            instance.set(null, null);
        }
        cls.getMethod("getInstance").invoke(null);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so each name must be declared
        // there, not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
