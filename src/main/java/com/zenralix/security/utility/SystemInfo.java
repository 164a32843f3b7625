package com.zenralix.security.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;

/** Facts about the device and its network that the gatherers, uploads and syncs read. */
public class SystemInfo {

    /** The folder of the gathered day files. */
    public static String infoPath(Context context) {
        File dir = new File(context.getFilesDir(), "info");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getGlobalDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isWifiNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** A mobile network whose access point goes through a WAP proxy (cmwap, uniwap, 3gwap, ctwap). */
    public static boolean isWapNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        String apn = info.getExtraInfo();
        return apn != null && apn.toLowerCase().contains("wap");
    }

    /** A dotted version name as one number, a byte per part: "2.1.3" is 0x02010300. */
    public static int convertVersion(String versionName) {
        String[] parts = versionName == null ? new String[0] : versionName.split("\\.");
        int version = 0;
        for (int i = 0; i < 4; i++) {
            String digits = i < parts.length ? parts[i].replaceAll("[^0-9].*", "") : "";
            version = (version << 8) | (digits.isEmpty() ? 0 : Integer.parseInt(digits) & 0xff);
        }
        return version;
    }

    /** "wifi", the mobile network's kind (e.g. "LTE"), or "none". */
    public static String getNetworkType(Context context, TelephonyManager telephonyManager) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        return info.getSubtypeName() == null || info.getSubtypeName().isEmpty() ? "mobile" : info.getSubtypeName();
    }

    /** The maker's UI of version 5, as the build's properties name it. */
    public static boolean isMIUIV5() {
        return "V5".equals(android.os.SystemProperties.get("ro.miui.ui.version.name", ""));
    }
}
