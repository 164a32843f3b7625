/*
 * Tests the HIPS engine's stores as application start builds them, with the installed apps set
 * through start.apps before the class runs and cleared after it. The tests check that the config
 * and log databases and the store files exist and that the installed app's permissions are
 * recorded. They write, query and delete event logs, and rerun init after a scan that throws and
 * after a restart. They also check the two file-lock classes through a second channel and the
 * process's open descriptors, and check a uid lookup for a uid that has no package.
 */
package com.zenralix.security.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;

import com.zenralix.security.Host;
import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.controller.HIPSPersistProto.SignatureDatabase;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.utility.APKFile;
import com.zenralix.security.utility.AutoFileLock;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The HIPS engine's stores as the program's start builds them, and the event log. */
@RunWith(RobolectricTestRunner.class)
public class EngineStoresTest {
    static final String SMS = "com.example.sms";

    @BeforeClass
    public static void installApps() {
        System.setProperty("start.apps", SMS + "=android.permission.SEND_SMS+android.permission.READ_CONTACTS");
    }

    @AfterClass
    public static void clear() {
        System.clearProperty("start.apps");
    }

    @Test
    public void startRecordsTheInstalledAppWithItsPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Straight after start, with no other call, both databases must exist and the three store
        // files under the hips directory must be non-empty.
        assertTrue(app.getDatabasePath("hips_config.db").exists());
        assertTrue(app.getDatabasePath("hips_log.db").exists());
        File stores = app.getDir("hips", 0);
        for (String store : new String[] { "permission", "notification", "adware" }) {
            assertTrue(store, new File(stores, store).length() > 0);
        }
        SDKHelper helper = HIPSService.getSDKHelper();
        // With null filters, queryAppDatabase returns every recorded package.
        assertTrue(helper.queryAppDatabase(null, null).contains(SMS));
        AppPermission perm = helper.queryPermissionDatabase(new String[] { SMS }, false, null).get(SMS);
        // SEND_SMS gives permission 1, READ_CONTACTS the contacts (8) and call log (16) permissions
        assertEquals(1 | 8 | 16, perm.getPermissionBitmap());
        // The action recorded for permission 1 (SEND_SMS) is 2.
        assertEquals(2, perm.getAction(1));
        // Filtering by permission 16, which the app has, finds its one row, while filtering by 32,
        // which it lacks, finds none.
        assertEquals(1, helper.queryPermissionDatabase(new String[] { SMS }, null, new int[] { 16 }).size());
        assertTrue(helper.queryPermissionDatabase(new String[] { SMS }, null, new int[] { 32 }).isEmpty());
    }

    @Test
    public void eventsLandInTheLogAndReadBackNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The two events differ in permission (1 and 8), timestamp (1000 and 2000) and action (3
        // and 1).
        HIPSService.getSDKHelper().addEventLog(new EventLog(SMS, 1, 1000L, "first", "", 3, null));
        HIPSService.getSDKHelper().addEventLog(new EventLog(SMS, 8, 2000L, "second", "", 1, null));
        // A separate read-only connection counts the rows, which shows they were written to the
        // database file and not just held by the helper.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("hips_log.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(2, android.database.DatabaseUtils.queryNumEntries(db, "eventlog"));
        } finally {
            db.close();
        }
        SDKHelper helper = HIPSService.getSDKHelper();
        // Sorting by timestamp DESC puts the event at 2000 first and the one at 1000 second.
        EventLog[] logs = helper.queryEventLog(EventLog.buildQuery(new String[] { SMS }, null, null, null, null)
                .toString(), "timestamp DESC");
        assertEquals(2, logs.length);
        assertEquals("second", logs[0].getTitle());
        assertEquals(1, logs[0].getAction());
        assertEquals("first", logs[1].getTitle());
        // Only the second event has permission 8, so with the 1500 time argument exactly one row
        // comes back.
        assertEquals(1, helper.queryEventLog(EventLog.buildQuery(null, new int[] { 8 }, 1500L, null, null).toString(),
                null).length);
        // A package name that contains a quote and OR must match nothing, so the name cannot
        // change the query's logic.
        assertEquals(0, helper.queryEventLog(EventLog.buildQuery(new String[] { "x' OR '1'='1" }, null, null, null,
                null).toString(), null).length);

        // deleteEventLog returns the number of rows it removed, which is both of them here, and
        // the later query with no filter shows the table is empty.
        assertEquals(2, helper.deleteEventLog(EventLog.buildQuery(new String[] { SMS }, null, null, null, null)
                .toString()));
        assertEquals(0, helper.queryEventLog(null, null).length);
    }

    /** A scan that throws must not leave the config database inside its transaction, nor report what it undid. */
    @Test
    public void aFailedScanLeavesTheConfigDatabaseUsable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // installApp records the package without the broadcasts sent to a running program, so only
        // init's next scan can pick it up.
        Host.installApp(app, "com.example.added", 10300, new String[] { "android.permission.SEND_SMS" }, null);
        PackageInfo broken = new PackageInfo();
        broken.packageName = "com.example.broken";
        broken.applicationInfo = new ApplicationInfo();
        broken.applicationInfo.packageName = broken.packageName;
        shadowOf(app.getPackageManager()).installPackage(broken);
        // Clearing sourceDir after installing leaves the package without a source path, which is
        // how this test makes the scan throw.
        broken.applicationInfo.sourceDir = null;
        HIPSService.init(app);

        // If init's thread were still inside a transaction, a query from another thread could wait
        // on it. The five-second limit turns such a wait into a failure.
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            Future<Boolean> query = other.submit(() -> HIPSService.getSDKHelper().queryAppDatabase(null, null)
                    .contains(SMS));
            assertTrue(query.get(5, TimeUnit.SECONDS));
        } finally {
            other.shutdownNow();
        }
        // The scan's work is undone, so neither the broken app nor the newly added one is
        // recorded, and the added app has no permission record.
        assertFalse(HIPSService.getSDKHelper().queryAppDatabase(null, null)
                .contains("com.example.broken"));
        assertFalse(HIPSService.getSDKHelper().queryAppDatabase(null, null).contains("com.example.added"));
        assertNull(HIPSService.getSDKHelper().getPermission("com.example.added"));
    }

    /** After a restart with no app changed, an app installed later still gets its signature record's actions. */
    @Test
    public void anAppInstalledAfterARestartGetsItsSignatureDefaults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Before init reads the signature store, an incremental record is written into it for a
        // package not yet installed, with match type 1 and accepted permissions 32.
        FileOutputStream sig = new FileOutputStream(new File(app.getDir("hips", 0), "signature"));
        SignatureDatabase.newBuilder().addIncrementalSignatures(SignatureDatabase.SignatureRecord.newBuilder()
                .setPkgName("com.example.late").setMatchType(1).setAcceptPerms(32)).build().writeTo(sig);
        sig.close();
        HIPSService.init(app);
        // addApp announces the install as it would be announced to a running program, so the
        // record has to be applied on this path and not during init's scan.
        Host.addApp(app, "com.example.late", 10301, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, null);
        Host.settle(100);
        // Accepted permission 32 from the record must give action 3 for that permission.
        assertEquals(3, HIPSService.getSDKHelper().getPermission("com.example.late").getAction(32));
    }

    /** A shared lock is taken on a lock file not yet there; unlock closes the file; a lock not taken throws. */
    @Test
    public void locksHoldTheirFileUntilUnlockAndThenCloseIt() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getDir("locks", 0);
        File file = new File(dir, "signature.lock");
        // Java file locks belong to the whole JVM, so while this lock is held, tryLock on the same
        // file from this process throws OverlappingFileLockException. The file does not exist
        // before the lock creates it.
        AutoFileLock lock = new AutoFileLock(dir.getPath(), "signature", false);
        assertThrows(OverlappingFileLockException.class, () -> tryLock(file));
        lock.unlock();
        // After unlock, the same tryLock succeeds, which shows the lock was released.
        tryLock(file);
        com.zenralix.security.sdk.AutoFileLock sdkLock =
                new com.zenralix.security.sdk.AutoFileLock(dir, "signature", false);
        assertThrows(OverlappingFileLockException.class, () -> tryLock(file));
        sdkLock.unlock();
        // Each entry in /proc/self/fd links to a file this process has open. None may point at the
        // lock file after the second unlock, so that unlock must also close the file.
        try (java.util.stream.Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(fds.map(EngineStoresTest::target).anyMatch(file.toPath()::equals));
        }
        // A lock directory that does not exist makes the constructor throw IOException.
        assertThrows(IOException.class,
                () -> new com.zenralix.security.sdk.AutoFileLock(new File(dir, "gone"), "x", true));
    }

    /**
     * Opens the file for writing without CREATE, so a missing file throws IOException. It then
     * takes an exclusive lock, releases it at once, and closes the channel through
     * try-with-resources.
     */
    static void tryLock(File file) throws IOException {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
            channel.tryLock().release();
        }
    }

    /**
     * Resolves a descriptor entry to the path it links to. An entry that cannot be read back as a
     * link returns itself, so it never equals the lock file.
     */
    static Path target(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) {
            return fd;
        }
    }

    @Test
    public void aUidWithoutPackagesIsNotFound() {
        // No package has uid 10999, so CreateFromUid must throw NameNotFoundException.
        assertThrows(NameNotFoundException.class,
                () -> APKFile.CreateFromUid(RuntimeEnvironment.getApplication(), 10999, false));
    }
}
