/*
 * Robolectric tests cover the dashboard: the launcher host with its tabs and pager, the permission
 * entry page and its counts, the monitored app list, and the event log. For the whole class the
 * start.apps system property lists two apps, an SMS app and a map app with one permission each,
 * and it is cleared afterwards. Tests add state through the shared SDKHelper and Configuration,
 * settle so background loading finishes, then check shown text, adapter contents and the intents
 * each click starts. Class rules apply only around this class, so the two apps stay the same from
 * test to test.
 */
package com.zenralix.security.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import com.zenralix.security.Configuration;
import com.zenralix.security.Host;
import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.utility.RootChecker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard: its three tabs, the entry counts, the app list, the log and its clearing. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Entries are separated by ';' and each reads package=permission; PermissionListsTest reuses
     * this value.
     */
    static final String APPS = "com.example.sms=android.permission.SEND_SMS;com.example.map=android.permission.ACCESS_FINE_LOCATION";

    @BeforeClass
    public static void installApps() {
        // Set once before any test in the class runs.
        System.setProperty("start.apps", APPS);
    }

    @AfterClass
    public static void clear() {
        // Cleared after the class so later test classes start without these apps.
        System.clearProperty("start.apps");
    }

    @Test
    public void launcherOpensWithThreeTabsThatFollowThePager() {
        // The launch intent comes from the package manager, so the activity tested is the one
        // declared as the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ActionBar bar = main.getActionBar();
        // Three tabs, in order: permissions, apps and log.
        assertEquals(3, bar.getTabCount());
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm), bar.getTabAt(0).getText());
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_App), bar.getTabAt(1).getText());
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_Log), bar.getTabAt(2).getText());
        ViewPager pager = main.findViewById(com.zenralix.security.miui.R.id.dashboard_container);
        // The link runs both ways: selecting a tab moves the pager, and moving the pager changes
        // the selected tab.
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
        // Page 1 of the pager hosts MonitoredAppList through the local activity manager.
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MonitoredAppList);
    }

    @Test
    public void entryCountsFollowAppsAndSettings() {
        SDKHelper helper = HIPSService.getSDKHelper();
        // Grants the SMS app permission type 512, the one the root entry and root list use, so the
        // root count becomes 1.
        helper.addPermission("com.example.sms", helper.getPermission("com.example.sms"), 512, true);
        Configuration.setBoolean("enable_su_service", true);
        PermissionEntry entry = Robolectric.buildActivity(PermissionEntry.class).setup().get();
        Host.settle(500);
        // Root count 1 (only the SMS app has 512); the HIPS count is 2, one for each monitored
        // app.
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm_SU_Desc, 1), entry.rootDesc.getText().toString());
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm_HIPS_Desc, 2), entry.hipsDesc.getText().toString());

        Configuration.setBoolean("enable_hips_service", false);
        Configuration.setBoolean("enable_su_service", false);
        // No restart follows, so the page has to pick up configuration changes while it is open.
        Host.settle(500);
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm_HIPS_Disabled), entry.hipsDesc.getText().toString());
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm_SU_Disabled), entry.rootDesc.getText().toString());

        entry.findViewById(com.zenralix.security.miui.R.id.dashboard_group_root).performClick();
        Intent next = shadowOf(entry).getNextStartedActivity();
        // The target depends on RootChecker at run time, so either root page is accepted.
        assertEquals((RootChecker.isRooted() ? PermissionListRoot.class : PermissionListUnavailable.class).getName(),
                next.getComponent().getClassName());
        // The root entry passes its permission type, 512, on to the list it opens.
        assertEquals(512, next.getIntExtra("extra_permission", -1));
        entry.findViewById(com.zenralix.security.miui.R.id.dashboard_group_other).performClick();
        assertEquals(PermissionListHIPS.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appListShowsTheMonitoredAppsAndOpensTheEditor() {
        MonitoredAppList page = Robolectric.buildActivity(MonitoredAppList.class).setup().get();
        Host.settle(500);
        // The loading indicator is hidden once the list has loaded.
        assertEquals(View.GONE, page.loading.getVisibility());
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm_HIPS_Desc2, 2), page.header.getText().toString());
        assertTrue(Host.texts(page).containsAll(java.util.Arrays.asList("map", "sms")));
        // Position 1 maps to the SMS app, whose package name is passed to the editor as pkg_name.
        page.list.performItemClick(null, 1, 1);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(AppPermissionEditor.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.sms", next.getStringExtra("pkg_name"));
    }

    @Test
    public void logShowsEventsNewestFirstByDayAndClears() {
        SDKHelper helper = HIPSService.getSDKHelper();
        long now = System.currentTimeMillis();
        // A map event from two days ago (type 32) and an SMS event from now (action 3) put the
        // entries on different days.
        helper.addEventLog(new EventLog("com.example.map", 32, now - 2 * DateUtils.DAY_IN_MILLIS, "t", "c", 1, null));
        helper.addEventLog(new EventLog("com.example.sms", 1, now, "t", "c", 3, null));
        LogList page = Robolectric.buildActivity(LogList.class).setup().get();
        Host.settle(500);
        ListView list = page.listView;
        assertEquals(2, list.getAdapter().getCount());
        // The newest entry comes first.
        assertEquals("com.example.sms", ((EventLog) list.getAdapter().getItem(0)).getPkg());
        // the newest day's header is pushed up by the older day below it
        assertEquals(2, page.adapter.getHeaderState(0));
        // The older day's header is in state 1, unlike the pushed-up state 2 above.
        assertEquals(1, page.adapter.getHeaderState(1));
        // a header removed after it was pinned is no longer drawn
        page.listView.setHeaderView(null);
        // Drawing onto a 10x10 bitmap runs the list's draw path with no header; the test passes as
        // long as it doesn't throw.
        page.listView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888)));

        // Menu item 0 asks before clearing the log.
        page.onOptionsItemSelected(new RoboMenuItem(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog).contains(Host.text(com.zenralix.security.miui.R.string.Dashboard_Log_Clear_Content)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(500);
        assertEquals(0, list.getAdapter().getCount());
        // queryEventLog(null, null) returns every stored entry, so an empty array shows the
        // storage itself was cleared, not just the adapter.
        assertEquals(0, helper.queryEventLog(null, null).length);
    }
}
