/*
 * Checks the HIPS engine end to end. HipsHost, booted by StartApplication, plays the OS side, and
 * each test waits with await until HipsHost.controller is published, then makes guarded calls
 * through it as the hooked app would. Calls that may block for a prompt run on their own thread
 * via app, while Host.settle turns the main looper that shows dialogs and writes the event log.
 * Levels are set through HIPSService's SDKHelper, and results are read from the newest event row,
 * local and ordered broadcasts, screens and binder parcels. The SDKHelper store and Configuration
 * are shared across tests.
 */
package com.zenralix.security.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.zenralix.security.Configuration;
import com.zenralix.security.Host;
import com.zenralix.security.PrivacyIntents;
import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.controller.HIPSPersistProto;
import com.zenralix.security.service.core.controller.IHIPSController;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.manager.LocalBroadcastManager;
import com.zenralix.security.service.privacy.HIPSReceiver;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.service.privacy.SDKCallbacks;
import com.zenralix.security.service.sdkhelper.IDefaultActionListener;
import com.zenralix.security.service.sdkhelper.ISDKHelperService;
import com.zenralix.security.service.sdkhelper.SDKHelperService;
import com.zenralix.security.service.sdkhelper.SDKPermission;
import com.zenralix.security.ui.AppPermissionEditor;
import com.zenralix.security.ui.LogList;
import com.zenralix.security.ui.MonitoredAppList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import servers.HipsHost;

/** The HIPS engine as the start runs it: the OS stand-in plays the hooked app that makes guarded calls. */
@RunWith(RobolectricTestRunner.class)
public class HipsEngineTest {
    /**
     * The one monitored app, installed through start.apps with the four permissions below before
     * the application starts.
     */
    static final String APP = "com.example.sms";
    // SMS-SUBMIT to +46708251358, 7-bit text "hellohello"; the service centre +31624000000
    static final byte[] SMSC = bytes("07911326040000F0");
    static final byte[] SUBMIT = bytes("11000B916407281553F80000AA0AE8329BFD4697D9EC37");

    @BeforeClass
    public static void installApps() {
        // Set before the first test, because StartApplication installs the start.apps list when
        // each test's application is created.
        System.setProperty("start.apps", APP + "=android.permission.SEND_SMS+android.permission.CALL_PHONE"
                + "+android.permission.ACCESS_FINE_LOCATION+android.permission.INTERNET");
    }

    @AfterClass
    public static void clear() {
        // Cleared so that later test classes start without this app.
        System.clearProperty("start.apps");
    }

    /**
     * Parses two hex digits per byte; for example, "07F0" gives {7, (byte) 0xF0}, that is {7,
     * -16}. An odd trailing digit is dropped, because the length is halved.
     */
    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Polls up to 100 times with 50 ms of settling between tries, about five seconds. Null and
     * Boolean.FALSE both count as not ready, so it works for values and for conditions alike.
     */
    static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 100; i++) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Host.settle(50);
        }
        // fail throws, so the return after it is never reached.
        fail("timed out");
        return null;
    }

    /** The hooked app's guarded call, made on the app's own thread while the program's main thread runs. */
    static Future<Boolean> app(Callable<Boolean> call) {
        // Each call gets its own executor thread, so a call that blocks for an answer leaves the
        // test thread free to settle the main looper and press the dialog's buttons.
        return Executors.newSingleThreadExecutor().submit(call);
    }

    /**
     * Reads the app's stored permissions, changes one action and writes them back; a failed write
     * fails the test at once.
     */
    static void setLevel(int permission, int action) {
        SDKHelper helper = HIPSService.getSDKHelper();
        AppPermission perm = helper.getPermission(APP);
        perm.setAction(permission, action);
        assertTrue(helper.setPermission(APP, perm));
    }

    static EventLog lastEvent() {
        // Sorted by _id descending, so the first row is the newest event; returns null when the
        // log is empty.
        EventLog[] logs = HIPSService.getSDKHelper().queryEventLog(null, "_id DESC");
        return logs.length == 0 ? null : logs[0];
    }

    @Test
    public void theEngineStartsThroughTheLoaderAndFollowsItsSwitch() {
        // The controller is published only once the engine has started through the loader, so it
        // is awaited.
        IHIPSController controller = await(() -> HipsHost.controller);
        assertNotNull(HipsHost.key);
        assertFalse(HIPSService.getStatus().isStopped());
        assertNotNull(HIPSService.getStatus().systemServer);

        // Turning the switch off withdraws the controller from HipsHost, marks the engine stopped
        // and drops the loader reference.
        Configuration.setBoolean("enable_hips_service", false);
        await(() -> HipsHost.controller == null && HIPSService.getStatus().isStopped());
        assertNull(HIPSService.getStatus().loader);

        Configuration.setBoolean("enable_hips_service", true);
        // Switched back on, the engine hands HipsHost the same controller object as before.
        assertEquals(controller, await(() -> HipsHost.controller));
        assertFalse(HIPSService.getStatus().isStopped());
    }

    @Test
    public void guardedCallsFollowTheAppsLevelAndShowInTheLog() throws Exception {
        IHIPSController core = await(() -> HipsHost.controller);
        // Reading the counts before the calls makes the test independent of events logged by
        // earlier tests. A null intent is treated as no counts yet.
        Intent before = LocalBroadcastManager.getInstance().registerReceiver(null,
                "com.zenralix.security.intent.hips_eventcount");
        int security = before == null ? 0 : before.getIntExtra("security_count", 0);
        int privacy = before == null ? 0 : before.getIntExtra("privacy_count", 0);
        // Permission 1 is set to action 3 and permission 32 to action 1; the calls below show that
        // 3 lets a call through and 1 rejects it.
        setLevel(1, 3);
        setLevel(32, 1);

        assertTrue(app(() -> core.OnSendRawPdu(APP, SMSC, SUBMIT, 0)).get(5, TimeUnit.SECONDS));
        EventLog sms = lastEvent();
        // The event's type is the permission that guarded the call.
        assertEquals(1, sms.getType());
        assertEquals(3, sms.getAction());
        assertTrue(sms.getTitle(), sms.getTitle().contains("+46708251358"));
        assertTrue(sms.getContent(), sms.getContent().contains("+31624000000")
                && sms.getContent().contains("hellohello"));

        assertFalse(app(() -> core.OnGenericLocationAPICall(APP, "gps")).get(5, TimeUnit.SECONDS));
        EventLog location = lastEvent();
        assertEquals(32, location.getType());
        assertEquals(1, location.getAction());

        // Lets the main looper run so the updated counts are out before they are read.
        Host.settle(100);
        Intent count = LocalBroadcastManager.getInstance().registerReceiver(null,
                "com.zenralix.security.intent.hips_eventcount");
        assertEquals(security + 1, count.getIntExtra("security_count", 0));
        assertEquals(privacy + 1, count.getIntExtra("privacy_count", 0));

        // The log screen must name both permissions and both outcomes among its texts.
        LogList log = Robolectric.buildActivity(LogList.class).setup().get();
        Host.settle(500);
        List<String> texts = Host.texts(log);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(Host.text(com.zenralix.security.miui.R.string.HIPS_Perm_SendSMS),
                Host.text(com.zenralix.security.miui.R.string.HIPS_Perm_Location), Host.text(com.zenralix.security.miui.R.string.HIPS_Action_Accept), Host.text(com.zenralix.security.miui.R.string.HIPS_Action_Reject))));
    }

    @Test
    public void rawPdusAndTrustedAppsFollowTheEnginesRules() throws Exception {
        IHIPSController core = await(() -> HipsHost.controller);
        SDKHelper helper = HIPSService.getSDKHelper();
        // Action 1 on permission 1, so the SMS below is rejected but still logged.
        setLevel(1, 1);
        // UCS2 text to 10086, no service centre
        assertFalse(app(() -> core.OnSendRawPdu(APP, null, bytes("010005810180F60008044F60597D"), 0))
                .get(5, TimeUnit.SECONDS));
        EventLog sms = lastEvent();
        assertTrue(sms.getTitle(), sms.getTitle().contains("10086"));
        // With no service centre in the PDU, the content shows the default service-centre text.
        assertTrue(sms.getContent(), sms.getContent().contains("\u4f60\u597d")
                && sms.getContent().contains(Host.text(com.zenralix.security.miui.R.string.HIPS_Perm_SendSMS_SMSC_Default)));
        // The event count before the unlogged calls, for comparison afterwards.
        int events = helper.queryEventLog(null, null).length;
        // no PDU to parse, and a stream that is not guarded: let through, nothing logged
        assertTrue(core.OnSendRawPdu(APP, SMSC, null, 0));
        assertTrue(core.OnGenericAudioStreamAPICall(APP, 3));
        // a trusted app is let through; only its critical calls (SMS) are still logged
        AppPermission perm = helper.getPermission(APP);
        perm.setTrust(true);
        helper.setPermission(APP, perm);
        // A trusted app's location call returns true and adds no event.
        assertTrue(app(() -> core.OnGenericLocationAPICall(APP, "network")).get(5, TimeUnit.SECONDS));
        assertEquals(events, helper.queryEventLog(null, null).length);
        assertTrue(app(() -> core.OnSendRawPdu(APP, null, SUBMIT, 0)).get(5, TimeUnit.SECONDS));
        // A trusted app's SMS is let through yet adds exactly one event.
        assertEquals(events + 1, helper.queryEventLog(null, null).length);
    }

    @Test
    public void aPromptedCallShowsTheDialogAndFollowsTheAnswer() throws Exception {
        IHIPSController core = await(() -> HipsHost.controller);
        // Action 2 on permission 2 makes the call wait for the user's answer in a dialog.
        setLevel(2, 2);

        // The call blocks on its own thread until a dialog button is pressed.
        Future<Boolean> call = app(() -> core.OnCall(APP, "10086", 0));
        // Waits until the latest dialog is showing, then casts it; until then the supplier gives
        // null.
        AlertDialog dialog = await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog()
                .isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertTrue(Host.texts(dialog).toString(), Host.texts(dialog).contains("sms: " + Host.text(com.zenralix.security.miui.R.string.HIPS_Perm_Call_Number, "10086")));
        // The positive button lets the call through, which is logged with action 3.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(call::isDone);
        assertTrue(call.get());
        assertEquals(3, lastEvent().getAction());

        call = app(() -> core.OnCall(APP, "10010", 0));
        // The second prompt must be a new dialog, so the first one is excluded by identity.
        AlertDialog second = await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog()
                .isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        // The negative button rejects the call, which is logged with action 1 under the number
        // 10010.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(call::isDone);
        assertFalse(call.get());
        assertEquals(1, lastEvent().getAction());
        assertTrue(lastEvent().getTitle().contains("10010"));

        // a request for an app that cannot be looked up is rejected
        com.zenralix.security.sdk.PermissionRequest gone = new com.zenralix.security.sdk.PermissionRequest().setPackage("com.example.gone").setPermission(2);
        com.zenralix.security.ui.SecurityPromptHandler.getInstance().onNewRequest(gone);
        // The request is handled on the main looper, so the looper runs before the action is read.
        Host.settle(100);
        assertEquals(1, gone.getAction());
    }

    @Test
    public void appsInstalledAndRemovedWhileRunningReachTheEngineAndTheScreens() throws Exception {
        IHIPSController core = await(() -> HipsHost.controller);
        Application context = RuntimeEnvironment.getApplication();
        String late = "com.example.late";
        // Added while the program runs, with uid 10200, above the uids that installApps hands out
        // from 10100 upwards to the start.apps list.
        Host.addApp(context, late, 10200, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, null);
        SDKHelper helper = HIPSService.getSDKHelper();
        // The new app's permission entry appears only after the program has handled the install,
        // so the test awaits it.
        AppPermission perm = await(() -> helper.getPermission(late));
        perm.setAction(32, 1);
        assertTrue(helper.setPermission(late, perm));
        assertFalse(app(() -> core.OnGenericLocationAPICall(late, "gps")).get(5, TimeUnit.SECONDS));
        assertEquals(late, lastEvent().getPkg());
        assertEquals(1, lastEvent().getAction());
        MonitoredAppList list = Robolectric.buildActivity(MonitoredAppList.class).setup().get();
        Host.settle(500);
        // The monitored-app list, already open, picks up the new app and shows it as late.
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("late"));
        AppPermissionEditor editor = Robolectric.buildActivity(AppPermissionEditor.class,
                new Intent(context, AppPermissionEditor.class).putExtra("pkg_name", late)).setup().get();

        // Removing the app makes the editor showing it finish and drops the app from the open
        // list.
        Host.removeApp(context, late);
        await(editor::isFinishing);
        Host.settle(500);
        assertFalse(Host.texts(list).toString(), Host.texts(list).contains("late"));
    }

    @Test
    public void bindersAnswerThroughTheRegistry() throws Exception {
        // The registry binder comes from the service's onBind; every other binder is fetched from
        // it by name.
        IBinder registryBinder = Robolectric.buildService(SecurityService.class).create().get().onBind(new Intent());
        ISecurityService registry = ISecurityService.Stub.asInterface(registryBinder);
        ISDKHelperService sdk = ISDKHelperService.Stub.asInterface(registry.getService("SDKHelper"));
        assertEquals(3, sdk.getSDKVersion());
        boolean sendSms = false;
        for (Object o : sdk.getPermissionConfig()) {
            SDKPermission p = (SDKPermission) o;
            // Looks through the whole config for permission 1 in group 0 with default action 1.
            sendSms |= p.permId == 1 && p.group == 0 && p.defaultAction == 1;
        }
        assertTrue(sendSms);
        // a change of a default action is told to the listeners of the other processes
        List<int[]> heard = new ArrayList<int[]>();
        // The listener is registered as process 4242 and the change is made as 4343, so the change
        // comes from a process other than the listener's.
        ShadowBinder.setCallingPid(4242);
        sdk.registerDefaultActionListener(new IDefaultActionListener.Stub() {
            public IBinder asBinder() {
                return this;
            }

            public void OnDefaultActionChanged(int permField, int action) {
                heard.add(new int[] { permField, action });
            }
        });
        ShadowBinder.setCallingPid(4343);
        try {
            sdk.setDefaultAction(8192, 0);
            Host.settle(100);
            // Exactly one notice, carrying permission 8192 and the new action 0.
            assertEquals(1, heard.size());
            assertArrayEquals(new int[] { 8192, 0 }, heard.get(0));
        } finally {
            // Action 2 is put back and the calling pid reset even when an assertion fails, since
            // both outlive this test.
            sdk.setDefaultAction(8192, 2);
            ShadowBinder.reset();
        }

        // as an app in another process: the registry's hips binder, through parcels; permission 1 << 31
        // denied is reported as the unsigned bit
        IBinder hips = registry.getService("hips");
        transact(hips, 8, APP, 1 << 31);
        transact(hips, 11, APP, 1 << 31, 0);
        // The reply is read in field order: a leading 1, the package, two ints and two longs
        // skipped, then the denied mask as a long.
        Parcel reply = transact(hips, 14, APP);
        assertEquals(1, reply.readInt());
        assertEquals(APP, reply.readString());
        reply.readInt();
        reply.readInt();
        reply.readLong();
        reply.readLong();
        // As an int, 1 << 31 is -2147483648; read back as a long it must be 2147483648
        // (0x80000000), not a sign-extended negative value.
        assertEquals(0x80000000L, reply.readLong());

        Parcel records = transact(hips, 12, 0, 0, 0);
        // The records reply is a string array that must include the app's package.
        assertTrue(java.util.Arrays.asList(records.createStringArray()).contains(APP));
    }

    @Test
    public void aListenerThatUnregistersFromItsCallbackDoesNotStall() throws Exception {
        // A fresh SDKHelperService, so this listener is the only one registered.
        SDKHelperService sdk = new SDKHelperService(RuntimeEnvironment.getApplication());
        boolean[] done = new boolean[1];
        sdk.registerDefaultActionListener(new IDefaultActionListener.Stub() {
            public IBinder asBinder() {
                return this;
            }

            public void OnDefaultActionChanged(int permField, int action) {
                // a client's own binder thread unregisters while the callback waits for it
                Thread t = new Thread(() -> {
                    try {
                        sdk.unregisterDefaultActionListener(this);
                    } catch (Exception e) {
                    }
                });
                t.start();
                try {
                    // Waits up to 2 s; if the unregister is still blocked by then, the thread is
                    // alive and done stays false.
                    t.join(2000);
                } catch (InterruptedException e) {
                }
                done[0] = !t.isAlive();
            }
        });
        // This broadcast makes the service run its listeners, as the check of done after settling
        // shows.
        LocalBroadcastManager.getInstance().sendBroadcast(new Intent("com.zenralix.security.intent.default_action")
                .putExtra("pid", 1).putExtra("permId", 8192).putExtra("action", 3));
        Host.settle(100);
        assertTrue(done[0]);
    }

    /** A permission masked out of the active table still takes a default action, and a trusted app's call on it is let through. */
    @Test
    public void aMaskedPermissionTakesItsDefaultAndLetsTrustedAppsThrough() {
        // Masks permission 8192 out of the active table; the finally block clears the mask
        // whatever the assertions do.
        Permission.setDisabledPermissions(8192);
        try {
            Permission.setDefaultAction(8192, 1);
            // A trusted app's action on the masked permission is 3, letting the call through, even
            // though the default was just set to 1.
            assertEquals(3, new AppPermission(HIPSPersistProto.Permission.newBuilder().setTrust(true).build()).getAction(8192));
        } finally {
            Permission.setDisabledPermissions(0);
        }
        // The default set while the permission was masked is kept after the mask is cleared.
        assertEquals(1, Permission.getAllPermissions().getPermissionByType(8192).getDefaultAction());
        // Puts the default back to 3 after the check.
        Permission.setDefaultAction(8192, 3);
    }

    private static Parcel transact(IBinder binder, int code, Object... args) throws Exception {
        // Writes the interface token first, then each argument as a string or an int; any other
        // argument type fails the Integer cast.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.zenralix.security.service.privacy.IHIPSServiceEx");
        for (Object a : args) {
            if (a instanceof String) {
                data.writeString((String) a);
            } else {
                data.writeInt((Integer) a);
            }
        }
        // A false result from transact fails the test before the reply is read.
        assertTrue(binder.transact(code, data, reply, 0));
        // Rewinds the reply to its start. readException rethrows any exception the service wrote
        // and leaves the position at the first result.
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    @Test
    public void receiversSwitchTheEngineAndServeTheFirewall() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        await(() -> HipsHost.controller);
        int uid = context.getPackageManager().getApplicationInfo(APP, 0).uid;

        Bundle[] result = new Bundle[1];
        // The ordered broadcast's final receiver; it gets the result extras after the program's
        // receivers have filled them.
        BroadcastReceiver last = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result[0] = getResultExtras(true);
            }
        };
        context.sendOrderedBroadcast(new Intent(PrivacyIntents.ACTION_QUERY), null, last, null, Activity.RESULT_OK,
                null, null);
        Host.settle(100);
        int[] uids = result[0].getIntArray(PrivacyIntents.EXTRA_UIDS);
        // The uid list ends with -1, which the search leaves out. binarySearch needs the uids
        // before it to be sorted.
        assertEquals(-1, uids[uids.length - 1]);
        int at = java.util.Arrays.binarySearch(uids, 0, uids.length - 1, uid);
        // The app's value for permission 128 sits at the same index in EXTRA_VALUES_128.
        assertEquals(2, result[0].getIntArray(PrivacyIntents.EXTRA_VALUES_128)[at]);

        Bundle levels = new Bundle();
        levels.putIntArray(PrivacyIntents.EXTRA_UIDS, new int[] { uid });
        // Each applied value is stored as one more, as the asserts show: 0 for 128 becomes action
        // 1, and 1 for 256 becomes action 2.
        levels.putIntArray(PrivacyIntents.EXTRA_VALUES_128, new int[] { 0 });
        levels.putIntArray(PrivacyIntents.EXTRA_VALUES_256, new int[] { 1 });
        context.sendOrderedBroadcast(new Intent(PrivacyIntents.ACTION_APPLY), null, last, null, Activity.RESULT_OK,
                null, levels);
        Host.settle(100);
        AppPermission perm = HIPSService.getSDKHelper().getPermission(APP);
        assertEquals(1, perm.getAction(128));
        assertEquals(2, perm.getAction(256));

        // A real broadcast that switches the engine off also stores enable_hips_service as false.
        context.sendBroadcast(new Intent("com.zenralix.security.intent.hips_service").putExtra("enabled", false));
        Host.settle(100);
        assertFalse(Configuration.getBoolean("enable_hips_service"));
        await(() -> HipsHost.controller == null);
        // the receiver stays on to hear the switch back on
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, HIPSReceiver.class)));

        // The contacts query is answered with no rows but with the requested columns.
        Cursor contacts = context.getContentResolver().query(Uri.parse("content://com.android.contacts/contacts"),
                new String[] { "_id", "display_name" }, null, null, null);
        assertEquals(0, contacts.getCount());
        assertArrayEquals(new String[] { "_id", "display_name" }, contacts.getColumnNames());
    }

    @Test
    public void adBlockRequestsSetEachActionAndTheSignatureListKeepsItsVersion() throws Exception {
        IHIPSController core = await(() -> HipsHost.controller);
        // Each requested value maps to one adware action: 0 to OVERLAYED, -1 to WHITELISTED and 1
        // to BLOCKED.
        core.requestAdBlockConfigChange(APP, 0);
        assertEquals(HIPSPersistProto.Adware.Action.OVERLAYED, HIPSService.getSDKHelper().getAdware(APP).toAdware().getAction());
        core.requestAdBlockConfigChange(APP, -1);
        assertEquals(HIPSPersistProto.Adware.Action.WHITELISTED, HIPSService.getSDKHelper().getAdware(APP).toAdware().getAction());
        core.requestAdBlockConfigChange(APP, 1);
        assertEquals(HIPSPersistProto.Adware.Action.BLOCKED, HIPSService.getSDKHelper().getAdware(APP).toAdware().getAction());

        Context context = RuntimeEnvironment.getApplication();
        // Building the signature database from a null input still gives built-in version 1.
        HIPSPersistProto.SignatureDatabase db = new SDKCallbacks(context).OnSignatureDatabaseInitialize(context, null);
        assertEquals(1L, db.getBuiltInVersion());
    }
}
