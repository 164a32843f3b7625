package com.zenralix.security.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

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

    public static boolean isMIUIV5() {
        return false;
    }
}
