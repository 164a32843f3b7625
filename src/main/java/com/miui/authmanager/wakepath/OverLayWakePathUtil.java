/*
 * Parses the package file at a path into a PackageParser.Package using the caller's flags. It
 * returns null and logs an error when the file does not exist, when parsing throws, or when the
 * parser hands back null; debuggable builds also log each path parsed.
 */
package com.miui.authmanager.wakepath;

import android.content.pm.PackageParser;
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

            PackageParser packageParser = new PackageParser();
            try {
                pkg = packageParser.parsePackage(scanFile, flags);
            } catch (PackageParser.PackageParserException e) {
                Log.e(TAG, "scanPackage: " + e);
            }
            if (pkg == null) {
                Log.e(TAG, "scanPackage: parsePackage return null");
            }
        } else {
            Log.e(TAG, "scanPackage: " + sourcePath + " not exists!!");
        }

        // Null here covers every failure case, so callers must check it.
        return pkg;
    }
}
