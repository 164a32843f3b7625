package com.miui.authmanager.wakepath;

import android.content.pm.PackageParser;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenralix.security.utility.DeviceUtil;

import java.io.File;

public class OverLayWakePathUtil {
    private static final String TAG = "WakePathUtil";

    public static PackageParser.Package scanPackage(String sourcePath, int flags) {
        File scanFile = new File(sourcePath);
        PackageParser.Package pkg = null;
        if (scanFile == null || scanFile.exists()) {
            if (DeviceUtil.IS_DEBUGABLE) {
                Log.d(TAG, "Parsing: " + sourcePath);
            }

            PackageParser packageParser = new PackageParser(scanFile.getPath());
            final DisplayMetrics metrics = new DisplayMetrics();
            pkg = packageParser.parsePackage(scanFile, scanFile.getPath(), metrics, flags);
            if (pkg == null) {
                Log.e(TAG, "scanPackage: parsePackage return null");
            }
        } else {
            Log.e(TAG, "scanPackage: " + sourcePath + " not exists!!");
        }

        return pkg;
    }
}
