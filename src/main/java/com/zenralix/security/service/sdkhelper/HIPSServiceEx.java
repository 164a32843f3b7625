/*
 * Serves event logs and per-app permission records to SDK clients over Binder, converting between
 * the SDK beans (EventLogEx, PackageEx and the filters) and the native records held by the
 * SDKHelper taken from HIPSService. Every action code crosses the boundary through
 * sdkActionToNative and nativeToSDKAction, which map SDK 2/1/0 to native 3/2/1. The delete, query
 * and count calls build one query string from the filter with EventLog.buildQuery. App calls look
 * up an AppPermission by package name, then either change it and write it back with setPermission,
 * or flatten it into a PackageEx through fillPackage. The signature-record methods return fixed
 * empty values.
 */
package com.zenralix.security.service.sdkhelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Binder;

import com.zenralix.security.bean.EventLogEx;
import com.zenralix.security.bean.PackageEx;
import com.zenralix.security.service.core.EventLog;
import com.zenralix.security.service.core.Permission;
import com.zenralix.security.service.core.sdk.SDKHelper;
import com.zenralix.security.service.core.sdk.dao.AppPermission;
import com.zenralix.security.service.privacy.EventFilterEx;
import com.zenralix.security.service.privacy.HIPSService;
import com.zenralix.security.service.privacy.IHIPSServiceEx;
import com.zenralix.security.service.privacy.PackageFilterEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HIPSServiceEx extends IHIPSServiceEx.Stub{
    private Context mContext;
    /**
     * Backing store for logs and app permission records, fetched once at construction and shared
     * by every method.
     */
    private SDKHelper mSDKHelper;

    public HIPSServiceEx(Context context) {
        mContext = context;
        mSDKHelper = HIPSService.getSDKHelper();
    }
    @Override
    public void addLogEx(EventLogEx log) {
        // Drops the Binder caller's identity, so the SDKHelper calls below run as this process.
        Binder.clearCallingIdentity();
        // SDK 2 becomes native 3 here; any value outside 0..2 becomes 0 and takes the fallback
        // below.
        int action = sdkActionToNative(log.getAction());
        // unconfigured action: fall back to the permission's default, or accept
        if(action == 0){
            Permission perm = Permission.getAllPermissions().getPermissionByType(log.getType());
            if(perm != null){
                action = perm.getDefaultAction();
            }else{
                // Used when the log's type matches no known permission.
                action = 3;
            }
        }
        EventLog elog = new EventLog(log.getPkg(), log.getType(), log.getTimestamp(), log.getTitle(),
                                        log.getContent(), action, null);
        mSDKHelper.addEventLog(elog);
    }

    @Override
    public void deleteLogEx(EventFilterEx eventFilter) {
        // A null filter action leaves the action out of the query; otherwise it is mapped first,
        // so an unmapped SDK value searches for native 0.
        StringBuilder query = EventLog.buildQuery(eventFilter.pkg, eventFilter.type, 
                                eventFilter.timestart, eventFilter.timestop,
                                eventFilter.action == null ? null : sdkActionToNative(eventFilter.action));
        mSDKHelper.deleteEventLog(query.toString());
    }

    @Override
    public List<EventLogEx> queryLogEx(EventFilterEx eventFilter, String orderBy, boolean ascending) {
        List<EventLogEx> result = new ArrayList<EventLogEx> ();
        try {
            // A column such as "timestamp" becomes "timestamp DESC" only when descending order is
            // asked for; a null orderBy passes through unchanged.
            if(!ascending && orderBy != null){
                orderBy = orderBy + " DESC";
            }
            StringBuilder query = EventLog.buildQuery(eventFilter.pkg, eventFilter.type, 
                                    eventFilter.timestart, eventFilter.timestop,
                                    eventFilter.action == null ? null : sdkActionToNative(eventFilter.action));
            EventLog[] logList = mSDKHelper.queryEventLog(query.toString(), orderBy);
            for(EventLog log : logList){
                EventLogEx lex = new EventLogEx();
                lex.setId((int)log.getId());
                lex.setPkg(log.getPkg());
                lex.setType(log.getType());
                lex.setTimestamp(log.getTimestamp());
                lex.setTitle(log.getTitle());
                lex.setContent(log.getContent());
                int action = log.getAction();
                // Rows stored with action 0 report the permission's default, which is the same
                // choice addLogEx makes when it stores a log.
                if(action == 0){
                    Permission perm = Permission.getAllPermissions().getPermissionByType(log.getType());
                    if(perm != null){
                        action = perm.getDefaultAction();
                    }else{
                        action = 3;
                    }
                }
                // A native value outside 1..3, such as a default of 0, reaches the SDK as -1.
                lex.setAction(nativeToSDKAction(action));
                result.add(lex);
            }
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    public int getLogCountEx(EventFilterEx eventFilter) {
        StringBuilder query = EventLog.buildQuery(eventFilter.pkg, eventFilter.type, 
                                eventFilter.timestart, eventFilter.timestop,
                                eventFilter.action == null ? null : sdkActionToNative(eventFilter.action));
        // The count comes from fetching every matching row and taking the array length, so its
        // cost grows with the number of matches.
        return mSDKHelper.queryEventLog(query.toString(), null).length;
    }

    @Override
    public PackageEx addInstalledApp(String pkg) {
        PackageEx pex = null;
        try {
            // The package is registered first so that the lookup right after finds its record; if
            // no record comes back, fillPackage throws on null and the catch leaves the result
            // null.
            mSDKHelper.addApp(pkg);
            AppPermission appPerm = mSDKHelper.queryPermissionDatabase(new String[]{pkg}, null, null).get(pkg);
            pex = configToPackage(pkg, appPerm);
        } catch (Exception e) {
        }
        
        return pex;
    }

    @Override
    public PackageEx addAPKFile(String path) {
        PackageEx pex = null;
        try {
            // The package name is read from the archive itself because addAppFile takes only a
            // path; a file that cannot be parsed gives a null PackageInfo, and the dereference
            // ends in the catch with a null result.
            PackageInfo pkg = mContext.getPackageManager().getPackageArchiveInfo(path, 0);
            String packageName = pkg.packageName;
            mSDKHelper.addAppFile(path);
            AppPermission appPerm = mSDKHelper.queryPermissionDatabase(new String[]{packageName}, null, null).get(packageName);
            pex = configToPackage(packageName, appPerm);
        } catch (Exception e) {
        }
        return pex;
    }

    @Override
    public void removeInstalledApp(String pkg) {
        mSDKHelper.removeApp(pkg);
    }

    @Override
    public PackageEx getDefaultPermission(String pkg) {
        PackageEx pex = null;
        try {
            AppPermission perm = mSDKHelper.getDefaultPermission(pkg);
            pex = new PackageEx();
            pex.setPackageName(pkg);
            fillPackage(pex, perm);
        } catch (Exception e) {
            // Any exception, such as a null default record reaching fillPackage, discards the
            // half-filled object.
            pex = null;
        }
        return pex;
    }

    @Override
    public String[] queryAppRecord(boolean present, boolean configured, int availability) {
        // A null Boolean means that field is not passed as a filter; for example availability 3
        // sets both, while 0 leaves both null.
        Boolean present_ = null;
        Boolean configured_ = null;
        // bit 1: filter by presence, bit 2: filter by configuration
        if((availability & 1) != 0){
            present_ = present;
        }
        if((availability & 2) != 0){
            configured_ = configured;
        }
        List<String> result = mSDKHelper.queryAppDatabase(present_, configured_);
        return result.toArray(new String[]{});
    }

    @Override
    public List<PackageEx> queryApp(PackageFilterEx filter) {
        // Packages are first narrowed by availability and by the caller's list, then the
        // permission query narrows them further by uid, trust and permission ids; results follow
        // HashMap order.
        Set<String> pkgList = getPackageList(filter);
        List<PackageEx> result = new ArrayList<PackageEx>();
        HashMap<PackageInfo, AppPermission> permList = mSDKHelper.queryPermissionDatabase(mContext,
                pkgList.toArray(new String[]{}),
                filter.uid, filter.trust, filter.permIdList);
        for(Map.Entry<PackageInfo, AppPermission> item : permList.entrySet()){
            PackageEx pkg = new PackageEx();
            pkg.setPackageName(item.getKey().packageName);
            fillPackage(pkg, item.getValue());
            result.add(pkg);
        }
        return result;
    }

    @Override
    public PackageEx queryAppByName(String name) {
        PackageEx result = null;
        // A missing record is checked here and returns null, unlike addInstalledApp, which relies
        // on the exception.
        AppPermission perm = mSDKHelper.queryPermissionDatabase(new String[]{name}, null, null).get(name);
        if(perm != null){
            result = new PackageEx();
            result.setPackageName(name);
            fillPackage(result, perm);
        }
        return result;
    }

    @Override
    public void setAppTrust(String pkg, boolean isTrust) {
        // Read-modify-write of the whole record; unknown packages are ignored.
        AppPermission appPerm = mSDKHelper.queryPermissionDatabase(new String[]{pkg}, null, null).get(pkg);
        if(appPerm != null){
            appPerm.setTrust(isTrust);
            mSDKHelper.setPermission(pkg, appPerm);
        }
    }

    @Override
    public void setAppPermission(String pkg, int permission, int action) {
        AppPermission appPerm = mSDKHelper.queryPermissionDatabase(new String[]{pkg}, null, null).get(pkg);
        if(appPerm != null){
            // Stored as a native code, e.g. SDK 1 is saved as native 2.
            appPerm.setAction(permission, sdkActionToNative(action));
            mSDKHelper.setPermission(pkg, appPerm);
        }
    }

    @Override
    public void addAppPermission(String pkg, int permission) {
        AppPermission appPerm = mSDKHelper.queryPermissionDatabase(new String[]{pkg}, null, null).get(pkg);
        if(appPerm != null){
            // Once the permission is added, fillPackage reports it under whatever action the
            // record holds for it.
            appPerm.addPermission(permission);
            mSDKHelper.setPermission(pkg, appPerm);
        }
    }

    @Override
    public int getAppCount(PackageFilterEx filter) {
        Set<String> pkgList = getPackageList(filter);
        // Runs the same query as queryApp and returns only its size, so both calls agree for one
        // filter.
        return mSDKHelper.queryPermissionDatabase(mContext,
                pkgList.toArray(new String[]{}),
                filter.uid, filter.trust, filter.permIdList).size();
    }

    /**
     * Wraps a record as a PackageEx named pkg; a null record throws from fillPackage, and the
     * callers catch that.
     */
    private PackageEx configToPackage(String pkg, AppPermission appPerm){
        PackageEx pex = new PackageEx();
        pex.setPackageName(pkg);
        fillPackage(pex, appPerm);
        return pex;
    }

    /**
     * Splits a record's permissions into three masks by native action, testing each of the 32
     * single-bit ids; bits 0 and 4 granted with actions 3 and 1 give accept 0x1 and reject 0x10,
     * and other actions land in no mask.
     */
    private void fillPackage(PackageEx pex, AppPermission appPerm){
        pex.setPermissionBitmap(appPerm.getPermissionBitmap());
        pex.setTrust(appPerm.isTrust());
        long acceptField = 0l;
        long promptField = 0l;
        long rejectField = 0l;
        for(int step = 0; step < 32; step ++){
            int perm = 1 << step;
            if(appPerm.hasPermission(perm)){
                int action = appPerm.getAction(perm);
                // native actions: 3 accept, 2 prompt, 1 reject
                if(action == 3){
                    // The mask keeps bit 31 positive: at step 31 perm is negative as an int, and
                    // sign extension would otherwise also set bits 32..63.
                    acceptField = acceptField | (perm & 0xFFFFFFFFL);
                }else if(action == 2){
                    promptField = promptField | (perm & 0xFFFFFFFFL);
                }else if(action == 1){
                    rejectField = rejectField | (perm & 0xFFFFFFFFL);
                }
                // The setters run only after a granted bit, so a record with no permissions leaves
                // the PackageEx masks at their initial values.
                pex.setAcceptPermissions(acceptField);
                pex.setPromptPermissions(promptField);
                pex.setRejectPermissions(rejectField);
            }
        }
    }

    /**
     * Starts from the packages the app database lists for the filter's availability. A caller list
     * is intersected with that set, dropping names the database lacks; with no list, a
     * root-permission filter also adds the name "shell".
     */
    private Set<String> getPackageList(PackageFilterEx filter){
        Set<String> pkgList = new HashSet<String>();
        pkgList.addAll(mSDKHelper.queryAppDatabase(filter.availability, null));
        if(filter.pkgList != null){
            Set<String> tmpList = new HashSet<String>();
            for(String item : filter.pkgList){
                if(pkgList.contains(item)){
                    tmpList.add(item);
                }
            }
            pkgList = tmpList;
        }else if(filter.hasRootPermission()){
            pkgList.add("shell");
        }
        return pkgList;
    }

    // SDK actions 2/1/0 map to native 3/2/1; anything else is unconfigured (0)
    public static int sdkActionToNative(int action){
        if(action == 2){
            return 3;
        }else if(action == 1){
            return 2;
        }else if(action == 0){
            return 1;
        }
        return 0;
    }

    // native actions 3/2/1 map to SDK 2/1/0; anything else is -1
    public static int nativeToSDKAction(int action){
        if(action == 3){
            return 2;
        }else if(action == 2){
            return 1;
        }else if(action == 1){
            return 0;
        }
        return -1;
    }

	/**
	 * No incremental signature records are kept: the version is always 0, the list is always
	 * empty, and updates are ignored.
	 */
	@Override
	public long getIncrementalSignatureRecordsVersion() {
		return 0L;
	}

	@Override
	public List getIncrementalSignatureRecords() {
		return new ArrayList();
	}

	@Override
	public void updateIncrementalSignatureRecords(int version, List list) {
	}
}
