/*
 * Tests the root-access pieces: SuEnableDialog in its disabled, switch and per-uid forms, and the
 * two toast helpers. It also covers the su content provider that an outside program reads one path
 * at a time through openFileDescriptor. Provider answers come from each app's root permission row,
 * with special uids let through. A request from an app that never asked for root adds root to its
 * requested mask and posts a notice. setUp clears the database, service and client singletons so
 * that each test starts from a fresh store.
 */
package com.zenralix.security.service;

import static com.zenralix.security.service.provider.Permissions.PERM_ID_ROOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.zenralix.security.Configuration;
import com.miui.permission.PermissionContract;
import com.miui.permission.PermissionManager;
import com.zenralix.security.Host;
import com.zenralix.security.bean.AppPermissionConfig;
import com.zenralix.security.sdk.SpecialUID;
import com.zenralix.security.service.provider.DatabaseHelper;
import com.zenralix.security.miui.R;
import com.zenralix.security.ui.PermissionRejectNoticeToast;
import com.zenralix.security.ui.su.SuEnableDialog;
import com.zenralix.security.ui.su.SuToast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

/** Root access: the su dialogs and toasts, and the su provider as the outside su program asks it. */
@RunWith(RobolectricTestRunner.class)
public class SuTest {
    private static final String SU = "content://com.zenralix.security.miui.su/";
    /**
     * JUnit makes a new instance for each test, so these fields always refer to the current test's
     * application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void setUp() throws Exception {
        // the program's singletons outlive Robolectric's application from one test to the next
        Host.clearSingletons(DatabaseHelper.class, PermissionManagerService.class, PermissionManager.class);
    }

    /** What the su program reads from the provider for a path (null: no answer). */
    private String ask(String path) throws Exception {
        // Paths look like number/uid/command, with the uid in the second segment as the tests
        // below use it. A null descriptor means the provider gave no answer.
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(Uri.parse(SU + path), "r");
        if (pfd == null) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            // Reads the whole pipe as UTF-8 text, and try-with-resources closes the stream
            // afterwards.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }


    private Activity dialog(Intent extras) {
        // Sets the dialog class on the given extras intent and runs the full create, start and
        // resume lifecycle.
        return Robolectric.buildActivity(SuEnableDialog.class, extras.setClass(context, SuEnableDialog.class)).setup().get();
    }

    @Test
    public void disabledFormSaysUnavailableEvenWithUid() {
        // The disabled flag wins over the uid extra: the text still says unavailable.
        Activity a = dialog(new Intent().putExtra(SuEnableDialog.EXTRA_SU_DISABLED, true).putExtra(SuEnableDialog.EXTRA_PACKAGE_UID, 1000));
        assertEquals(context.getString(R.string.Su_Unavailable), Host.texts(a).get(0));
        assertNull(a.getActionBar());
        // In this form, accept only finishes the activity and leaves enable_su_service false.
        a.findViewById(R.id.accept).performClick();
        assertTrue(a.isFinishing());
        assertEquals(false, Configuration.getBoolean("enable_su_service"));
    }

    @Test
    public void switchFormOkTurnsSuServiceOn() {
        Activity a = dialog(new Intent());
        assertEquals(context.getString(R.string.Dashboard_Su_Enable_Content), Host.texts(a).get(0));
        // Reject leaves the service off; only accept turns it on and finishes.
        a.findViewById(R.id.reject).performClick();
        assertEquals(false, Configuration.getBoolean("enable_su_service"));
        a.findViewById(R.id.accept).performClick();
        assertTrue(Configuration.getBoolean("enable_su_service"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void uidFormNamesTheApp() {
        Host.installApp(context, "com.example.rooter", 10150, new String[0], null);
        Activity a = dialog(new Intent().putExtra(SuEnableDialog.EXTRA_PACKAGE_UID, 10150));
        // An installed uid is shown by its label. Uid 10151 belongs to no app, so the text falls
        // back to uid followed by the number.
        assertEquals(context.getString(R.string.Su_Enable_Dialog, "rooter"), Host.texts(a).get(0));
        assertEquals(context.getString(R.string.Su_Enable_Dialog, "uid 10151"),
                Host.texts(dialog(new Intent().putExtra(SuEnableDialog.EXTRA_PACKAGE_UID, 10151))).get(0));
    }

    @Test
    public void toastsShowTheirText() {
        SuToast.showToast(context, "root granted", Toast.LENGTH_SHORT);
        // Each helper shows its text in its own view, read back through Host.texts, and the two
        // calls count as two toasts.
        assertEquals("[root granted]", Host.texts(ShadowToast.getLatestToast().getView()).toString());
        PermissionRejectNoticeToast.showToast(context, "camera rejected", Toast.LENGTH_LONG);
        assertEquals("[camera rejected]", Host.texts(ShadowToast.getLatestToast().getView()).toString());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void tokenValidates() throws Exception {
        // The validate path returns one fixed string, compared whole.
        assertEquals("45AEC70597C703F37EDB9871C2C91036D8CA74DB1FFD94C10BF0AFCDD483FD28EC7A23B3BF3A5C23DC6081CDDF93C2A38A4B52"
                + "FC7603D0E20AB2008D9F48EC07122D131E21E10A34FA7AE7D211704602146C785B30703ED7A76019F8387DB9747369272BE46C12"
                + "0ACAF421410277B9EF83E3FF81BAADBB251F964F163C0617C7", ask("validate"));
    }

    @Test
    public void suAnswersFromRootSetting() throws Exception {
        for (int i = 0; i < 3; i++) {
            Host.installApp(context, "com.example.su" + i, 10160 + i, new String[0], null);
        }
        // Reading one row brings the provider up before any su request.
        Host.activeRow("com.example.su0");
        for (int i = 0; i < 3; i++) {
            ask("1234/" + (10160 + i) + "/system/bin/id"); // each gains root in its mask
        }
        // With values 3, 1 and 2, only 3 answers accept; 2 gives reject just as 1 does.
        PermissionManager.getInstance(context).setApplicationPermission(PERM_ID_ROOT, 3, "com.example.su0");
        PermissionManager.getInstance(context).setApplicationPermission(PERM_ID_ROOT, 1, "com.example.su1");
        PermissionManager.getInstance(context).setApplicationPermission(PERM_ID_ROOT, 2, "com.example.su2");
        assertEquals("accept", ask("1234/10160/system/bin/id"));
        assertEquals("reject", ask("1234/10161/system/bin/id"));
        assertEquals("reject", ask("1234/10162/system/bin/id"));
        // a special uid is always let through; a malformed request gets no answer
        SpecialUID.addUidRecord(new SpecialUID(10162, "com.example.su2", "su2", 0, null, 0, 0));
        assertEquals("accept", ask("1234/10162/system/bin/id"));
        // A negative uid, a non-numeric first segment or a path without segments each get a null
        // descriptor.
        assertNull(ask("1234/-1/sh"));
        assertNull(ask("x/10160/sh"));
        assertNull(ask("other"));
    }

    @Test
    public void packageWithoutRootGainsItWithNotice() throws Exception {
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(),
                context.getDrawable(R.drawable.app_icon_securitycenter));
        Host.installApp(context, "com.example.rooter", 10170, new String[0], null);
        // The app requests no permissions, so its root bit starts at 0.
        assertEquals(0L, Host.activeRow("com.example.rooter").getRequestedPermissions() & PERM_ID_ROOT);
        // A single request adds root to the requested mask and posts notice 500 with the app's
        // label and the forbidden text.
        ask("77/10170/system/bin/sh");
        assertEquals(PERM_ID_ROOT, Host.activeRow("com.example.rooter").getRequestedPermissions() & PERM_ID_ROOT);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(500);
        assertEquals(context.getString(R.string.Su_Package_Forbidden2), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("rooter", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // After 5 s of main-looper time the notice has been cancelled.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(nm).getNotification(500));
    }

    @Test
    public void grantCallGrantsGuardProvider() {
        String[] perms = { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_SMS", "android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS" };
        Host.installApp(context, "com.miui.guardprovider", 10180, perms, null);
        PackageManager pm = context.getPackageManager();
        // an app of runtime permissions, none granted yet
        shadowOf(pm).getInternalMutablePackageInfo("com.miui.guardprovider").requestedPermissionsFlags = new int[perms.length];
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(perms[2], "com.miui.guardprovider"));
        // The GrantGuardProvider call on the su URI grants all five permissions to that package.
        resolver.call(Uri.parse(SU), "GrantGuardProvider", null, null);
        for (String p : perms) {
            assertEquals(p, PackageManager.PERMISSION_GRANTED, pm.checkPermission(p, "com.miui.guardprovider"));
        }
    }
}
