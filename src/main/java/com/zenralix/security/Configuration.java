/*
 * Reads and writes the program's settings in one private SharedPreferences file, fetched afresh
 * from the application on each call, so it needs LBEApplication's instance set before first use.
 * Static typed getters and setters do the storing; the instance methods wrap them with fixed keys,
 * per-user key suffixes and fallback values. Each write commits at once, and listeners added
 * through addListener hear of later changes.
 */
package com.zenralix.security;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The program's one settings store, kept in the shared preferences "configuration".
 * Keys read as on when never set: enable_hips_service, allow_connect_network.
 */
public class Configuration {
    private static final String PREFS_NAME = "configuration";
    private static final Configuration sInstance = new Configuration();

    public static Configuration getInstance() {
        return sInstance;
    }

    private static SharedPreferences prefs() {
        return LBEApplication.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the two named keys default to true; every other boolean reads false until set.
     */
    private static boolean defaultOf(String key) {
        return "enable_hips_service".equals(key) || "allow_connect_network".equals(key);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, defaultOf(key));
    }

    public static void setBoolean(String key, boolean value) {
        // commit writes synchronously, so the value is stored by the time the call returns.
        prefs().edit().putBoolean(key, value).commit();
    }

    /**
     * Unset longs read 0, so a wake-path update time that was never stored is 0.
     */
    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    /**
     * Unset strings read null, which the URL getters below turn into their built-in defaults.
     */
    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).commit();
    }

    /** The listener is told the key of each setting that changes. */
    public static void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * enable_su_service is not among the keys that default to true, so it reads false until this
     * stores it.
     */
    public void setEnableSuService(boolean enabled) {
        setBoolean("enable_su_service", enabled);
    }

    /** The upload server of the gathered day records; this machine unless set ("upload_url"). */
    public String getUploadUrl() {
        String url = getString("upload_url");
        return url == null ? "http://127.0.0.1/upload" : url;
    }

    /** The crash-report server; this machine unless set ("crash_report_url"). */
    public String getCrashReportUrl() {
        String url = getString("crash_report_url");
        return url == null ? "http://127.0.0.1/report/error_report.action" : url;
    }

    /** The cloud-suggestion server of app permissions; this machine unless set ("recommend_perm_url"). */
    public String getRecommendPermUrl() {
        String url = getString("recommend_perm_url");
        return url == null ? "http://127.0.0.1/recommend" : url;
    }

    /** The wake-path server; this machine unless set ("wakepath_server_url"). */
    public String getWakePathServerUrl() {
        String url = getString("wakepath_server_url");
        return url == null ? "http://127.0.0.1/auth/wakes" : url;
    }

    public long getWakePathUpdateTime() {
        return getLong("wakepath_update_time");
    }

    public void setWakePathUpdateTime(long time) {
        setLong("wakepath_update_time", time);
    }

    /**
     * The user id is appended to the key, so each user keeps its own version: user 10 reads
     * preset_wakepath_data_version_10.
     */
    public int getPresetWakePathDataVersion(int userId) {
        return getInt("preset_wakepath_data_version_" + userId, 0);
    }

    public void setPresetWakePathDataVersion(int version, int userId) {
        setInt("preset_wakepath_data_version_" + userId, version);
    }

    /**
     * The int is boxed on return, so the result is never null; an unset version is 0.
     */
    public Integer getWakePathDataVersion(int userId) {
        return getInt("wakepath_data_version_" + userId, 0);
    }

    public void setWakePathDataVersion(int version, int userId) {
        setInt("wakepath_data_version_" + userId, version);
    }

    public int getPermissionSwitch() {
        // Unset, the switch reads 1.
        return getInt("permission_switch", 1);
    }

    public void setPermissionSwitch(int value) {
        setInt("permission_switch", value);
    }

    public boolean isNeedUpdateAutoStartPermission() {
        // Stored as an int, 1 until cleared; any nonzero value counts as true, and the setter
        // writes 1 or 0.
        return getInt("need_update_auto_start_permission", 1) != 0;
    }

    public void setNeedUpdateAutoStartPermission(boolean need) {
        setInt("need_update_auto_start_permission", need ? 1 : 0);
    }

    public boolean isNeedResetOps() {
        // Same scheme as the auto-start flag: true until set false.
        return getInt("need_reset_ops", 1) != 0;
    }

    public void setNeedResetOps(boolean need) {
        setInt("need_reset_ops", need ? 1 : 0);
    }
}
