/*
 * Builds a fixed catalog of Permission entries once, when the class loads, and exposes it through
 * static getters. Each entry has a single-bit long id and is tied to one or more int ops. The
 * static initializer adds entries according to SDK level, the miui build kind and NFC
 * availability. On international builds at SDK 23 or later it drops entries carrying flag 32 and
 * keeps their ops in sRuntimeOps. It then indexes the remaining entries by id and by op and ORs
 * their ids into sEffectivePermissions, so all static state is complete before any method can run.
 */
package com.zenralix.security.service;

import android.app.ActivityThread;
import android.app.Application;
import android.nfc.NfcAdapter;
import android.os.Build.VERSION;
import android.util.Log;

import com.zenralix.security.bean.Permission;
import com.zenralix.security.bean.PermissionGroup;

import java.util.ArrayList;
import java.util.HashMap;

import miui.os.Build;
import miui.util.FeatureParser;

public class PermissionConfiguration {
    /**
     * Shared zero-length result of permissonToOps, so callers get an empty array instead of null
     * for an unknown id or an entry without ops.
     */
    private static final int[] EMPTY_OPS = new int[0];
    public static final ArrayList<PermissionGroup> sGroups = new ArrayList();
    /**
     * Holds entries in the order the static block adds them; that order decides which entry wins
     * when the op index sees the same op twice.
     */
    public static final ArrayList<Permission> sPermissions = new ArrayList();
    public static final HashMap<Long, Permission> sIdToPermission = new HashMap();
    /**
     * When several entries share an op, the entry added last is kept, because put replaces the
     * earlier value; many SDK 23 entries use op -1, so -1 maps to the last of them.
     */
    public static final HashMap<Integer, Permission> sOpToPermission = new HashMap();
    /**
     * Stays null unless the SDK is 23 or later and the build is international, so callers of
     * getRuntimeOps must handle null.
     */
    public static ArrayList<Integer> sRuntimeOps = null;
    /**
     * Bitwise OR of the ids of all kept entries that lack flag 1; for example ids 1 and 4 give 5,
     * while the entry with id 512 has flag 1 and never contributes.
     */
    public static long sEffectivePermissions = 0;

    /**
     * Returns the shared list itself, so any change a caller makes is seen by every other caller.
     */
    public static ArrayList<PermissionGroup> getAllGroups() {
        return sGroups;
    }

    public static ArrayList<Permission> getPermissions() {
        return sPermissions;
    }

    public static long getEffectivePermissions() {
        return sEffectivePermissions;
    }

    /**
     * Gives null for an id not in the catalog, including ids of entries dropped on international
     * builds or skipped for the SDK level.
     */
    public static Permission idToPermission(long permissionId) {
        return sIdToPermission.get(permissionId);
    }

    public static Permission opToPermission(int op) {
        return sOpToPermission.get(op);
    }

    /**
     * The five values are the ids given below to the send-SMS (1), call (2), send-MMS (524288),
     * Wi-Fi (2097152) and Bluetooth (4194304) entries; any other id, including a combination such
     * as 3, returns false.
     */
    public static final boolean isAlwaysNoticeInPromptPermission(long permission) {
        return permission == 2 || permission == 1 || permission == 524288 || permission == 2097152 || permission == 4194304;
    }

    public static ArrayList<Integer> getRuntimeOps() {
        return sRuntimeOps;
    }

    static {
        // Build flags are read once into locals and reused by the per-entry default overrides
        // below.
        boolean IS_CTS_BUILD = Build.IS_CTS_BUILD;
        boolean IS_INTERNATIONAL_BUILD = Build.IS_INTERNATIONAL_BUILD;
        // Every entry follows the same steps: construct, set ops, add flags, append. The fourth
        // constructor argument takes only the values 1, 2, 4 and 8, the same values used as group
        // ids at the end of this block.
        Permission p = new Permission(1, R.string.HIPS_Perm_SendSMS, R.string.HIPS_Perm_SendSMS_Desc, 1, 2, 2, "android.permission.SEND_SMS");
        p.setOps(new int[]{20});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        p = new Permission(4, R.string.HIPS_Perm_SMS, R.string.HIPS_Perm_SMS_Desc, 2, 2, 2, "android.permission.WRITE_SMS");
        p.setOps(new int[]{15, 22, 52});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        // 268435456 is 2^28; because every id is a distinct single bit, OR-ing ids into
        // sEffectivePermissions never merges two entries.
        p = new Permission(268435456, R.string.HIPS_Perm_Read_SMS, R.string.HIPS_Perm_Read_SMS_Desc, 2, 2, 2, "android.permission.READ_SMS", "android.permission.RECEIVE_SMS");
        p.setOps(new int[]{14, 16, 17, 21});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        // 9007199254740992L is 2^53 and needs the L suffix. It names the same two permission
        // strings as the previous entry but has its own op and flag 16 instead of 32.
        p = new Permission(9007199254740992L, R.string.HIPS_Perm_read_notification_sms, R.string.HIPS_Perm_read_notification_sms_Desc, 2, 1, 1, "android.permission.READ_SMS", "android.permission.RECEIVE_SMS");
        p.setOps(new int[]{61});
        p.addFlag(Permission.FLAG_NO_ASK);
        sPermissions.add(p);
        p = new Permission(524288, R.string.HIPS_Perm_SendMMS, R.string.HIPS_Perm_SendMMS_Desc, 1, 2, 2, "android.permission.INTERNET");
        p.setOps(new int[]{46});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        p = new Permission(262144, R.string.HIPS_Perm_MMS, R.string.HIPS_Perm_MMS_Desc, 2, 2, 2, "android.permission.WRITE_SMS");
        p.setOps(new int[]{53, 48});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        p = new Permission(536870912, R.string.HIPS_Perm_Read_MMS, R.string.HIPS_Perm_Read_MMS_Desc, 2, 2, 2, "android.permission.READ_SMS", "android.permission.RECEIVE_MMS");
        p.setOps(new int[]{18, 19, 47});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        p = new Permission(2, R.string.HIPS_Perm_Call, R.string.HIPS_Perm_Call_Desc, 1, 2, 2, "android.permission.CALL_PHONE", "android.permission.MODIFY_PHONE_STATE");
        p.setOps(new int[]{13});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        if (VERSION.SDK_INT >= 23) {
            p = new Permission(1125899906842624L, R.string.HIPS_Perm_process_outgoing_calls, R.string.HIPS_Perm_process_outgoing_calls_Desc, 2, 3, 2, "android.permission.PROCESS_OUTGOING_CALLS");
            // Op -1 is used by every entry added only from SDK 23 on; all of them share the -1 key
            // in sOpToPermission.
            p.setOps(new int[]{-1});
            p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
            sPermissions.add(p);
        }
        p = new Permission(8, R.string.HIPS_Perm_Contact, R.string.HIPS_Perm_Contact_Desc, 2, 2, 2, "android.permission.WRITE_CONTACTS");
        p.setOps(new int[]{5});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        // 2147483648 is 2^31 and does not fit in an int, so it must be a long literal; 1073741824
        // (2^30) a few entries below still fits.
        p = new Permission(2147483648L, R.string.HIPS_Perm_Read_Contact, R.string.HIPS_Perm_Read_Contact_Desc, 2, 2, 2, "android.permission.READ_CONTACTS");
        p.setOps(new int[]{4});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        p = new Permission(16, R.string.HIPS_Perm_CallLog, R.string.HIPS_Perm_CallLog_Desc, 2, 2, 2, "android.permission.WRITE_CALL_LOG");
        p.setOps(new int[]{7, 55});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        p = new Permission(1073741824, R.string.HIPS_Perm_Read_Call_Log, R.string.HIPS_Perm_Read_Call_Log_Desc, 2, 2, 2, "android.permission.READ_CALL_LOG");
        p.setOps(new int[]{6});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        p = new Permission(32, R.string.HIPS_Perm_Location, R.string.HIPS_Perm_Location_Desc, 2, 2, 2, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        p.setOps(new int[]{0, 1, 2, 10, 12, 41, 42});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        if (VERSION.SDK_INT >= 23) {
            p = new Permission(64, R.string.HIPS_Perm_PhoneID, R.string.HIPS_Perm_PhoneID_Desc, 2, 3, 3, "android.permission.READ_PHONE_STATE");
            p.setOps(new int[]{-1});
            // The V23 default is changed only on CTS or international builds; other builds keep
            // the value from the constructor.
            if (IS_CTS_BUILD || IS_INTERNATIONAL_BUILD) {
                p.setDefaultActionV23(2);
            }
            p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
            sPermissions.add(p);
        }
        p = new Permission(16777216, R.string.HIPS_Perm_Calendar, R.string.HIPS_Perm_Calendar_Desc, 2, 2, 2, "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        p.setOps(new int[]{8, 9});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        if (VERSION.SDK_INT >= 23) {
            p = new Permission(140737488355328L, R.string.HIPS_Perm_get_accounts, R.string.HIPS_Perm_get_accounts_Desc, 2, 3, 2, "android.permission.GET_ACCOUNTS");
            p.setOps(new int[]{-1});
            p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
            sPermissions.add(p);
        }
        if (VERSION.SDK_INT >= 23) {
            p = new Permission(281474976710656L, R.string.HIPS_Perm_add_voicemail, R.string.HIPS_Perm_add_voicemail_Desc, 2, 3, 2, "com.android.voicemail.permission.ADD_VOICEMAIL");
            p.setOps(new int[]{-1});
            p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
            sPermissions.add(p);
        }
        if (VERSION.SDK_INT >= 23) {
            p = new Permission(562949953421312L, R.string.HIPS_Perm_use_sip, R.string.HIPS_Perm_use_sip_Desc, 2, 3, 2, "android.permission.USE_SIP");
            p.setOps(new int[]{-1});
            p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
            sPermissions.add(p);
        }
        p = new Permission(4096, R.string.HIPS_Perm_VideoRecorder, R.string.HIPS_Perm_VideoRecorder_Desc, 4, 2, 2, "android.permission.CAMERA");
        p.setOps(new int[]{26});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        p = new Permission(131072, R.string.HIPS_Perm_AudioRecorder, R.string.HIPS_Perm_AudioRecorder_Desc, 4, 2, 2, "android.permission.RECORD_AUDIO");
        p.setOps(new int[]{27});
        p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
        sPermissions.add(p);
        if (VERSION.SDK_INT >= 23) {
            p = new Permission(35184372088832L, R.string.HIPS_Perm_External_Storage, R.string.HIPS_Perm_External_Storage_Desc, 4, 3, 3, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
            // Two -1 ops map to the same key, so this entry adds only one key to sOpToPermission.
            p.setOps(new int[]{-1, -1});
            if (IS_CTS_BUILD || IS_INTERNATIONAL_BUILD) {
                p.setDefaultActionV23(2);
            }
            p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
            sPermissions.add(p);
        }
        p = new Permission(8192, R.string.HIPS_Perm_Settings, R.string.HIPS_Perm_Settings_Desc, 8, 3, 3, "android.permission.WRITE_SETTINGS");
        p.setOps(new int[]{23});
        // From SDK 23, both defaults of this entry are overridden regardless of build kind.
        if (VERSION.SDK_INT >= 23) {
            p.setDefaultAction(3);
            p.setDefaultActionV23(1);
        }
        sPermissions.add(p);
        // The mobile connectivity entry exists only below SDK 21, so its id 1048576 is never
        // indexed on newer systems.
        if (VERSION.SDK_INT < 21) {
            p = new Permission(1048576L, R.string.HIPS_Perm_Mobile_Connectivity, R.string.HIPS_Perm_Mobile_Connectivity_Desc, 8, 2, 2, "android.permission.CHANGE_NETWORK_STATE");
            p.setOps(new int[]{45});
            sPermissions.add(p);
        }
        p = new Permission(2097152L, R.string.HIPS_Perm_WIFI_Connectivity, R.string.HIPS_Perm_WIFI_Connectivity_Desc, 8, 2, 2, "android.permission.CHANGE_WIFI_STATE");
        p.setOps(new int[]{43});
        if (IS_INTERNATIONAL_BUILD) {
            p.setDefaultAction(3);
            p.setDefaultActionV23(3);
        }
        sPermissions.add(p);
        p = new Permission(4194304, R.string.HIPS_Perm_Bluetooth_Connectivity, R.string.HIPS_Perm_Bluetooth_Connectivity_Desc, 8, 2, 2, "android.permission.BLUETOOTH_ADMIN");
        p.setOps(new int[]{44});
        if (IS_INTERNATIONAL_BUILD) {
            p.setDefaultAction(3);
            p.setDefaultActionV23(3);
        }
        sPermissions.add(p);
        if (VERSION.SDK_INT >= 23) {
            // The NFC entry needs the current application; when it is null the entry is skipped,
            // even if the support_nfc feature flag is set.
            Application app = ActivityThread.currentApplication();
            if (app != null) {
                NfcAdapter nfcAdapter = null;
                try {
                    nfcAdapter = NfcAdapter.getDefaultAdapter(app);
                } catch (Exception e) {
                    Log.e("PermissionConfiguration", "Nfc init error ", e);
                }
                if (nfcAdapter != null || FeatureParser.getBoolean("support_nfc", false)) {
                    p = new Permission(2251799813685248L, R.string.HIPS_Perm_process_nfc, R.string.HIPS_Perm_process_nfc_Desc, 8, 2, 2, "android.permission.NFC");
                    p.setOps(new int[]{-1});
                    sPermissions.add(p);
                }
            }
        }
        p = new Permission(4503599627370496L, R.string.HIPS_Perm_install_shortcut, R.string.HIPS_Perm_install_shortcut_Desc, 8, 2, 2, "com.android.launcher.permission.INSTALL_SHORTCUT");
        p.setOps(new int[]{60});
        // Unlike the Wi-Fi and Bluetooth overrides, this one applies on non-international builds.
        if (!IS_INTERNATIONAL_BUILD) {
            p.setDefaultAction(1);
            p.setDefaultActionV23(1);
        }
        sPermissions.add(p);
        // No permission strings are passed, so this entry is tied to the system only through its
        // op.
        p = new Permission(36028797018963968L, R.string.HIPS_Perm_show_when_locked, R.string.HIPS_Perm_show_when_locked_Desc, 8, 1, 1);
        p.setOps(new int[]{63});
        if (IS_INTERNATIONAL_BUILD || IS_CTS_BUILD) {
            p.setDefaultAction(3);
            p.setDefaultActionV23(3);
        }
        p.addFlag(Permission.FLAG_ALWAY_ADD);
        p.addFlag(Permission.FLAG_NO_ASK);
        sPermissions.add(p);
        p = new Permission(72057594037927936L, R.string.HIPS_Perm_background_start_activity, R.string.HIPS_Perm_background_start_activity_Desc, 8, 3, 3);
        p.setOps(new int[]{64});
        p.addFlag(Permission.FLAG_ALWAY_ADD);
        p.addFlag(Permission.FLAG_NO_ASK);
        sPermissions.add(p);
        p = new Permission(33554432, R.string.HIPS_Perm_SystemAlert, R.string.HIPS_Perm_SystemAlert_Desc, 8, 1, 1, "android.permission.SYSTEM_ALERT_WINDOW");
        p.setOps(new int[]{24});
        p.addFlag(Permission.FLAG_NO_ASK);
        sPermissions.add(p);
        if (VERSION.SDK_INT >= 23) {
            p = new Permission(70368744177664L, R.string.HIPS_Perm_Body_Sensors, R.string.HIPS_Perm_Body_Sensors_Desc, 2, 3, 3, "");
            p.setOps(new int[]{-1});
            p.addFlag(Permission.FLAG_HIDE);
            if (IS_CTS_BUILD) {
                p.setDefaultActionV23(2);
            }
            p.addFlag(Permission.FLAG_RUNTIME_PERMISSION);
            sPermissions.add(p);
        }
        p = new Permission(16384, R.string.HIPS_Perm_AutoStart, R.string.HIPS_Perm_AutoStart_Desc, 2, 1, 1);
        p.setOps(new int[]{50});
        p.addFlag(Permission.FLAG_HIDE);
        p.addFlag(Permission.FLAG_ALWAY_ADD);
        sPermissions.add(p);
        p = new Permission(18014398509481984L, R.string.HIPS_Perm_get_tasks, R.string.HIPS_Perm_get_tasks_Desc, 2, 1, 1, "android.permission.GET_TASKS");
        p.addFlag(Permission.FLAG_HIDE);
        p.setOps(new int[]{62});
        sPermissions.add(p);
        p = new Permission(288230376151711744L, R.string.HIPS_Perm_service_foreground, R.string.HIPS_Perm_service_foreground_Desc, 2, 1, 1);
        p.setOps(new int[]{66});
        p.addFlag(Permission.FLAG_HIDE);
        p.addFlag(Permission.FLAG_ALWAY_ADD);
        p.addFlag(Permission.FLAG_NO_ASK);
        if (IS_INTERNATIONAL_BUILD) {
            p.setDefaultAction(3);
            p.setDefaultActionV23(3);
        }
        sPermissions.add(p);
        p = new Permission(512, R.string.HIPS_Perm_ROOT, R.string.HIPS_Perm_ROOT_Desc, 2, 1, 1);
        p.addFlag(Permission.FLAG_HIDE);
        p.addFlag(Permission.FLAG_DYNAMIC_PERMISSION);
        sPermissions.add(p);
        // On international builds, runtime permissions (flag 32) are dropped and their ops collected instead
        if (VERSION.SDK_INT >= 23 && Build.IS_INTERNATIONAL_BUILD) {
            // The international check reads Build.IS_INTERNATIONAL_BUILD directly, the same value
            // as the local. This block must run before the indexing loop so dropped entries never
            // reach either map or the effective mask.
            sRuntimeOps = new ArrayList();
            // Matches are collected first and removed in a second loop, because removing from
            // sPermissions inside its own for-each would throw ConcurrentModificationException.
            ArrayList<Permission> deletes = new ArrayList();
            for (Permission permission : sPermissions) {
                if ((permission.getFlags() & Permission.FLAG_RUNTIME_PERMISSION) != 0) {
                    deletes.add(permission);
                    int[] ops = permission.getOps();
                    // Entries that never called setOps, such as the one with id 512, may return
                    // null here and are skipped.
                    if (ops != null) {
                        for (int op : ops) {
                            // An op can appear more than once; the two -1 ops of the storage
                            // entry, for instance, are both added.
                            sRuntimeOps.add(Integer.valueOf(op));
                        }
                    }
                }
            }
            for (Permission permission : deletes) {
                sPermissions.remove(permission);
            }
        }
        // Builds both indexes and the mask from the kept entries only; the id map assumes ids are
        // unique, since a repeated id would replace the earlier entry.
        for (Permission permission : sPermissions) {
            long id = permission.getId();
            sIdToPermission.put(id, permission);
            if ((permission.getFlags() & Permission.FLAG_HIDE) == 0) {
                // Because ids are single bits, the mask tells which entries are active; for
                // example, testing id 32 against it shows whether location is kept.
                sEffectivePermissions |= id;
            }
            int[] ops = permission.getOps();
            if (ops != null) {
                for (int op : ops) {
                    sOpToPermission.put(op, permission);
                }
            }
        }
        // Groups are added after the permissions, always in this fixed order of ids 1, 2, 4, 8.
        sGroups.add(new PermissionGroup(1, R.string.permission_group_title_charges_related));
        sGroups.add(new PermissionGroup(2, R.string.permission_group_title_privacy_related));
        sGroups.add(new PermissionGroup(4, R.string.permission_group_title_media_related));
        sGroups.add(new PermissionGroup(8, R.string.permission_group_title_settings_related));
    }

    /**
     * Looks up the entry by id and returns its ops. For example, id 32 gives {0, 1, 2, 10, 12, 41,
     * 42}, but on an international SDK 23 build that entry is dropped and the same call returns
     * EMPTY_OPS.
     */
    public static int[] permissonToOps(long permissionId) {
        Permission p = sIdToPermission.get(permissionId);
        int[] ops = p != null ? p.getOps() : null;
        if (ops == null) {
            return EMPTY_OPS;
        }
        return ops;
    }
}
