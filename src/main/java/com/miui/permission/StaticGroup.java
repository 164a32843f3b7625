/*
 * Builds two fixed groups of permission ids once, when the class loads: one for SMS and MMS, one
 * for calls and contacts. Both lists are public mutable ArrayLists shared by every caller.
 */
package com.miui.permission;

import android.os.Build;

import com.zenralix.security.service.provider.Permissions;

import java.util.ArrayList;
import java.util.List;

public class StaticGroup {
    public static final List<Long> mCallandContactPermissionList = new ArrayList<>();
    public static final List<Long> mSMSandMMSPermissionList = new ArrayList<>();

    static {
        // Seven ids in insertion order, one of them a raw literal rather than a named Permissions
        // constant.
        mSMSandMMSPermissionList.add(Permissions.PERM_ID_SENDSMS);
        mSMSandMMSPermissionList.add(Permissions.PERM_ID_SMSDB);
        mSMSandMMSPermissionList.add(Permissions.PERM_ID_READSMS);
        mSMSandMMSPermissionList.add(9007199254740992L);
        mSMSandMMSPermissionList.add(Permissions.PERM_ID_SENDMMS);
        mSMSandMMSPermissionList.add(Permissions.PERM_ID_MMSDB);
        mSMSandMMSPermissionList.add(Permissions.PERM_ID_READMMS);
        mCallandContactPermissionList.add(Permissions.PERM_ID_CALLPHONE);
        mCallandContactPermissionList.add(Permissions.PERM_ID_CONTACT);
        mCallandContactPermissionList.add(Permissions.PERM_ID_READCONTACT);
        mCallandContactPermissionList.add(Permissions.PERM_ID_CALLLOG);
        mCallandContactPermissionList.add(Permissions.PERM_ID_READCALLLOG);
        // The sixth call-and-contact id is added only on API 23 and above, so older releases get
        // five entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mCallandContactPermissionList.add(1125899906842624L);
        }
    }
}
