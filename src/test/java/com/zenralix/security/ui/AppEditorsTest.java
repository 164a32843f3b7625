/*
 * Robolectric tests drive three per-app screens against one installed app that holds SEND_SMS and
 * declares a boot receiver. setUp installs that app through Host and registers it with the
 * SDKHelper from HIPSService, so every test starts with a monitored app. Each test seeds state in
 * that helper, works the screen by clicking rows, dialogs and menus, and reads the result back
 * from the same helper or from the package manager. The choose and row helpers turn list-dialog
 * picks and permission-row lookups into one call each.
 */
package com.zenralix.security.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenralix.security.Host;
import com.zenralix.security.miui.R;
import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.privacy.HIPSService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The per-app screens: the app editor, the after-install editor and the auto-start list. */
@RunWith(RobolectricTestRunner.class)
public class AppEditorsTest {
    /**
     * One package name is used for the install, the helper record, the intent extras and every
     * assertion.
     */
    private static final String SMS = "com.example.sms";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Assigned in setUp; tests both seed it, such as event logs, and read saved levels and trust
     * back from it.
     */
    private SDKHelper sdk;

    @Before
    public void setUp() {
        // The receiver class is named package + ".BootReceiver", the same component the auto-start
        // check looks up in the package manager.
        Host.installApp(context, SMS, 10100, new String[] { "android.permission.SEND_SMS" }, SMS + ".BootReceiver");
        sdk = HIPSService.getSDKHelper();
        // Registers the app with the helper so the editors find a permission record for it.
        sdk.addApp(SMS);
    }

    /**
     * Picks the list item at the given index in the latest dialog, confirms it with the positive
     * button, then settles for 300 so the save has run before the caller asserts; the dialog is
     * returned but no caller uses it.
     */
    private static AlertDialog choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(300);
        return dialog;
    }

    /**
     * Scans only the direct children and returns the first whose perm_name text equals the name
     * exactly; children without that view are skipped, and a miss fails with every text on screen
     * so the log shows what was there.
     */
    private static View row(ViewGroup rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.perm_name);
            if (t != null && name.equals(t.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + Host.texts(rows));
    }

    @Test
    public void appEditorSavesLevelsAutoStartTrustAndShowsLog() {
        // Two reject entries (action 1): type 1 is a known permission, type 999 is not, so both
        // label paths get checked.
        sdk.addEventLog(new EventLog(SMS, 1, 1000L, "t", "c", 1, null));
        sdk.addEventLog(new EventLog(SMS, 999, 900L, "odd", "c", 1, null));
        // setup() runs the activity through create, start and resume; the pkg_name extra picks the
        // app to edit.
        ActivityController<AppPermissionEditor> controller = Robolectric.buildActivity(AppPermissionEditor.class,
                new Intent(context, AppPermissionEditor.class).putExtra("pkg_name", SMS)).setup();
        AppPermissionEditor editor = controller.get();
        ViewGroup perms = editor.findViewById(R.id.appconfig_perm);
        String sendSms = context.getString(R.string.HIPS_Perm_SendSMS);
        // the log row names the permission (type 1) and the verdict (action 1, reject)
        List<String> log = Host.texts(editor.findViewById(R.id.appconfig_log));
        assertTrue(log.toString(), log.contains("[" + sendSms + "]"));
        assertTrue(log.toString(), log.contains("[odd]")); // a type the registry lacks shows its title
        // The reject verdict is a colored HTML string, so the check compares against its
        // plain-text form from Html.fromHtml.
        assertTrue(log.toString(), log.contains(android.text.Html.fromHtml(context.getString(R.string.HIPS_Action_Reject_Colored)).toString()));

        // the permission's level choice (accept, prompt, reject) is saved
        row(perms, sendSms).performClick();
        // Item 2 of the level dialog stores action 1, which the log rows above show as reject.
        choose(2);
        assertEquals(1, sdk.getPermission(SMS).getAction(1));

        // auto-start: reject disables the boot receiver, and a reload shows it rejected
        row(perms, context.getString(R.string.SysOpt_Boost_AutoStart)).performClick();
        // On the auto-start row, item 1 is reject.
        choose(1);
        ComponentName boot = new ComponentName(SMS, SMS + ".BootReceiver");
        // The rejection has to reach the package manager as a disabled component, not just a
        // stored flag.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(boot));
        // Pausing and resuming rebuilds the rows, so the reject icon checked next has to come from
        // the reloaded state.
        controller.pause().resume();
        // getCreatedFromResId tells which drawable backs the row's action icon.
        assertEquals(R.drawable.reject, shadowOf(row(perms, context.getString(R.string.SysOpt_Boost_AutoStart))
                .findViewById(R.id.perm_action).getBackground()).getCreatedFromResId());

        // trust asks first; OK stores it and the rows turn disabled
        CheckBox trust = (CheckBox) ((ViewGroup) editor.findViewById(R.id.appconfig_trust_container)).getChildAt(0);
        // The trust checkbox is the first child of its container; clicking it opens a confirm
        // dialog, not an immediate save.
        trust.performClick();
        // button1 is the dialog's positive button; only after it and the settle is trust stored.
        ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.settle(300);
        assertTrue(sdk.getPermission(SMS).isTrust());
        // While the app is trusted, its permission rows are disabled.
        assertFalse(row(perms, sendSms).isEnabled());
        // Unchecking is read back right away, with no dialog press and no settle in between.
        trust.performClick();
        assertFalse(sdk.getPermission(SMS).isTrust());
    }

    @Test
    public void installerEditorShowsGroupsAndSavesLevel() {
        // A PACKAGE_INSTALLED intent with a package: URI names the new app, and setClass points it
        // straight at the editor.
        Intent intent = new Intent("com.zenralix.security.intent.PACKAGE_INSTALLED", android.net.Uri.parse("package:" + SMS))
                .setClass(context, PackageInstallerPermissionEditor.class);
        PackageInstallerPermissionEditor editor = Robolectric.buildActivity(PackageInstallerPermissionEditor.class, intent).setup().get();
        List<String> texts = Host.texts(editor);
        assertTrue(texts.toString(), texts.contains(context.getString(R.string.Privacy_App_Installed)));
        // The app appears under the short name sms.
        assertTrue(texts.toString(), texts.contains("sms"));
        ExpandableListView list = editor.findViewById(R.id.appconfig);
        // The group is expanded and the items populated so child views exist before one is
        // clicked.
        list.expandGroup(0);
        shadowOf(list).populateItems();
        // flat position 1 is the first child of group 0: Send SMS, whose default is prompt
        list.performItemClick(list.getChildAt(1), 1, 0);
        choose(2);
        // The raw stored action for type 1 becomes 1, the value that item 2 gives.
        assertEquals(1, sdk.getPermission(SMS).getRawAction(1));
        // The items are repopulated so the row is rebuilt with the saved level, and its
        // description turns red.
        shadowOf(list).populateItems();
        TextView desc = list.getChildAt(1).findViewById(R.id.perm_desc);
        assertEquals(context.getColor(R.color.textcolor_red), desc.getCurrentTextColor());
    }

    @Test
    public void autoStartListTogglesOneAndAll() {
        // The list fills in after a delay, so the test settles for 500 before reading it.
        AutoStartAppList page = Robolectric.buildActivity(AutoStartAppList.class).setup().get();
        Host.settle(500);
        ListView list = page.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        String accept = context.getString(R.string.HIPS_Action_Accept);
        String reject = context.getString(R.string.HIPS_Action_Reject);
        // The single app is listed by short name with its default level, accept.
        assertEquals(List.of("sms", accept), Host.texts(list));
        // Clicking a row flips that app from accept to reject.
        shadowOf(list).performItemClick(0);
        shadowOf(list).populateItems();
        assertEquals(List.of("sms", reject), Host.texts(list));
        // Menu item 0 acts on every app; from the rejected state it brings the only app back to
        // accept.
        shadowOf(page).clickMenuItem(0);
        Host.settle(500);
        shadowOf(list).populateItems();
        assertEquals(List.of("sms", accept), Host.texts(list));
    }
}
