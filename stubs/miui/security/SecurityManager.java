/*
 * Stand-in for the phone maker's miui.security.SecurityManager, the OS "security" service (host framework,
 * not on these machines). It keeps what the program pushes to the OS: the wake-path rules per user and wake
 * type, the wake-path whitelist per user, the confirm-dialog whitelists, and the callback through which the
 * OS reports the wake-path calls it allowed or rejected. The host makes it the context's "security" service.
 */
package miui.security;

import android.content.pm.ParceledListSlice;

import com.android.internal.app.IWakePathCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityManager {
    /** user id -> wake type -> rules */
    public final Map<Integer, Map<Integer, List<WakePathRuleInfo>>> wakePathRules = new ConcurrentHashMap<>();
    /** user id -> packages that may be woken */
    public final Map<Integer, List<String>> wakePathWhiteLists = new ConcurrentHashMap<>();
    /** whitelist type (1 callee, 2 caller) -> packages */
    public final Map<Integer, List<String>> confirmDialogWhiteLists = new ConcurrentHashMap<>();
    /** "package permission" of each install permission granted */
    public final List<String> grantedInstallPermissions = new ArrayList<>();
    public volatile IWakePathCallback wakePathCallback;
    public volatile boolean trackWakePathCallListLog;

    public void registerWakePathCallback(IWakePathCallback callback) {
        wakePathCallback = callback;
    }

    public void pushWakePathData(int wakeType, ParceledListSlice<WakePathRuleInfo> rules, int userId) {
        wakePathRules.computeIfAbsent(userId, u -> new ConcurrentHashMap<>())
                .put(wakeType, new ArrayList<>(rules.getList()));
    }

    public void pushWakePathWhiteList(List<String> whiteList, int userId) {
        wakePathWhiteLists.put(userId, new ArrayList<>(whiteList));
    }

    public void pushWakePathConfirmDialogWhiteList(int type, List<String> whiteList) {
        confirmDialogWhiteLists.put(type, whiteList == null ? new ArrayList<String>() : new ArrayList<>(whiteList));
    }

    public void removeWakePathData(int userId) {
        wakePathRules.remove(userId);
        wakePathWhiteLists.remove(userId);
    }

    public void setTrackWakePathCallListLogEnabled(boolean enabled) {
        trackWakePathCallListLog = enabled;
    }

    /** The calls the OS logged while tracking was on: this host logs none. */
    public ParceledListSlice<WakePathRuleInfo> getWakePathCallListLog() {
        return new ParceledListSlice<WakePathRuleInfo>(new ArrayList<WakePathRuleInfo>());
    }

    public synchronized void grantInstallPermission(String packageName, String permission) {
        grantedInstallPermissions.add(packageName + " " + permission);
    }
}
