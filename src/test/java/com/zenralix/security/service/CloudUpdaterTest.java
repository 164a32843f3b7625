/*
 * Checks a cloud suggestion update end to end. Two apps that request SEND_SMS are installed at
 * application start through start.apps, which is set before the class runs and cleared after it,
 * so other test classes start with no apps. A local PermSuggestionServer answers for only one of
 * the two apps. The test triggers the update through the permission provider's call method and
 * reads the active table back for both apps, comparing values before and after.
 */
package com.zenralix.security.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.miui.permission.PermissionContract;
import com.zenralix.security.Configuration;
import com.zenralix.security.Host;
import com.zenralix.security.bean.AppPermissionConfig;
import com.zenralix.security.bean.AppPermissionConfigHelper;
import com.zenralix.security.bean.PermDescription;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import servers.PermSuggestionServer;

/** Cloud suggestions: an update asks the suggestion server about the installed apps and applies its answers. */
@RunWith(RobolectricTestRunner.class)
public class CloudUpdaterTest {
    /**
     * These are permission bits as the config accessors take them: 1 for sending SMS and 16384 for
     * auto start.
     */
    private static final long SEND_SMS = 1, AUTO_START = 16384;
    private final Context context = RuntimeEnvironment.getApplication();
    private PermSuggestionServer server;

    @BeforeClass
    public static void installApps() {
        System.setProperty("start.apps", "com.example.sms=android.permission.SEND_SMS;com.example.other=android.permission.SEND_SMS");
    }

    @AfterClass
    public static void noApps() {
        System.clearProperty("start.apps");
    }

    @Before
    public void setUp() throws Exception {
        // Only com.example.sms has an answer line, with its description at the end, so
        // com.example.other must keep its values.
        server = new PermSuggestionServer("com.example.sms=268451840,0,1,1,0,1:8:Sends messages to premium numbers");
        // The updater finds the server through this configuration key, so it must be set before
        // the update is triggered.
        Configuration.setString("recommend_perm_url", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads one package's active-table row through the provider, using a bound selection argument,
     * and builds the config from the first row. The cursor is closed even if building throws.
     */
    private AppPermissionConfig active(String pkg) {
        Cursor c = context.getContentResolver().query(PermissionContract.Active.URI, null, "pkgName = ?", new String[] { pkg }, null);
        try {
            return AppPermissionConfigHelper.createFirstFromActiveTable(c);
        } finally {
            c.close();
        }
    }

    @Test
    public void updateAppliesSuggestionsOfKnownAppsOnly() throws Exception {
        // The first query starts the provider, which takes in the installed apps in the
        // background. The settle gives that work time to finish before values are read.
        active("com.example.sms"); // the provider starts and takes in the apps
        Host.settle(1500);
        AppPermissionConfig before = active("com.example.sms");
        // The values before the update, 2 for SEND_SMS and 1 for auto start, are the baseline that
        // the later assertions compare against.
        assertEquals(2, (int) before.getEffectivePermissionConfig(SEND_SMS));
        assertEquals(1, (int) before.getEffectivePermissionConfig(AUTO_START));

        // Method "5" on the provider starts the cloud update, and the settle lets the request and
        // the table writes finish.
        context.getContentResolver().call(PermissionContract.CONTENT_URI, "5", null, null);
        Host.settle(1500);

        // containsAll requires both installed apps to have been asked about, while still allowing
        // the server to have been asked about other names too.
        assertTrue(server.asked().containsAll(Arrays.asList("com.example.sms", "com.example.other")));
        AppPermissionConfig sms = active("com.example.sms");
        assertEquals(1, (int) sms.getEffectivePermissionConfig(SEND_SMS));
        assertEquals(3, (int) sms.getEffectivePermissionConfig(AUTO_START));
        assertEquals("Sends messages to premium numbers", PermDescription.Storage.parseFrom(sms.getRawDesc()).getArray(0).getDesc());
        assertEquals("Sends messages to premium numbers", sms.getDescription(SEND_SMS));
        // a row of the static cache lays its descriptions over a new app's config
        MatrixCursor cache = new MatrixCursor(new String[] { "suggestAccept", "suggestPrompt", "suggestReject", "suggestBlock", "permDesc" });
        // The row puts the SEND_SMS bit in the third suggestion column and reuses the updated
        // config's raw descriptions.
        cache.addRow(new Object[] { 0, 0, SEND_SMS, 0, sms.getRawDesc() });
        AppPermissionConfig fresh = AppPermissionConfigHelper.createFromAppPermission("com.example.new", SEND_SMS);
        AppPermissionConfigHelper.adjustConfigFromCacheTable(cache, fresh);
        cache.close();
        assertEquals("Sends messages to premium numbers", fresh.getDescription(SEND_SMS));
        assertTrue(sms.getLastUpdated() > 0);
        // com.example.other had no answer, so its values stay at 2 and 1, yet it still gets a
        // last-updated time from the update.
        AppPermissionConfig other = active("com.example.other");
        assertEquals(2, (int) other.getEffectivePermissionConfig(SEND_SMS));
        assertEquals(1, (int) other.getEffectivePermissionConfig(AUTO_START));
        assertTrue(other.getLastUpdated() > 0);
    }
}
