package com.miui.permission;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class StaticGroup {
    public static final List<Long> mCallandContactPermissionList = new ArrayList();
    public static final List<Long> mSMSandMMSPermissionList = new ArrayList();

    static {
        mSMSandMMSPermissionList.add(Long.valueOf(1L));
        mSMSandMMSPermissionList.add(Long.valueOf(4L));
        mSMSandMMSPermissionList.add(Long.valueOf(268435456L));
        mSMSandMMSPermissionList.add(Long.valueOf(9007199254740992L));
        mSMSandMMSPermissionList.add(Long.valueOf(524288L));
        mSMSandMMSPermissionList.add(Long.valueOf(262144L));
        mSMSandMMSPermissionList.add(Long.valueOf(536870912L));
        mCallandContactPermissionList.add(Long.valueOf(2L));
        mCallandContactPermissionList.add(Long.valueOf(8L));
        mCallandContactPermissionList.add(Long.valueOf(2147483648L));
        mCallandContactPermissionList.add(Long.valueOf(16L));
        mCallandContactPermissionList.add(Long.valueOf(1073741824L));
        if (Build.VERSION.SDK_INT >= 23) {
            mCallandContactPermissionList.add(Long.valueOf(1125899906842624L));
        }
    }
}
