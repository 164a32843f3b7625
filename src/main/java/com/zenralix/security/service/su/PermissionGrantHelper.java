/*
 * Static helpers that grant runtime or install permissions to fixed packages, or let a caller
 * change per-app permission modes, each guarded by its own check. grantPermission and
 * grantSogouPermission grant runtime permissions on API 23 and later. grantLeCastPermission first
 * matches the target's signing certificate. grantVrAppPermission and setAutoStart judge the caller
 * by Binder.getCallingUid, which names the remote caller only during an incoming binder call.
 * setAutoStart accepts a package either through a system-package allowlist or by matching the
 * SHA-256 fingerprint of its signing certificate against a stored one.
 */
package com.zenralix.security.service.su;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.zenralix.security.LBEApplication;
import com.zenralix.security.service.PermissionManagerService;
import com.miui.permission.PermissionCompat;
import com.miui.permission.PermissionManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no state: every method is static and queries the package manager fresh on each call.
 */
public class PermissionGrantHelper {
    private static final String TAG = "GrantPermission";

    private final static String GUARD_PROVIDER = "com.miui.guardprovider";
    private final static String SOGOU = "com.sohu.inputmethod.sogou.xiaomi";

    private final static String PKG_LE_CAST = "com.hpplay.happycast";
    /**
     * Hex text of the certificate the PKG_LE_CAST package must be signed with; the Signature
     * constructor parses it as hex.
     */
    private static String LE_SIGN = "3082027b308201e4a003020102020453247df7300d06092a864886f70d0101050500308181310f300d06035504060c06e4b8ade59bbd310f300d06035504080c06e5b9bfe4b89c310f300d06035504070c06e6b7b1e59cb3310f300d060355040a0c06e5ae9de5ae8931273025060355040b0c1ee6b7b1e59cb3e4b990e692ade7a791e68a80e69c89e99990e585ace58fb83112301006035504030c09e99988e994a1e58d8e301e170d3134303331353136323131315a170d3434303330373136323131315a308181310f300d06035504060c06e4b8ade59bbd310f300d06035504080c06e5b9bfe4b89c310f300d06035504070c06e6b7b1e59cb3310f300d060355040a0c06e5ae9de5ae8931273025060355040b0c1ee6b7b1e59cb3e4b990e692ade7a791e68a80e69c89e99990e585ace58fb83112301006035504030c09e99988e994a1e58d8e30819f300d06092a864886f70d010101050003818d0030818902818100897f7b7f693b583d17f208f6b69a8cd5b7f8eb44e4b8a4fcb1cea671e8d2af0ecfd49625f3326aa83f7b46ff27bb0dc46a988e98281c1788ec1356818dd7ac5ee84527d80175c012c42eea4ca55a67214ee8e3fe81a21096a04bb45e58e359ab0e9bc31a1bf90d7f3b31a9fee52606349ca4e2d8b6cbe6317e8c6e78954089990203010001300d06092a864886f70d0101050500038181007046333c519f87b92f5e4c40668e10eb08ef557eef22a366e90892a666462c09932a4e517e2ae09ac275a4318142c3689f68e564b40e601e97cb07e75e3a3ba438f36802298d2b686b9475db4074858be17f4dbaf0d0f70c9098ad51dca99ec3a1104317c75a3fcc65a29be79b1d78f2c12d0f0c0dbe874631e95bb6e6575842";
    // grants the guard provider its runtime permissions
    public static void grantPermission(Context context) {

        // Runtime permission grants exist only from API 23 onward; on older releases the method
        // does nothing.
        if (Build.VERSION.SDK_INT >= 23) {
            PackageManager pm = context.getPackageManager();
            ArrayList<String> permissions = new ArrayList<String>();
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            permissions.add("android.permission.READ_SMS");
            permissions.add("android.permission.READ_PHONE_STATE");
            permissions.add("android.permission.READ_CONTACTS");

            UserHandle userHandle = new UserHandle(context.getUserId());
            // A single try wraps the whole loop, so the first failing grant stops the remaining
            // ones from being attempted.
            try {
                for (String p : permissions) {
                    PermissionCompat.grantRuntimePermission(pm, GUARD_PROVIDER, p, userHandle);
                }
            } catch (Exception e) {
                Log.e(TAG, " grant error ", e);
            }
        }
    }


    // grants the Sogou input method its runtime permissions while storage access is not granted yet
    public static void grantSogouPermission() {
        // Uses the application context, so the grants go to the application's own user.
        Context context = LBEApplication.getApplication();
        if (Build.VERSION.SDK_INT >= 23) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo pkgInfo = pm.getApplicationInfo(SOGOU, 0);   //如果没安装，里面会抛出NameNotFoundException
                if (pkgInfo == null) {
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, " getApplicationInfo error ", e);
                return;
            }
            // Storage read access serves as the marker: if it is already granted, none of the five
            // permissions is granted again.
            if (pm.checkPermission("android.permission.READ_EXTERNAL_STORAGE", SOGOU) != PackageManager.PERMISSION_GRANTED) {
                ArrayList<String> permissions = new ArrayList<String>();
                permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                permissions.add("android.permission.READ_PHONE_STATE");
                permissions.add("android.permission.ACCESS_FINE_LOCATION");
                permissions.add("android.permission.ACCESS_COARSE_LOCATION");

                UserHandle userHandle = new UserHandle(context.getUserId());
                try {
                    for (String p : permissions) {
                        PermissionCompat.grantRuntimePermission(pm, SOGOU, p, userHandle);
                    }
                } catch (Exception e) {
                    Log.e(TAG, " grant error ", e);
                }
            }
        }
    }


    public static void grantLeCastPermission(){
        Context context = LBEApplication.getApplication();
        PackageManager packageManager = context.getPackageManager();
        try {
            // A missing package throws NameNotFoundException, which is caught and logged below, so
            // nothing is granted.
            PackageInfo pkgInfo = packageManager.getPackageInfo(PKG_LE_CAST, PackageManager.GET_SIGNATURES);
            if (pkgInfo == null){
                return ;
            }

            Signature needSign = new Signature(LE_SIGN);
            // Only the first signature is compared, so any additional signature on the package is
            // not checked.
            Signature sign = pkgInfo.signatures[0];
            if (!needSign.equals(sign)){
                Log.w(TAG,"signatrues error");
                return ;
            }

            // The CAPTURE_AUDIO_OUTPUT grant goes through the system service named "security",
            // cast to miui.security.SecurityManager, as an install permission.
            miui.security.SecurityManager securityManager = (miui.security.SecurityManager)context.getSystemService("security");
            securityManager.grantInstallPermission(PKG_LE_CAST,
                    "android.permission.CAPTURE_AUDIO_OUTPUT");
        } catch (Exception e) {
            Log.e(TAG, " grantLeCastPermission error ", e);
        }

    }


    /**
     * Lets a caller signed with this app's certificate set mode 3 for the package named in extras
     * "pkg", for up to four permissions and only those the package requests in its manifest.
     */
    public static void grantVrAppPermission(Bundle extras) {
        if (extras == null) {
            throw new miui.reflect.IllegalArgumentException("extras is null");
        }
        String pkg = extras.getString("pkg");
        if(TextUtils.isEmpty(pkg)) {
            throw new miui.reflect.IllegalArgumentException("pkg is null");
        }
        Context context = LBEApplication.getApplication();
        // The first package of the calling uid must have signatures matching this app, so a uid
        // with several shared packages is judged by packageNames[0] alone; a uid with no packages
        // returns silently without an exception.
        int uid = Binder.getCallingUid();
        PackageManager packageManager = context.getPackageManager();
        String packageNames[] = packageManager.getPackagesForUid(uid);
        if(packageNames == null || packageNames.length == 0) {
            return;
        }
        int sigCode = packageManager.checkSignatures(context.getPackageName(), packageNames[0]);
        if (sigCode != PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException("permission denied sign");
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageInfo", e);
            return;
        }
        // requestedPermissions is null when the manifest requests nothing, and then no permission
        // is set.
        String permissions[] = packageInfo.requestedPermissions;
        if (permissions != null) {
            List<String> reqPerms = Arrays.asList(permissions);
            // Each permission name is paired with the PermissionManager id passed beside it; each
            // id has a single bit set, and the largest needs a long.
            setApplicationPermission(context, 0x1000, "android.permission.CAMERA", pkg, reqPerms);
            setApplicationPermission(context, 0x20000, "android.permission.RECORD_AUDIO", pkg, reqPerms);
            setApplicationPermission(context, 0x20, "android.permission.ACCESS_COARSE_LOCATION", pkg, reqPerms);
            setApplicationPermission(context, 0x200000000000L, "android.permission.WRITE_EXTERNAL_STORAGE", pkg, reqPerms);
        }
    }

    /**
     * Applies mode 3 for permId only when name is among the package's requested permissions;
     * otherwise the call does nothing.
     */
    private static void setApplicationPermission(Context context, long permId, String name, String pkg,
            List<String> reqPerms) {
        if (reqPerms.contains(name)) {
            PermissionManager.getInstance(context).setApplicationPermission(permId, 3, pkg);
        }
    }



    /**
     * Sets the auto-start mode through setMode with op 50 for the package in extras "pkg": a
     * "status" of true maps to mode 0, while false or absent maps to mode 1. An empty pkg does
     * nothing.
     */
    public static void setAutoStart(Bundle extras,Context context){
        int uid = Binder.getCallingUid();
        String pkg = extras.getString("pkg");
        boolean open = extras.getBoolean("status", false);
        if(!TextUtils.isEmpty(pkg)){
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "NameNotFoundException " + pkg);
            }
            // Caller and target must share an app id, whatever the user: UserHandle.getAppId keeps
            // uid % 100000, so a caller uid of 1010123 (user 10) and a package uid of 10123 both
            // give 10123 and pass. A package that is not found also ends here with a
            // SecurityException.
            if (packageInfo == null || UserHandle.getAppId(uid) != UserHandle.getAppId(packageInfo.applicationInfo.uid)) {
                throw new SecurityException("setAutoStart");
            }
            boolean isSystemPackage = false;
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                isSystemPackage = true;
            }
            // System packages pass directly only if isSystemAllow lists them; any other package,
            // system or not, needs a stored fingerprint and a matching signature, and one without
            // a stored fingerprint is rejected.
            boolean allowed = isSystemPackage && isSystemAllow(pkg);
            if (!allowed) {
                String signatureSHA256 = getAutoStartSignatureSHA256(pkg);

                if (!TextUtils.isEmpty(signatureSHA256)) {
                    String packageSHA256 = getPackageSHA256(packageInfo);
                    allowed = packageSHA256.equals(signatureSHA256);
                } else {
                    throw new SecurityException("setAutoStart");
                }
            }
            if (allowed) {
                int mode  = open?0:1;
                PermissionManagerService managerService = PermissionManagerService.getInstance(context);
                // The mode is applied to the target's own uid from applicationInfo, not to the
                // caller's uid.
                managerService.setMode(50, packageInfo.applicationInfo.uid, pkg, mode, false, true);
            }else{
                throw new SecurityException("setAutoStart");
            }
        }
    }


    /**
     * Fingerprints are uppercase hex bytes joined by colons, the format getPackageSHA256 produces,
     * so a plain String.equals compares them; three of the four listed packages share one
     * fingerprint, and unlisted packages get null.
     */
    public static String getAutoStartSignatureSHA256(String packageName) {
        if("com.xiaomi.router".equals(packageName)){
            return "B0:31:FE:98:A4:DB:B0:D4:D8:26:61:78:7F:25:DE:64:31:82:B3:78:E9:EF:63:2D:8A:DE:A7:5A:AB:58:F2:D8";
        }else if("com.mi.vtalk".equals(packageName)){
            return "C9:00:9D:01:EB:F9:F5:D0:30:2B:C7:1B:2F:E9:AA:9A:47:A4:32:BB:A1:73:08:A3:11:1B:75:D7:B2:14:90:25";
        }else if("com.xiaomi.smarthome".equals(packageName)){
            return "B0:31:FE:98:A4:DB:B0:D4:D8:26:61:78:7F:25:DE:64:31:82:B3:78:E9:EF:63:2D:8A:DE:A7:5A:AB:58:F2:D8";
        }else if("com.xiaomi.channel".equals(packageName)){
            return "B0:31:FE:98:A4:DB:B0:D4:D8:26:61:78:7F:25:DE:64:31:82:B3:78:E9:EF:63:2D:8A:DE:A7:5A:AB:58:F2:D8";
        }else {
            return null;
        }
    }

    /**
     * Returns true for exactly one package name; other system packages fall through to the
     * fingerprint check.
     */
    private static boolean isSystemAllow(String packageName){
        if("com.miui.virtualsim".equals(packageName)){
            return true;
        }else{
            return false;
        }
    }

    private static String getPackageSHA256(PackageInfo packageInfo) {
        // If hashing throws, this initial value is returned unchanged and the comparison in
        // setAutoStart fails.
        String sha256 = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
            // Hashes only the encoded bytes of the first signing certificate.
            messageDigest.update(packageInfo.signatures[0].toByteArray());
            StringBuilder sha256Build = new StringBuilder();
            byte[] digest = messageDigest.digest();
            for (int index = 0; index < digest.length; ++index) {
                if (index > 0) {
                    sha256Build.append(":");
                }
                int v = digest[index] & 255;
                // Adding 256 forces three hex digits, so dropping the first digit keeps any
                // leading zero: byte 0x0A gives 10, then 266, then "10a", then "0a", which is
                // uppercased to "0A" later.
                String hex = Integer.toString(v + 256, 16).substring(1);
                sha256Build.append(hex);
            }
            sha256 = sha256Build.toString().toUpperCase();
        } catch (Exception err) {
        }
        return sha256;
    }

}
