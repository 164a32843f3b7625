/*
 * Keeps one row per app in the "active" table of a persistent database, holding which permissions
 * the app requests plus suggested and user-chosen actions, and pushes each saved row to the system
 * through AppOpsAdapter. onCreate opens the databases, can run a one-time auto-start migration,
 * reconciles the table with the installed apps, and then applies every present row in the
 * background. Package add and remove events come in through a PackageInstallMonitor listener, and
 * new rows are seeded from a static "cached" table matched by version. Clients read and write rows
 * through query, insert and update, and wake-path lists through per-user databases picked by the
 * calling uid. call() runs actions selected by a numeric method code.
 */
package com.zenralix.security.service.provider;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.zenralix.security.Configuration;
import com.zenralix.security.accessibility.AccessibilityManager;
import com.zenralix.security.bean.AppPermissionConfig;
import com.zenralix.security.bean.AppPermissionConfigHelper;
import com.zenralix.security.bean.Permission;
import com.zenralix.security.sdk.Action;
import com.zenralix.security.service.ChildrenModeManager;
import com.zenralix.security.service.PackageInstallMonitor;
import com.zenralix.security.service.PermissionConfiguration;
import com.zenralix.security.service.PermissionManagerService;
import com.zenralix.security.service.provider.internal.AppOpsAdapter;
import com.zenralix.security.service.provider.internal.CloudUpdater;
import com.zenralix.security.service.provider.notice.PermissionRejectNoticeManager;
import com.zenralix.security.utility.DeviceUtil;
import com.zenralix.security.utility.PackageUtil;
import com.zenralix.security.xspace.UserHandleCompat;
import com.miui.authmanager.wakepath.WakePathManager;
import com.miui.permission.PermissionCompat;
import com.miui.permission.PermissionContract;
import com.miui.permission.PermissionGroupInfo;
import com.miui.permission.PermissionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.util.IOUtils;

public class PermissionManagerProvider extends ContentProvider
{
    /**
     * Selection for the "cached" table that matches one package whose version lies in
     * [minVersionCode, maxVersionCode]. Callers pass the package name and then the same version
     * twice, so version 42 matches a row with min 40 and max 50.
     */
    private static final String QUERY_CACHE_SQL = String.format("%1$s = ? AND %2$s <= ? AND %3$s >= ?",
        "pkgname", "minVersionCode", "maxVersionCode");
    private Context mContext;
    /**
     * Persistent store of the "active" table. Row writes from installPackage, the incremental
     * update and uninstall go through savePermissionConfig.
     */
    private DatabaseHelper mPersistHelper;
    /**
     * Writable handle opened once in onCreate and reused by every query, update, delete and
     * transaction in this class.
     */
    private SQLiteDatabase mPersistDb;
    private PermissionManagerService mService;
    /**
     * Codes that sUriMatcher returns. query, insert and update switch on them, and a URI that
     * matches none of them gets null or 0.
     */
    private static final int TYPE_ACTIVE = 7;
    private static final int TYPE_ACTIVE_PKG = 8;
    private static final int TYPE_UPDATE_ACTIVE = 10;
    private static final int TYPE_WAKE_PATH_WHITE_LIST = 15;
    private static final int TYPE_QUERY_WAKE_PATH_WHITE_LIST = 18;
    private static final int TYPE_WAKE_PATH_REJECTED_DETAIL_INFO = 21;
    private static final int TYPE_UPDATE_WAKE_PATH_WHITE_LIST = 20;
    private static final int TYPE_START_ACTIVITY_RULE_LIST = 19;

    private static final String TAG = "PermissionManagerProvider";
    private static final boolean DEBUG = false;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final long CHECK_DELAY_TIME = 1000L;
    private static final int TYPE_APPLY_OP_DETAIL_INFO = 22;
    /**
     * Cloud check scheduler, asked for checks after a delay from onCreate and handleAppInstalled,
     * or right away from call code 5.
     */
    private CloudUpdater mUpdater;
    /**
     * Read-only lookups against its "cached" table, in installPackage and in the three-argument
     * adjustPermissionDefaultConfig.
     */
    private SQLiteDatabase mStaticCache;
    /**
     * Package names in this set are skipped by installPackage, so they never get a row from
     * install events or syncInstallApp.
     */
    private static Set<String> mIgnorePackages;
    private ChildrenModeManager mChildrenModeManager;
    /**
     * Every path that applies a config to the system goes through this adapter:
     * savePermissionConfig with apply, applyAndNotifyChanges, applyAll and
     * updatePackagePermission.
     */
    private AppOpsAdapter mAdapter;

    /**
     * Set on the PackageInstallMonitor in onCreate. An add installs with update set and apply on.
     * A remove marks the stored row as not present instead of deleting it.
     */
    private PackageInstallMonitor.AppChangedListener mAppListener = new PackageInstallMonitor.AppChangedListener() {
        @Override
        public void onAppAdd(String pkgName, boolean allowBackup) {
            handleAppInstalled(pkgName, true, allowBackup);
        }

        @Override
        public void onAppRemove(String pkgName) {
            handleAppUninstalled(pkgName);
        }
    };

    static {
        sUriMatcher.addURI("com.zenralix.security.miui.permmgr", "active", TYPE_ACTIVE);
        sUriMatcher.addURI("com.zenralix.security.miui.permmgr", "active/*", TYPE_ACTIVE_PKG);
        sUriMatcher.addURI("com.zenralix.security.miui.permmgr", "update/active", TYPE_UPDATE_ACTIVE);
        sUriMatcher.addURI("com.zenralix.security.miui.permmgr", "WakePathWhiteList", TYPE_WAKE_PATH_WHITE_LIST);
        sUriMatcher.addURI("com.zenralix.security.miui.permmgr", "query/wakepath/whitelist", TYPE_QUERY_WAKE_PATH_WHITE_LIST);
        sUriMatcher.addURI("com.zenralix.security.miui.permmgr", "update/wakepath/whitelist", TYPE_UPDATE_WAKE_PATH_WHITE_LIST);
        sUriMatcher.addURI("com.zenralix.security.miui.permmgr", "StartActivityRuleList", TYPE_START_ACTIVITY_RULE_LIST);
        sUriMatcher.addURI("com.zenralix.security.miui.permmgr", "WakePathRejectedDetailInfo", TYPE_WAKE_PATH_REJECTED_DETAIL_INFO);
        sUriMatcher.addURI("com.zenralix.security.miui.permmgr", "miui_permission_apply_detail_info", TYPE_APPLY_OP_DETAIL_INFO);
        // Fixed set of package names that installPackage ignores.
        mIgnorePackages = new HashSet<String>();
        mIgnorePackages.add("com.android.cts.permissionapp");
        mIgnorePackages.add("com.android.cts.managedprofile");
        mIgnorePackages.add("com.android.cts.usepermission");
        mIgnorePackages.add("android.provider.cts");
        mIgnorePackages.add("android.telephony2.cts");
        mIgnorePackages.add("android.permission.cts");
        mIgnorePackages.add("com.android.cts.writeexternalstorageapp");
        mIgnorePackages.add("com.android.cts.readexternalstorageapp");
        mIgnorePackages.add("com.android.cts.externalstorageapp");
        mIgnorePackages.add("com.android.cts.multiuserstorageapp");
    }

    /**
     * Startup order matters here: the service gets a back-reference first, the databases open
     * before any sync or migration reads them, and the adapter exists before syncInstallApp runs,
     * because installPackage and savePermissionConfig use it.
     */
    @Override
    public boolean onCreate() {
        long nowTime = System.currentTimeMillis();
        mContext = getContext();
        mService = PermissionManagerService.getInstance(mContext);
        mService.setPermissionManagerProvider(this);
        Log.d(TAG, "PermissionManagerProvider init");
        mStaticCache = StaticCacheDatabase.open(mContext);
        mChildrenModeManager = new ChildrenModeManager(this);
        mPersistHelper = DatabaseHelper.getInstance(this.getContext());
        // Later code uses this handle directly, so it must be open before
        // updateAutoStartPermission or syncInstallApp runs.
        mPersistDb = mPersistHelper.getWritableDatabase();
        Log.d(TAG, "PermissionManagerProvider init 50% percent");
        mUpdater = new CloudUpdater(this);
        mAdapter = new AppOpsAdapter(this);
        final Configuration configuration = Configuration.getInstance();
        // needUpdate chooses where syncInstallApp runs. When it is false the sync runs
        // synchronously below. When it is true the migration runs here first and the sync moves to
        // the background task.
        final boolean needUpdate = configuration.isNeedUpdateAutoStartPermission();
        if (needUpdate){
            Log.i(TAG, "update_auto_start_permission");
            // The flag is cleared only after the migration returns, so a crash partway through
            // repeats it on the next start.
            updateAutoStartPermission(this.getContext());
            configuration.setNeedUpdateAutoStartPermission(false);
        }
        // On M and later international builds, all modes are reset once. The flag is then cleared
        // so later starts skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && miui.os.Build.IS_INTERNATIONAL_BUILD) {
            if (configuration.isNeedResetOps()){
                mService.resetAllModes();
                configuration.setNeedResetOps(false);
            }
        }
        // re-apply the stored permission switch
        configuration.setPermissionSwitch(configuration.getPermissionSwitch());

        // Without a migration the table is reconciled before the provider finishes starting, so
        // the first queries see present flags that are up to date.
        if (!needUpdate) {
            syncInstallApp();
        }

        // The background task raises its priority only for the sync and restores the default in
        // finally, even if the sync throws. It then applies every present row and schedules a
        // cloud check after 5 × 1000 = 5000 ms.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                try {
                    long beginTime = System.currentTimeMillis();
                    if (needUpdate) {
                        syncInstallApp();
                    }
                    Log.d(TAG, "syncInstallApp time : " + (System.currentTimeMillis() - beginTime));
                } finally {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                }
                applyAll();
                mUpdater.checkAfter(CHECK_DELAY_TIME * 5);
                // disable hidden components
                AccessibilityManager.disableHideComponent(PermissionManagerProvider.this.getContext());
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        // Called only to create the notice manager; the returned instance is not kept.
        PermissionRejectNoticeManager.getInstance(getContext());
        // Registers with the ops service before the install monitor starts delivering add and
        // remove events.
        mAdapter.registerToOpsService();
        PackageInstallMonitor installMonitor = new PackageInstallMonitor(getContext());
        installMonitor.setListener(mAppListener);

        // Outside Xspace, the wake-path white list is synced again with auto-start apps whenever
        // the stored data version for this user differs from
        // WakePathDatabaseUtil.WAKE_PATH_DATA_VERSION. The new version is stored afterwards so the
        // sync runs once per version change.
        if (!UserHandleCompat.isXspace()) {
            Integer wakePathDataVersion = Configuration.getInstance().getWakePathDataVersion(mContext.getUserId());
            if (wakePathDataVersion != WakePathDatabaseUtil.WAKE_PATH_DATA_VERSION) {
                WakePathManager.getInstance(getContext()).syncWhiteListWithAutoStartApps(mContext.getUserId());
                Configuration.getInstance().setWakePathDataVersion(WakePathDatabaseUtil.WAKE_PATH_DATA_VERSION, mContext.getUserId());
            }
        }
        Log.d(TAG, "PermissionManagerProvider init finish time : " + (System.currentTimeMillis() - nowTime) + " userId : " + mContext.getUserId() + " needUpdate : " + needUpdate);
        return true;
    }

    /**
     * No MIME types are reported; always returns null.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns null for any URI that matches none of the cases below.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
        // Falls through to TYPE_ACTIVE after ANDing an escaped package clause with the caller's
        // selection. For example, active/com.example becomes pkgName = 'com.example' AND
        // (selection).
        case TYPE_ACTIVE_PKG:
            selection = DatabaseUtils.concatenateWhere("pkgName = "
                + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()), selection);
        case TYPE_ACTIVE:
            qb.setTables("active");
            c = qb.query(mPersistDb, projection, selection, selectionArgs, null, null, sortOrder);
            // Lets cursors refresh when savePermissionConfig or performAddPermission calls
            // notifyChange on active/<pkg>.
            c.setNotificationUri(getContext().getContentResolver(), uri);
            break;
        case TYPE_QUERY_WAKE_PATH_WHITE_LIST:
            // The caller's selection is replaced, not combined, so only rows whose userSettings is
            // not 2 are returned and the selectionArgs are not used by this selection.
            selection = "userSettings!= 2";
            // The wake-path database is chosen by the calling user id taken from the Binder uid,
            // not by this process's user.
            c = WakePathDatabaseUtil.query(getContext(), WakePathDatabaseUtil.getWritableDatabase(mContext,
                    UserHandle.getUserId(Binder.getCallingUid())), "WakePathWhiteList", uri,
                    projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case TYPE_WAKE_PATH_REJECTED_DETAIL_INFO:
            c = WakePathDatabaseUtil.query(getContext(), WakePathDatabaseUtil.getWritableDatabase(mContext,
                    UserHandle.getUserId(Binder.getCallingUid())), "WakePathRejectedDetailInfo", uri,
                    projection, selection, selectionArgs, null, null, sortOrder);
            break;
            case TYPE_APPLY_OP_DETAIL_INFO:
                // Same table path as "active", but with no extra selection and against a different
                // table.
                qb.setTables("miui_permission_apply_detail_info");
                c = qb.query(mPersistDb, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Null values return null before any URI matching.
        if (values == null) {
            return null;
        }
        switch (sUriMatcher.match(uri)) {
            case TYPE_UPDATE_ACTIVE:
                // Returns the URI only when all required keys are present and the package already
                // has a row. Otherwise it falls through to the null return.
                if (performIncrementalUpdate(uri, values)) {
                    return uri;
                }
                break;
            case TYPE_START_ACTIVITY_RULE_LIST:
                // The rule is written to the caller's user database, and that user's wake-path
                // data is then pushed to WakePathManager.
                int callingUserId = UserHandle.getUserId(Binder.getCallingUid());
                WakePathDatabaseUtil.insert(WakePathDatabaseUtil.getWritableDatabase(mContext, callingUserId), "StartActivityRuleList", null,
                        values);
                WakePathManager.getInstance(mContext).pushWakePathData(17, callingUserId);
                return uri;
            case TYPE_WAKE_PATH_WHITE_LIST:
            {
                // Rows go into the calling user's white list table. Nothing is pushed to
                // WakePathManager here, unlike the update path.
                WakePathDatabaseUtil.insert(WakePathDatabaseUtil.getWritableDatabase(mContext, UserHandle.getUserId(Binder.getCallingUid())),
                        "WakePathWhiteList", null, values);
            }
            return uri;
            default:
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int ret = 0;

        switch (sUriMatcher.match(uri)) {
        // Falls through to TYPE_ACTIVE with the escaped package clause ANDed in, exactly as in
        // query.
        case TYPE_ACTIVE_PKG:
            selection = DatabaseUtils.concatenateWhere("pkgName = "
                + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()), selection);
        case TYPE_ACTIVE:
            // Stamps the change time unless the caller sets lastConfigured itself.
            if (!values.containsKey("lastConfigured")) {
                values.put("lastConfigured", System.currentTimeMillis());
            }
            // The matching _id values are read before the update, because update only returns a
            // count. Each of those rows is then reloaded and applied in applyAndNotifyChanges,
            // even if the new values move it out of the selection.
            long[] rowsAffected = getIdList(mPersistDb.query("active",
                    new String[] {
                            "_id"
                    }, selection, selectionArgs, null, null, null));

            ret = mPersistDb.update("active", values, selection, selectionArgs);
            applyAndNotifyChanges(rowsAffected);
            break;
            case TYPE_UPDATE_WAKE_PATH_WHITE_LIST:
                // On international builds this case does nothing and returns 0.
                if (DeviceUtil.IS_INTERNATIONAL_BUILD){
                    break;
                }
                if (values == null) {
                    Log.i(TAG, "updateWakePathWhiteList:Invalid parameter!");
                    break;
                }
                int callingUserId = UserHandle.getUserId(Binder.getCallingUid());
                String pkgName = values.getAsString("pkgName");
                Boolean isAllowStartByWakePath = values.getAsBoolean("isAllowStartByWakePath");
                // Both the package name and the boolean are required. A missing value logs and
                // returns 0.
                if (TextUtils.isEmpty(pkgName) || isAllowStartByWakePath == null) {
                    Log.i(TAG, "updateWakePathWhiteList:Invalid parameter!");
                    break;
                }
                ret = WakePathDatabaseUtil.updateWakePathWhiteList(WakePathDatabaseUtil.getWritableDatabase(mContext, callingUserId), pkgName, isAllowStartByWakePath);
                // The caller's updated white list is pushed after the write.
                WakePathManager.getInstance(mContext).pushWakePathWhiteList(callingUserId);
                break;
        }
        return ret;
    }

    /**
     * Applies a cloud suggestion to an existing row. All seven keys must be present, a package
     * without a row is ignored, and on success the row is saved with apply so observers are
     * notified and the adapter applies it.
     */
    private boolean performIncrementalUpdate(Uri uri, ContentValues cv) {
        boolean updated = false;
        if (!(cv.containsKey("pkgname") && cv.containsKey("suggestAccept")
            && cv.containsKey("suggestPrompt")
            && cv.containsKey("suggestReject")
            && cv.containsKey("forcedBits")
            && cv.containsKey("permDesc") && cv
            .containsKey("suggestBlock"))) {
            return updated;
        }
        String packageName = cv.getAsString("pkgname");
        AppPermissionConfig cfg = queryPackageByName(packageName);
        if (cfg != null) {
            cfg.setLastUpdated(System.currentTimeMillis());
            cfg.setSuggestedPermissions(cv.getAsLong("suggestAccept"),
                    cv.getAsLong("suggestPrompt"),
                    cv.getAsLong("suggestReject"),
                    cv.getAsLong("forcedBits"),
                    cv.getAsLong("suggestBlock")
                    );
            cfg.setRawDesc(cv.getAsByteArray("permDesc"));
            // Any requested bit that the new suggestions leave without accept, prompt or reject
            // gets a default action before saving.
            adjustPermissionDefaultConfig(cfg);
            savePermissionConfig(cfg);
            updated = true;
        }
        return updated;
    }

    /**
     * Deletion through the provider is not supported; it always returns 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The method is a decimal code. An empty or non-numeric code returns null. Only codes 3, 4, 7
     * and 1 return a bundle, with its result under "extra_data". Every other code, or a code that
     * stops early, returns null.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = null;
        if (TextUtils.isEmpty(method)) {
            return null;
        }
        int methodType = -1;
        try {
            methodType = Integer.parseInt(method);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }

        switch (methodType) {
        case 5:
            mUpdater.checkNow();
            break;

        case 3:
            ArrayList<PermissionGroupInfo> groups = mService.getAllPermissionGroups(0);
            bundle = new Bundle();
            bundle.putParcelableArrayList("extra_data", groups);
            break;

        case 4:
            // A missing or malformed arg gives flags 0, as parseFlags shows.
            int flags = parseFlags(arg);
            ArrayList<PermissionInfo> infos = mService.getAllPermissions(flags);
            bundle = new Bundle();
            bundle.putParcelableArrayList("extra_data", infos);
            break;

        case 6: {
            // Reads extras without a null check, so this code requires extras carrying the
            // permission id, action and package array.
            long permId = extras.getLong("extra_permission");
            int action = extras.getInt("extra_action");
            String[] packages = extras.getStringArray("extra_package");
            mService.setApplicationPermission(permId, action, packages);
            break;
        }
        case 7: {
            long permGroups = mService.getEffectivePermissions();
            bundle = new Bundle();
            bundle.putLong("extra_data", permGroups);
            break;
        }
        case 1: {
            int isOpen = Configuration.getInstance().getPermissionSwitch();
            bundle = new Bundle();
            int flag = 0;
            // FLAG_ENABLED is reported only when the stored switch equals exactly 1. Any other
            // stored value reports 0.
            if (isOpen == 1) {
                flag = flag | PermissionContract.Method.Flag.FLAG_ENABLED;
            }
            bundle.putInt("extra_data", flag);
            break;
        }
        case 2:
            if (TextUtils.isEmpty(arg)){
                break;
            }
            // The arg is a flag integer and only FLAG_ENABLED is examined. For example, an arg
            // equal to FLAG_ENABLED stores 1, and "0" stores 0. An empty arg leaves the switch
            // unchanged.
            int flag = parseFlags(arg);
            boolean enable = (flag & PermissionContract.Method.Flag.FLAG_ENABLED) != 0;
            Configuration.getInstance().setPermissionSwitch(enable ? 1 : 0);
            break;
        case 8:
            if (TextUtils.isEmpty(arg) || extras == null) {
                break;
            }
            try {
                // The arg names the target user id. A parse failure or a database error is printed
                // and swallowed, and the bundle stays null.
                int userId = Integer.parseInt(arg);
                WakePathDatabaseUtil.writeWakePathWhiteList(WakePathDatabaseUtil.getWritableDatabase(mContext, userId),
                        extras.getStringArrayList("AutoStartApps"));
                WakePathManager.getInstance(mContext).pushWakePathWhiteList(userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
        return bundle;
    }

    /**
     * Returns 0 for a null, empty or non-numeric arg, so callers cannot tell "0" apart from bad
     * input.
     */
    private int parseFlags(String arg) {
        int flags = 0;
        if (!TextUtils.isEmpty(arg)) {
            try {
                flags = Integer.parseInt(arg);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return flags;
    }


    /**
     * Builds a mask by ORing the ids of configured permissions. A dynamic one counts only if it
     * was in the previous mask, and -1 (no previous record) drops all of them. An always-add one
     * counts unconditionally. Any other one counts if any of its Android permissions is granted to
     * the app's uid. For example, id 0x4 with use permissions A and B, where only B is granted,
     * adds 0x4. A null pi gives 0.
     */
    private long getAppRequestedPermissions(PackageInfo pi, long requestedPermissions) {
        long permissionMask = 0;
        if (pi != null) {
            Context context = getContext();
            ArrayList<Permission> permissions = PermissionConfiguration.getPermissions();
            for (Permission perm : permissions) {
                boolean requestd = false;
                int flags = perm.getFlags();
                long permId = perm.getId();
                // flag 8: kept only if it was already among the previously requested permissions
                if ((flags & Permission.FLAG_DYNAMIC_PERMISSION) != 0) {
                    if (requestedPermissions == -1
                            || (requestedPermissions & permId) == 0) {
                        continue;
                    }
                    requestd = true;
                }
                if (!requestd && (flags & Permission.FLAG_ALWAY_ADD) != 0) {
                    requestd = true;
                }
                if (!requestd) {
                    String[] usePermissions = perm.getUsePermissions();
                    if (usePermissions != null) {
                        for (int j = 0; j < usePermissions.length; j++) {
                            String usePermission = usePermissions[j];
                            int mode = PermissionCompat.checkPermission(
                                    context, pi, usePermission, 0, pi.applicationInfo.uid);
                            // Checking continues through the remaining use permissions, but one
                            // grant is enough to set the bit.
                            requestd |= mode == PackageManager.PERMISSION_GRANTED;
                        }
                    }
                }
                if (requestd) {
                    permissionMask |= permId;
                }
            }
        }
        return permissionMask;
    }

    /**
     * Permissions are always requested, and signatures only on request. A package that is not
     * found is logged and returns null, which callers treat as "skip" or "mask 0".
     */
    private PackageInfo getPackageInfo(String packageName, boolean getSignatures) {
        PackageInfo pi = null;
        int flags = PackageManager.GET_PERMISSIONS;
        if (getSignatures) {
            flags |= PackageManager.GET_SIGNATURES;
        }
        try {
            pi = getContext().getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, " getPackageInfo is null packageName : " + packageName);
        }
        return pi;
    }

    /**
     * The update argument is not used; installPackage always gets update true and apply true. A
     * new install without backup also schedules a cloud check 1000 ms later.
     */
    private boolean handleAppInstalled(String packageName, boolean update, boolean allowBackup) {
        installPackage(packageName, true, allowBackup, true, null);
        if (!allowBackup) {
            mUpdater.checkAfter(CHECK_DELAY_TIME);
        }
        return true;
    }

    /**
     * Builds or refreshes one app's row. It recomputes the requested mask, seeds new rows from the
     * static cache, accepts every requested bit when restoring from backup, fills in missing
     * defaults, marks the row present and saves it. Ignored packages, missing packages and
     * system-restricted apps are skipped without writing.
     */
    private void installPackage(String packageName, boolean update, boolean allowBackup,
            boolean apply, AppPermissionConfig cfg) {
        if (mIgnorePackages.contains(packageName)) {
            return;
        }
        // Signatures are fetched only when no existing config is supplied.
        PackageInfo pi = getPackageInfo(packageName, cfg == null);
        if (pi == null || PackageUtil.isSystemAppRestriction(pi.applicationInfo)) {
            return;
        }
        // When update is set and the caller passed no config, the stored row is reused, so its
        // earlier mask keeps dynamic permissions alive.
        if (update && cfg == null) {
            cfg = queryPackageByName(pi.packageName);
        }
        // -1 stands for "no earlier record", which makes getAppRequestedPermissions drop every
        // dynamic permission.
        long oldPermissions = -1;
        if (cfg != null) {
            oldPermissions = cfg.getRequestedPermissions();
        }
        boolean localFind = false;
        long requestedPermissions = getAppRequestedPermissions(pi, oldPermissions);
        if (cfg != null) {
            cfg.setRequestedPermissions(requestedPermissions);
        } else {
            cfg = AppPermissionConfigHelper.createFromAppPermission(pi.packageName,
                    requestedPermissions);
            // The cache row is chosen by the installed versionCode. localFind records a hit so
            // that the default adjustment below skips its own cache lookup.
            String version = Integer.toString(pi.versionCode);
            Cursor cursor = mStaticCache.query("cached", null, QUERY_CACHE_SQL,
                    new String[] {
                            pi.packageName, version, version
                    }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        localFind = true;
                        AppPermissionConfigHelper.adjustConfigFromCacheTable(cursor, cfg);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        // A restored app gets accept on every requested bit. For example, mask 0b101 accepts bits
        // 0 and 2 and leaves the others unchanged.
        if (allowBackup) {
            for (int i = 0; i < 64; i++) {
                long permBit = 1L << i;
                if ((requestedPermissions & permBit) != 0) {
                    cfg.setPermissionAction(permBit, Action.ACTION_ACCEPT);
                }
            }
            cfg.setLastUpdated(System.currentTimeMillis());
        }
        // Runs after the backup step, so only bits that still have no suggestion get defaults.
        adjustPermissionDefaultConfig(cfg, pi.applicationInfo, localFind);
        cfg.setPresent(true);
        cfg.setInstallTime(System.currentTimeMillis());
        // syncInstallApp passes apply false, so bulk sync writes rows without notifying or
        // applying; applyAll does the applying later.
        savePermissionConfig(cfg, apply);
    }

    /**
     * Looks up the installed app and adjusts with localFind true, so the static cache is not
     * consulted. Returns false if the package is not installed.
     */
    private boolean adjustPermissionDefaultConfig(AppPermissionConfig cfg) {
        boolean adjust = false;
        try {
            ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(
                    cfg.getPackageName(), 0);
            if (info != null) {
                adjust = adjustPermissionDefaultConfig(cfg, info, true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return adjust;
    }

    /**
     * For each requested bit that has none of suggest accept, prompt or reject, picks a default
     * action and records it. Bits that are not requested or already suggested are left alone. For
     * example, mask 0b110 with accept 0b010 only processes bit 0b100. Returns true if any bit got
     * a default.
     */
    private boolean adjustPermissionDefaultConfig(AppPermissionConfig config, ApplicationInfo info,
            boolean localFind) {
        long permissionMask = config.getRequestedPermissions();
        long suggestAccept = config.getSuggestAccept();
        long suggestPrompt = config.getSuggestPrompt();
        long suggestReject = config.getSuggestReject();
        boolean changed = false;
        // query ensures the static cache is read at most once per call, and only when a bit
        // actually needs a default and no cache hit was found earlier.
        boolean query = false;
        long dbSuggestAccept = 0;
        for (int i = 0; i < 64; i++) {
            long permId = 1L << i;
            if ((permissionMask & permId) == 0) {
                continue;
            }
            if ((suggestAccept & permId) == 0 && (suggestPrompt & permId) == 0 && (suggestReject & permId) == 0) {
                Permission permission = PermissionConfiguration.idToPermission(permId);
                if (permission == null) {
                    Log.w(TAG, "getPermissionByType error : " + permId);
                    continue;
                }
                changed = true;
                if (!localFind && !query) {
                    query = true;
                    // This lookup matches the fixed version string shown in both range bounds,
                    // rather than the app's versionCode.
                    String version = "100";
                    Cursor cursor = mStaticCache.query("cached", null, QUERY_CACHE_SQL,
                            new String[] {
                                    info.packageName, version, version
                            }, null, null, null);
                    if (cursor != null) {
                        try {
                            // Only the first matching row's suggestAccept is used.
                            if (cursor.moveToNext()) {
                                dbSuggestAccept = cursor.getLong(cursor
                                        .getColumnIndex("suggestAccept"));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                int action;
                // The V23 default applies only when both the device and the app's targetSdkVersion
                // are M or later; otherwise the older default is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && info.targetSdkVersion >= Build.VERSION_CODES.M) {
                    action = permission.getDefaultActionV23();
                } else {
                    action = permission.getDefaultAction();
                }
                // A bit accepted by the cache row overrides the permission's default, but only
                // when no version-matched cache hit was found.
                if (!localFind && ((dbSuggestAccept & permId) != 0)) {
                    action = Action.ACTION_ACCEPT;
                }
                switch (action) {
                case Action.ACTION_ACCEPT:
                    suggestAccept = suggestAccept | permId;
                    config.setSuggestAccept(suggestAccept);
                    break;

                case Action.ACTION_PROMPT:
                    suggestPrompt = suggestPrompt | permId;
                    config.setSuggestPrompt(suggestPrompt);
                    break;

                case Action.ACTION_REJECT:
                    suggestReject = suggestReject | permId;
                    config.setSuggestReject(suggestReject);
                    break;

                // Any unrecognized action is logged and stored as reject.
                default:
                    Log.w(TAG, "DefaultAction error : " + action);
                    suggestReject = suggestReject | permId;
                    config.setSuggestReject(suggestReject);
                    break;
                }
            }
        }
        return changed;
    }

    /**
     * Keeps the row for an uninstalled app, marking it not present with its uninstall time,
     * lastUpdated 0 and user choices cleared. It is saved without notify or apply. A package
     * without a row is ignored.
     */
    private void handleAppUninstalled(String packageName) {
        AppPermissionConfig cfg = queryPackageByName(packageName);
        if (cfg != null) {
            cfg.setUninstallTime(System.currentTimeMillis());
            cfg.setPresent(false);
            cfg.setLastUpdated(0);
            cfg.clearUserConfig();
            savePermissionConfig(cfg, false);
        }
    }

    private void savePermissionConfig(AppPermissionConfig cfg) {
        savePermissionConfig(cfg, true);
    }

    /**
     * replace inserts the row, replacing any row it conflicts with. With apply set, observers of
     * active/<pkg> are notified and the adapter applies the config; without it only the database
     * changes.
     */
    private void savePermissionConfig(AppPermissionConfig cfg, boolean apply) {
        ContentValues cv = cfg.toContentValues();
        mPersistHelper.getWritableDatabase().replace("active", null, cv);
        if (apply) {
            getContext().getContentResolver().notifyChange(
                    Uri.withAppendedPath(PermissionContract.Active.URI, cfg.getPackageName()), null);
            mAdapter.applyAppPermissionConfig(cfg);
        }
    }

    /**
     * Copies each row's _id into an array sized by the row count, and closes the cursor even if
     * reading fails.
     */
    private long[] getIdList(Cursor cursor) {
        try {
            long[] result = new long[cursor.getCount()];
            int index = 0;
            int id_index = cursor.getColumnIndex("_id");
            while (cursor.moveToNext()) {
                result[index++] = cursor.getLong(id_index);
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reloads each row by id. Rows that no longer exist are skipped. Each remaining row is
     * notified on active/<pkg> and applied.
     */
    private void applyAndNotifyChanges(long[] idList) {
        AppPermissionConfig cfg = null;
        for (long id : idList) {
            cfg = queryPackageById(id);
            if (cfg != null) {
                getContext()
                        .getContentResolver()
                        .notifyChange(
                                Uri.withAppendedPath(PermissionContract.Active.URI,
                                        cfg.getPackageName()), null);
                mAdapter.applyAppPermissionConfig(cfg);
            }
        }
    }

    /**
     * Returns the first row for the package name, or null when none is found.
     */
    public AppPermissionConfig queryPackageByName(String packageName) {
        AppPermissionConfig cfg = null;
        Cursor cursor = mPersistDb.query("active", null, "pkgName"
                + " = ?", new String[] {
            packageName
        }, null, null, null);
        try {
            if (cursor != null) {
                cfg = AppPermissionConfigHelper.createFirstFromActiveTable(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cfg;
    }

    /**
     * Same lookup as queryPackageByName, keyed by _id.
     */
    public AppPermissionConfig queryPackageById(long id) {
        AppPermissionConfig cfg = null;
        Cursor cursor = mPersistDb.query("active", null, "_id"
                + " = ?", new String[] {
            Long.toString(id)
        }, null, null, null);
        try {
            if (cursor != null) {
                cfg = AppPermissionConfigHelper.createFirstFromActiveTable(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cfg;
    }

    /**
     * Fills in defaults, writes the row and notifies observers, but does not call the adapter, so
     * the system state changes only on a later apply.
     */
    public void performAddPermission(AppPermissionConfig config) {
        adjustPermissionDefaultConfig(config);
        mPersistDb.replace("active", null, config.toContentValues());
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(PermissionContract.Active.URI, config.getPackageName()), null);
    }

    /**
     * Applies only rows whose present column is 1, so uninstalled apps' rows are never pushed.
     */
    public void applyAll() {
        List<AppPermissionConfig> cfgList;
        Cursor cursor = mPersistDb.query("active", null,
                "present = 1", null, null, null, null);
        cfgList = AppPermissionConfigHelper.createFromActiveTable(cursor);
        cursor.close();
        for (AppPermissionConfig cfg : cfgList) {
            mAdapter.applyAppPermissionConfig(cfg);
        }
    }

    public ChildrenModeManager getChildrenModeManager() {
        return mChildrenModeManager;
    }

    /**
     * One-time migration over every row, present or not. Rows whose recomputed mask is non-zero
     * are skipped. A package that is no longer installed yields a null pi and mask 0, so it is
     * processed too. Each processed row gets the auto-start bit, and accept only when the op with
     * code 50 is MODE_ALLOWED for that package. Each is then saved with apply.
     */
    private void updateAutoStartPermission(Context context) {
        Cursor cursor = mPersistDb.query(
                "active", null,
                null, null, null, null, null);
        List<AppPermissionConfig> cfgList = null;
        try{
            cfgList = AppPermissionConfigHelper.createFromActiveTable(cursor);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        if (cfgList == null){
            return;
        }
        AppOpsManager aom = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Ops are fetched once for all packages rather than once per row.
        List<AppOpsManager.PackageOps> pkgOpsList = aom.getPackagesForOps(new int[]{50});
        for (AppPermissionConfig config : cfgList) {
            PackageInfo pi = getPackageInfo(config.getPackageName(),true);
            long mask = getAppRequestedPermissions(pi, -1L);
            if (mask != 0L){
                continue;
            }
            // add the auto start permission and allow it if its op is currently allowed
            config.addRequestedPermission(Permissions.PERM_ID_AUTOSTART);
            int defaultAction = Action.ACTION_ACCEPT;
            if (getAutoStartAction(context, pkgOpsList, config.getPackageName()) == AppOpsManager.MODE_ALLOWED){
                defaultAction = Action.ACTION_ACCEPT;
            } else {
                defaultAction = Action.ACTION_REJECT;
            }
            // Only accept is written. In the reject case the bit is added without an action.
            if (defaultAction == Action.ACTION_ACCEPT){
                config.setPermissionAction(Permissions.PERM_ID_AUTOSTART,defaultAction);
            }
            savePermissionConfig(config);
        }
    }

    /**
     * Returns the mode of the op with code 50 for a package, matching names case-insensitively.
     * Null arguments, an unknown package, or a package without that op give MODE_IGNORED. The
     * search stops at the first matching package.
     */
    private int getAutoStartAction(Context context, List<AppOpsManager.PackageOps> pkgOpsList, String packageName) {
        if (context == null || packageName == null || pkgOpsList == null) {
            return AppOpsManager.MODE_IGNORED;
        }
        AppOpsManager.PackageOps pkgOps;
        Iterator<AppOpsManager.PackageOps> it = pkgOpsList.iterator();
        while (it.hasNext()) {
            pkgOps = it.next();
            if (packageName.equalsIgnoreCase(pkgOps.getPackageName())) {
                List<AppOpsManager.OpEntry> ops = pkgOps.getOps();
                Iterator<AppOpsManager.OpEntry> opIt = ops.iterator();
                while (opIt.hasNext()) {
                    AppOpsManager.OpEntry op = opIt.next();
                    if (op.getOp() == 50){
                        return op.getMode();
                    }
                }
                break;
            }
        }
        return AppOpsManager.MODE_IGNORED;
    }

    /**
     * Reconciles the "active" table with the installed apps inside one transaction. Existing rows
     * are refreshed, rows of restricted apps are deleted, rows of missing apps are marked not
     * present, older missing rows are trimmed, and new apps get rows. No row is applied or
     * notified.
     */
    private void syncInstallApp() {
        PackageManager pkgManager = getContext().getPackageManager();
        List<ApplicationInfo> installedApps = pkgManager.getInstalledApplications(0);
        HashMap<String,ApplicationInfo> packages = new HashMap<String,ApplicationInfo>();
        for (ApplicationInfo appInfo : installedApps) {
            // Each entry is removed below when a row claims it, so what remains afterwards are
            // installed apps without a row.
            packages.put(appInfo.packageName,appInfo);
        }
        Cursor cursor = mPersistDb.query(
                "active", null,
                null, null, null, null, null);
        List<AppPermissionConfig> cfgList = AppPermissionConfigHelper.createFromActiveTable(cursor);
        IOUtils.closeQuietly(cursor);
        ArrayList<String> removePackages = new ArrayList<String>();
        ArrayList<AppPermissionConfig> notInstall = new ArrayList<AppPermissionConfig>();
        try{
            mPersistDb.beginTransaction();
            for (AppPermissionConfig appCfg : cfgList) {
                String packageName = appCfg.getPackageName();
                ApplicationInfo info = packages.remove(packageName);
                boolean changed = false;
                if (info != null) {
                    // Rows of system-restricted apps are collected and deleted after the loop.
                    if (PackageUtil.isSystemAppRestriction(info)){
                        removePackages.add(packageName);
                    }else{
                        // The stored config is passed in, so its earlier mask is kept and the
                        // cache lookup is skipped; apply is off during the bulk sync.
                        installPackage(packageName,true,false,false,appCfg);
                    }
                }else{
                    // Only a row that was still marked present is rewritten. Rows already not
                    // present are counted but not written.
                    if (appCfg.isPresent()){
                        changed = true;
                        appCfg.setPresent(false);
                    }
                    notInstall.add(appCfg);
                }
                if (changed){
                    ContentValues cv = appCfg.toContentValues();
                    mPersistDb.replace("active", null, cv);
                }
            }

            // With more than 10 rows of missing apps, all but the last 8 in query order are
            // deleted. For example, 12 rows delete indices 0 to 3 and keep 8, while exactly 10
            // rows delete nothing.
            int size = notInstall.size();
            if (size > 10){
                for (int i = 0 ; i < size - 8 ; i++){
                    AppPermissionConfig appCfg = notInstall.get(i);
                    deletePakcage(appCfg.getPackageName());
                }
            }

            for (String removePkg : removePackages) {
                deletePakcage(removePkg);
            }

            // Installed apps with no row get a fresh row without the update lookup; restricted
            // ones are skipped.
            for (Map.Entry<String,ApplicationInfo> entry : packages.entrySet()) {
                ApplicationInfo app = entry.getValue();
                if (!PackageUtil.isSystemAppRestriction(app)){
                    installPackage(entry.getKey(),false,false,false,null);
                }
            }
            // If anything above throws, endTransaction rolls back every change, because
            // setTransactionSuccessful is not reached.
            mPersistDb.setTransactionSuccessful();
        }finally{
            mPersistDb.endTransaction();
        }
    }

    /**
     * Sets the user action without applying it to the system.
     */
    public void updatePackagePermission(String packageName, long permId, int action) {
        updatePackagePermission(packageName, permId, action, false, false);
    }

    /**
     * Sets a suggested or user action without applying it; the result is as described for the
     * five-argument form.
     */
    public boolean updatePackagePermission(String packageName, long permId, int action, boolean suggest) {
        return updatePackagePermission(packageName, permId, action, false, suggest);
    }

    /**
     * Returns true when the package has no row or, in suggest mode, when the user already chose an
     * action for this bit. The suggestion is still written in that case. The row is updated by
     * package name without notifyChange, and it is applied only when apply is set.
     */
    public boolean updatePackagePermission(String packageName, long permId, int action, boolean apply, boolean suggest) {
        boolean userSet = false;
        AppPermissionConfig permissionConfig =  queryPackageByName(packageName);
        if (permissionConfig == null) {
            userSet = true;
            Log.w(TAG, " update permission error" + " packageName: "+ packageName + " apply: " + apply);
        } else {
            if (suggest) {
                long userAccept = permissionConfig.getUserAccept();
                long userReject = permissionConfig.getUserReject();
                long userPrompt = permissionConfig.getUserPrompt();
                if (((userAccept | userPrompt | userReject) & permId ) != 0) {
                    userSet = true;
                    Log.w(TAG, " userSet ");
                }
                permissionConfig.setSuggestPermissionAction(permId, action);
            } else {
                permissionConfig.setPermissionAction(permId, action);
            }
            String selection = "pkgName"+" = ?";
            String[] selectionArgs =  {
                packageName
            };
            mPersistDb.update("active", permissionConfig.toContentValues(), selection, selectionArgs);

            if (apply) {
                mAdapter.applyAppPermissionConfig(permissionConfig);
            }
        }
        return userSet;
    }

    /**
     * Removes every "active" row for the package without notifying observers or applying anything.
     */
    private void deletePakcage(String packageName) {
        String[] args = new String[] {
                packageName
        };
        mPersistDb.delete("active", "pkgName"
                + " = ?", args);

    }

}
