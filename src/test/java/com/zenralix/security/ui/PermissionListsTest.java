/*
 * Robolectric tests cover the permission lists opened from the dashboard entry page: the HIPS
 * overview, the list for one permission, the root list and the root-unavailable page. The class
 * uses the same two start.apps apps as DashboardTest and clears the property afterwards. Switches
 * that ask first are driven through press, which clicks a button of the latest dialog and then
 * idles the main looper so the dialog's handoff has run. Each test checks the stored Configuration
 * flag or SDKHelper level along with the page text or the intent started.
 */
package com.zenralix.security.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import com.zenralix.security.Configuration;
import com.zenralix.security.Host;
import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.service.privacy.IHIPSServiceEx;
import com.zenralix.security.service.sdkhelper.ISDKHelperService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The permission lists reached from the dashboard's entry page: HIPS, one permission, root, and root unavailable. */
@RunWith(RobolectricTestRunner.class)
public class PermissionListsTest {
    @BeforeClass
    public static void installApps() {
        // The same two apps as the dashboard tests, one holding Send SMS and the other location.
        System.setProperty("start.apps", DashboardTest.APPS);
    }

    @AfterClass
    public static void clear() {
        System.clearProperty("start.apps");
    }

    /** Presses a button of the dialog shown last; the dialog hands the press on through the main looper. */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The button press reaches the listener through the main looper, so idling it makes the
        // change visible before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void hipsPageCountsPerPermissionAndAsksBeforeSwitchingOff() throws Exception {
        // Snapshot of the live threads, taken before the page exists, so threads started by the
        // page can be told apart later.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        org.robolectric.android.controller.ActivityController<PermissionListHIPS> c = Robolectric.buildActivity(PermissionListHIPS.class).setup();
        PermissionListHIPS page = c.get();
        Host.settle(500);
        // Header with two apps, both group titles and both permission names must all be shown.
        assertTrue(Host.texts(page).containsAll(java.util.Arrays.asList(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm_HIPS_Desc2, 2), Host.text(com.zenralix.security.miui.R.string.HIPS_Group_Expense),
                Host.text(com.zenralix.security.miui.R.string.HIPS_Group_DataPrivacy), Host.text(com.zenralix.security.miui.R.string.HIPS_Perm_SendSMS), Host.text(com.zenralix.security.miui.R.string.HIPS_Perm_Location))));
        // one app holds Send SMS, the other Location
        assertEquals(2, java.util.Collections.frequency(Host.texts(page), Host.text(com.zenralix.security.miui.R.string.Privacy_Perm_Count, 1)));

        // Unchecking asks first; the negative button puts the check back and leaves the service
        // enabled.
        page.enableToggle.setChecked(false);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page.enableToggle.isChecked());
        assertTrue(Configuration.getBoolean("enable_hips_service"));
        page.enableToggle.setChecked(false);
        // The positive button stores the service as off and the page shows its disabled text.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Configuration.getBoolean("enable_hips_service"));
        assertTrue(Host.texts(page).contains(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm_HIPS_Disabled)));
        // Checking it again is stored at once, with no dialog press in between.
        page.enableToggle.setChecked(true);
        assertTrue(Configuration.getBoolean("enable_hips_service"));

        // the security group's header, then its first row: Send SMS
        ((android.view.ViewGroup) page.findViewById(R.id.dashboard_group_other)).getChildAt(1).performClick();
        // Opening a permission row starts PermissionList with that permission's type, 1 for Send
        // SMS.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(PermissionList.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("extra_permission", -1));

        // destroying the page ends its worker thread
        c.pause().stop().destroy();
        // Only threads named UIThread that weren't alive before the page was built are checked;
        // each gets up to 5 s to end and must then be dead.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("UIThread".equals(t.getName()) && !before.contains(t)) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }

    @Test
    public void permissionListSetsTheChosenLevelOnTheSelectedApps() {
        // The extra picks permission type 1, Send SMS.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionList.class).putExtra("extra_permission", 1);
        PermissionList page = Robolectric.buildActivity(PermissionList.class, intent).setup().get();
        Host.settle(500);
        assertEquals(Host.text(com.zenralix.security.miui.R.string.HIPS_Perm_SendSMS_Desc), page.header.getText().toString());
        // Only the SMS app holds type 1, so the list has one row.
        assertEquals(1, page.adapter.getCount());
        // Clicking the row adds it to the selection.
        page.list.performItemClick(null, 0, 0);
        assertEquals(1, page.selectedItems.size());
        // the level items: allow all, prompt all, reject all
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(2)));
        // Item 2 (reject all) stores action 1 at once, before any settle.
        assertEquals(1, HIPSService.getSDKHelper().getPermission("com.example.sms").getAction(1));
        Host.settle(300);
        // The selection stays in place after a level is applied.
        assertEquals(1, page.selectedItems.size());
        // The home item finishes the page.
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());
    }

    @Test
    public void rootPageAsksBeforeEnablingSuAndCountsItsApps() {
        SDKHelper helper = HIPSService.getSDKHelper();
        // Grants type 512 to the map app, so the root list has exactly one app.
        helper.addPermission("com.example.map", helper.getPermission("com.example.map"), 512, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionListRoot.class).putExtra("extra_permission", 512);
        PermissionListRoot page = Robolectric.buildActivity(PermissionListRoot.class, intent).setup().get();
        Host.settle(500);
        // The SU service starts off, so the header shows the disabled text.
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm_SU_Disabled), page.header.getText().toString());
        CheckBox toggle = page.enableSwitch;

        // Checking asks first; the negative button unchecks the box and leaves SU off.
        toggle.setChecked(true);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(toggle.isChecked());
        assertFalse(Configuration.getBoolean("enable_su_service"));
        toggle.setChecked(true);
        // The second attempt shows the dialog with the enable warning.
        assertTrue(Host.texts(ShadowDialog.getLatestDialog()).contains(Host.text(com.zenralix.security.miui.R.string.Dashboard_Su_Enable_Content)));
        press(DialogInterface.BUTTON_POSITIVE);
        Host.settle(500);
        assertTrue(Configuration.getBoolean("enable_su_service"));
        // Once enabled, the header counts the one app granted 512.
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm_SU_Desc, 1), page.header.getText().toString());

        // Switching off needs no dialog: the flag and the header change after the settle.
        toggle.setChecked(false);
        Host.settle(500);
        assertFalse(Configuration.getBoolean("enable_su_service"));
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm_SU_Disabled), page.header.getText().toString());
    }

    @Test
    public void unavailablePageShowsOnceTheRegistryIsBoundAndOffersTheDownload() throws Exception {
        // Called before the page is built, so the two getSecurityService lookups below return
        // service interfaces.
        Host.serveSecurityService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionListUnavailable.class).putExtra("extra_permission", 512);
        PermissionListUnavailable page = Robolectric.buildActivity(PermissionListUnavailable.class, intent).setup().get();
        Host.settle(300);
        // The title is the root permission's name.
        assertEquals(Host.text(com.zenralix.security.miui.R.string.HIPS_Perm_ROOT), page.getActionBar().getTitle().toString());
        assertTrue(page.getSecurityService("hips") instanceof IHIPSServiceEx);
        assertTrue(page.getSecurityService("SDKHelper") instanceof ISDKHelperService);

        // The download button starts an ACTION_VIEW intent whose data is the URL string resource.
        page.findViewById(R.id.download).performClick();
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Host.text(com.zenralix.security.miui.R.string.Dashboard_Perm_SU_Disabled_In_Stable_URL), view.getData().toString());
    }
}
