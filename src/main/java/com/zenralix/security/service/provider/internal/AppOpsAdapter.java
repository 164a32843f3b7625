/*
 * Links the platform app-ops service to the permission provider. It pushes each app's permission
 * config into app-op modes and answers the service's runtime permission queries, prompting the
 * user when the config says so. It also records the operations the service reports as allowed or
 * ignored. Config pushes, reports, package removals and timers are all run as messages on one
 * background HandlerThread; askOperation alone runs on the caller's thread and shares the
 * mTemporary cache under its lock. On domestic builds, allowed-operation counts collect in memory,
 * are written to the database every 30 minutes and pruned daily once older than eight days. The
 * service sends callbacks only after registerToOpsService has been called.
 */
package com.zenralix.security.service.provider.internal;

import android.app.AppOpsManager;
import android.app.AppOpsManagerInjector;
import android.app.MiuiNotification;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.OpsCallback;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.android.internal.content.PackageMonitor;
import com.zenralix.security.bean.AppPermissionConfig;
import com.zenralix.security.bean.Permission;
import com.zenralix.security.sdk.Action;
import com.zenralix.security.sdk.PermissionRequest;
import com.zenralix.security.service.OpsAndPmsCompat;
import com.zenralix.security.service.OpsAndPmsProxy;
import com.zenralix.security.service.PermissionConfiguration;
import com.zenralix.security.service.R;
import com.zenralix.security.service.provider.DatabaseHelper;
import com.zenralix.security.service.provider.DatabaseUtil;
import com.zenralix.security.service.provider.PermissionManagerProvider;
import com.zenralix.security.service.provider.Permissions;
import com.zenralix.security.service.provider.notice.PermissionRejectNoticeManager;
import com.zenralix.security.ui.SecurityPromptHandler;
import com.zenralix.security.utility.AnalyticsUtil;
import com.miui.permission.PermissionManager;

import java.util.HashMap;
import java.util.Map;

import miui.os.Build;

public class AppOpsAdapter {
    public static final boolean DEBUG = false;

    protected static final String TAG = "AppOpsAdapter";
    private static final int MSG_SET_MODE = 1;
    private static final int MSG_APPLY_OPERATION_IGNORED = 3;
    private static final int MSG_CLEAR_TEMPORARY = 4;
    private static final int MSG_CANCEL_NOTIFICATION = 5;
    private static final int MSG_APPLY_OPERATION_ALLOWED = 6;
    private static final int MSG_APPLY_OPERATION_DELAY_TASK = 7;
    private static final int MSG_APPLY_OPERATION_DAILY_TASK = 8;
    private static final int MSG_PACKAGE_REMOVED = 9;
    private PermissionManagerProvider mProvider;
    private HandlerThread mHandlerThread;
    private AppOpsAdapterHandler mHandler;
    private AppOpsManager mOpsManager;
    private PackageManager mPackageManager;
    /**
     * Maps uid to (op to mode) for one-off prompt answers to OP_CALL_PHONE that the user did not
     * ask to keep. Synchronized on itself, because askOp runs on caller threads while the handler
     * thread clears it.
     */
    private HashMap<Integer, HashMap<Integer, Integer>> mTemporary = new HashMap<>();
    private static final int NOTIFICATION_ID = 201;

    private static final int NOTIFICATION_TIME = 5000;
    private SQLiteDatabase mDb;
    /**
     * Maps package to (op to number of allowed reports) since the last flush. Synchronized on
     * itself.
     */
    private HashMap<String, HashMap<Integer, Integer>> mApplyAllowedOpDetailCache = new HashMap<>();

    /**
     * The handler thread is started before its looper is used, and mDb is opened before any
     * message can need it. On domestic builds the first flush is scheduled for 1,800,000 ms (30
     * minutes) and the first prune for 86,400,000 ms (one day); each task then schedules its next
     * run.
     */
    public AppOpsAdapter(PermissionManagerProvider provider) {
        Log.i(TAG,"AppOpsAdapter constractor");
        mProvider = provider;
        mOpsManager = (AppOpsManager) mProvider.getContext().getSystemService(
                Context.APP_OPS_SERVICE);
        mPackageManager = mProvider.getContext().getPackageManager();
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new AppOpsAdapterHandler(mHandlerThread.getLooper());
        mDb = DatabaseHelper.getInstance(mProvider.getContext()).getWritableDatabase();
        mAppOpsPackageMonitor.register(mProvider.getContext(), mProvider.getContext()
                .getMainLooper(), null, true);
        if (!Build.IS_INTERNATIONAL_BUILD) {
            mHandler.sendEmptyMessageDelayed(MSG_APPLY_OPERATION_DELAY_TASK, 30 * 60 * 1_000);
            mHandler.sendEmptyMessageDelayed(MSG_APPLY_OPERATION_DAILY_TASK, 1 * 24 * 60 * 60 * 1_000);
        }

    }

    private class AppOpsAdapterHandler extends Handler {
        public AppOpsAdapterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are handled one at a time on mHandlerThread, so the database work in the
            // handlers below never overlaps.
            switch (msg.what) {
                case MSG_SET_MODE:
                    doApplyAppPermissionConfig((AppPermissionConfig) msg.obj);
                    break;
                case MSG_APPLY_OPERATION_IGNORED:
                    // arg2 holds the mode posted by onAppApplyOperation and is passed on as
                    // applyIgnoredOperation's mode argument.
                    String packageName = (String) msg.obj;
                    int op = msg.arg1;
                    int uid = msg.arg2;
                    applyIgnoredOperation(packageName, op, uid);
                    break;
                case MSG_CLEAR_TEMPORARY:
                    synchronized (mTemporary) {
                        mTemporary.clear();
                    }
                    break;
                case MSG_CANCEL_NOTIFICATION:
                    NotificationManager manager = (NotificationManager) mProvider.getContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(NOTIFICATION_ID);
                    break;
                case MSG_APPLY_OPERATION_ALLOWED:
                    String pkgName = (String) msg.obj;
                    int operation = msg.arg1;
                    int mode = msg.arg2;
                    applyAllowedOperation(pkgName, operation, mode);
                    break;
                case MSG_APPLY_OPERATION_DELAY_TASK:
                    applyOperationDelayTask();
                    break;
                case MSG_APPLY_OPERATION_DAILY_TASK:
                    applyOperationDailyTask();
                    break;
                case MSG_PACKAGE_REMOVED:
                    String pkg = (String) msg.obj;
                    DatabaseUtil.onPackageRemoved(mDb, pkg);
                    break;
            }
        }

        /**
         * Maps each permission in the effective config to its app ops and sets every op's mode
         * from the configured action. Any exception, such as an unknown package, is logged and
         * ends the loop, so ops not yet reached keep their old modes.
         */
        protected void doApplyAppPermissionConfig(AppPermissionConfig config) {
            if (mOpsManager == null) {
                Log.e("LBE-Sec", "AppOpsManager is not ready");
                return;
            }
            try {
                ApplicationInfo ai = mPackageManager.getApplicationInfo(config.getPackageName(),
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                // Worked cases for a system app: if isAutoStartRestriction returns true, op 50
                // keeps its configured mode and every other op becomes MODE_ALLOWED. If it returns
                // false, every op becomes MODE_ALLOWED.
                boolean isAutoStartRestricted = (ai.uid == Process.SYSTEM_UID)
                        || ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                boolean autoStartRestrictEnabled = AppOpsManagerInjector.isAutoStartRestriction(ai.packageName);
                for (Map.Entry<Long, Integer> item : config.getEffectivePermissionConfig()
                        .entrySet()) {
                    int[] ops = PermissionConfiguration.permissonToOps(item.getKey());
                    for (int op : ops) {
                        int mode = PermissionManager.actionToMode(item.getValue());
                        // 系统应用除自启动外一律允许
                        if (isAutoStartRestricted
                                && (!autoStartRestrictEnabled || op != 50)) {
                            mode = AppOpsManager.MODE_ALLOWED;
                        }
                        OpsAndPmsCompat.setMode(mProvider.getContext(), mOpsManager, ai, op,
                                ai.uid, config.getPackageName(), mode);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, " doApplyAppPermissionConfig error ", e);
            }
        }
    }

    /**
     * Only removals are acted on; the removal is posted so the database cleanup runs on the
     * handler thread instead of the main looper.
     */
    private class AppOpsPackageMonitor extends PackageMonitor {
        @Override
        public void onPackageAdded(String packageName, int uid) {
        }

        @Override
        public void onPackageRemoved(String packageName, int uid) {
            super.onPackageRemoved(packageName, uid);
            mHandler.obtainMessage(MSG_PACKAGE_REMOVED, 0, 0, packageName).sendToTarget();
        }
    }

    private AppOpsPackageMonitor mAppOpsPackageMonitor = new AppOpsPackageMonitor();

    /**
     * Handed to the ops service by registerToOpsService; the service then calls these methods.
     */
    private OpsCallback mCallback = new OpsCallback() {

        @Override
        public void onAppApplyOperation(int uid, String packageName, int operator, int mode, boolean isStartOperation) {
            // Only MODE_ALLOWED and MODE_IGNORED reports are queued, with the op in arg1 and the
            // mode in arg2. Other modes are dropped.
            switch (mode) {
                case AppOpsManager.MODE_ALLOWED:
                    mHandler.obtainMessage(MSG_APPLY_OPERATION_ALLOWED, operator, mode, packageName)
                            .sendToTarget();
                    break;

                case AppOpsManager.MODE_IGNORED:
                    mHandler.obtainMessage(MSG_APPLY_OPERATION_IGNORED, operator, mode, packageName)
                            .sendToTarget();
                    break;
            }
        }

        @Override
        public int getDefaultOp(int uid, String packageName, int operator) {
            // 返回默认的权限设置
            return -1;
        }

        // If askOp throws, for example NameNotFoundException, the answer falls back to
        // MODE_ALLOWED, so an error here grants the op rather than blocking it.
        @Override
        public int askOperation(int uid, String packageName, int operation) {
            // 返回询问结果
            int ret = 0;
            try {
                ret = askOp(uid, packageName, operation);
            } catch (Exception e) {
                Log.e(TAG, " askOp error ", e);
                ret = AppOpsManager.MODE_ALLOWED;
            }
            return ret;
        }

        @Override
        public boolean isAppPermissionControlOpen(int op) {
            return true;
        }
    };

    /**
     * Sends analytics for every op that maps to a permission. A notice is shown only when all of
     * these hold: the permission is on the notice list, the notice manager wants one for this
     * package and op, the user's config rejects it, and its bit is not in the suggest-reject mask.
     * Every notice uses one id, so a new one replaces the last.
     */
    private void applyIgnoredOperation(String packageName, int op, int mode) {
        Permission perm = PermissionConfiguration.opToPermission(op);
        if (perm != null) {
            long permissionId = perm.getId();
            AnalyticsUtil.uploadMonthData(mProvider.getContext(), packageName, permissionId, mode);
            PermissionRejectNoticeManager manager = PermissionRejectNoticeManager
                    .getInstance(mProvider.getContext());
            if (manager.inNoticeList(permissionId) && manager.isNeedNotice(packageName, op)) {
                AppPermissionConfig cfg = mProvider.queryPackageByName(packageName);
                if (cfg != null
                        && cfg.getEffectivePermissionConfig(permissionId) == Action.ACTION_REJECT
                        && ((cfg.getSuggestReject() & permissionId) == 0)) {
                    // Recorded before the notification is built, so it stays recorded even if the
                    // code below throws.
                    manager.addNotice(packageName, op);
                    Context context = mProvider.getContext();
                    PackageManager packageManager = context.getPackageManager();
                    try {
                        ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                        String appName = packageManager.getApplicationLabel(info).toString();
                        String permissionName = perm.getName(context);
                        // The large icon comes from this app's own package, not the rejected one.
                        // If it is not a BitmapDrawable, the cast throws and the catch below logs
                        // it.
                        BitmapDrawable appIconDrawable = (BitmapDrawable) packageManager
                                .getApplicationIcon(context.getPackageName());
                        String action = Build.IS_INTERNATIONAL_BUILD ? "miui.intent.action.APP_PERM_EDITOR"
                                : "miui.intent.action.APP_PERM_EDITOR_PRIVATE";
                        Intent intent = new Intent(action);
                        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        intent.putExtra("extra_pkgname", packageName);
                        PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        Notification.Builder builder = new Notification.Builder(context);
                        builder.setDefaults(32)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(true)
                                .setLargeIcon(appIconDrawable.getBitmap())
                                .setSmallIcon(R.drawable.app_icon_securitycenter)
                                .setContentIntent(pendIntent)
                                .setContentTitle(appName)
                                .setContentText(
                                        context.getString(
                                                R.string.permisson_reject_notice_toast_text2,
                                                permissionName));
                        Notification notification = builder.build();
                        MiuiNotification miuiNotification = MiuiNotification.of(notification);
                        miuiNotification.setEnableFloat(true);
                        miuiNotification.setCustomizedIcon(true);
                        miuiNotification.setFloatTime(NOTIFICATION_TIME);
                        NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        // Any pending cancel message is removed before a new one is scheduled.
                        // Otherwise a timer left from an earlier notice could dismiss this one
                        // before its 5,000 ms are up.
                        notificationManager.cancel(NOTIFICATION_ID);
                        notificationManager.notify(NOTIFICATION_ID, notification);
                        mHandler.removeMessages(MSG_CANCEL_NOTIFICATION);
                        mHandler.sendEmptyMessageDelayed(MSG_CANCEL_NOTIFICATION, NOTIFICATION_TIME);
                    } catch (Exception e) {
                        Log.e(TAG, "Notification error ", e);
                    }
                }
            }
        }
    }

    /**
     * Domestic builds only. For example, three allowed reports of op 5 from package p leave {p:
     * {5: 3}} until the next flush.
     */
    private void applyAllowedOperation(String packageName, int op, int mode) {
        if (!Build.IS_INTERNATIONAL_BUILD && mode == AppOpsManager.MODE_ALLOWED) {
            synchronized (mApplyAllowedOpDetailCache) {
                HashMap<Integer, Integer> opCountMap = mApplyAllowedOpDetailCache.get(packageName);
                if (opCountMap == null) {
                    opCountMap = new HashMap<>();
                    opCountMap.put(op, 1);
                    mApplyAllowedOpDetailCache.put(packageName, opCountMap);
                } else {
                    Integer count = opCountMap.get(op);
                    if (count == null) {
                        opCountMap.put(op, 1);
                    } else {
                        opCountMap.put(op, ++count);
                    }
                }
            }
        }
    }

    /**
     * The next run is scheduled before writing, so an exception in the write does not stop the
     * 30-minute cycle. The write and the clear share one lock hold, so no count is added between
     * them and lost.
     */
    private void applyOperationDelayTask() {
        mHandler.removeMessages(MSG_APPLY_OPERATION_DELAY_TASK);
        mHandler.sendEmptyMessageDelayed(MSG_APPLY_OPERATION_DELAY_TASK, 30 * 60 * 1_000);
        synchronized (mApplyAllowedOpDetailCache) {
            DatabaseUtil.writeApplyOperatorDetailInfo(mDb, 0, mApplyAllowedOpDetailCache);
            mApplyAllowedOpDetailCache.clear();
        }
    }

    /**
     * The deadline is now minus 691,200,000 ms (eight days). This still fits in an int, since the
     * multiplication is done in int arithmetic. Rows older than the deadline are deleted.
     */
    private void applyOperationDailyTask() {
        mHandler.removeMessages(MSG_APPLY_OPERATION_DAILY_TASK);
        mHandler.sendEmptyMessageDelayed(MSG_APPLY_OPERATION_DAILY_TASK, 1 * 24 * 60 * 60 * 1_000);
        long dealineTime = System.currentTimeMillis() - (8 * 24 * 60 * 60 * 1_000);
        DatabaseUtil.deleteExpiredApplyOperationDetailInfo(mDb, dealineTime);
    }

    // 实时询问
    private int askOp(int uid, String packageName, int operation) throws PackageManager.NameNotFoundException {
        // Turns the config action for the op's permission into an app-ops mode. Unknown packages
        // and unmapped ops get MODE_ALLOWED.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && (operation == -1 || operation == -1)) {
            return -1;
        }
        // A cached one-off answer for OP_CALL_PHONE is returned without prompting again. Entries
        // last until the next MSG_CLEAR_TEMPORARY.
        if (operation == AppOpsManager.OP_CALL_PHONE) {
            synchronized (mTemporary) {
                HashMap<Integer, Integer> ops = mTemporary.get(uid);
                if (ops != null) {
                    Integer operationVal = ops.get(operation);
                    if (operationVal != null) {
                        return operationVal;
                    }
                }
            }
        }
        // Provider and package lookups run under this process's identity, not the binder caller's.
        // The finally block restores the caller's identity on every return path.
        long id = Binder.clearCallingIdentity();
        try {
            Context context = mProvider.getContext();
            AppPermissionConfig cfg = mProvider.queryPackageByName(packageName);
            if (cfg == null) {
                return AppOpsManager.MODE_ALLOWED; // Something is going wrong
            }
            Permission perm = PermissionConfiguration.opToPermission(operation);
            if (perm == null) {
                return AppOpsManager.MODE_ALLOWED;
            }
            long permId = perm.getId();
            int action = cfg.getEffectivePermissionConfig(permId);
            // Only the prompt action asks the user. On the main thread it becomes an accept
            // instead of waiting.
            if (action == Action.ACTION_PROMPT) {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    // We shall never block main thread for permission prompt
                    action = Action.ACTION_ACCEPT;
                } else {
                    PermissionRequest request = new PermissionRequest().setPackage(packageName)
                            .setPermission(permId).setTitle(perm.getDescription(context));
                    request.setAction(Action.ACTION_PROMPT);
                    SecurityPromptHandler.getInstance().onNewRequest(request);
                    // Blocks this thread for up to 16,000 ms for the user's answer.
                    request.waitForResult(16000);
                    action = request.getAction();
                    // A remembered answer is saved in the provider and applied to all ops of the
                    // permission for this uid, so later checks do not prompt. A call-phone answer
                    // that is not remembered is cached briefly instead.
                    if (request.isRemember()) {
                        permId = perm.getId();
                        mProvider.updatePackagePermission(packageName, permId, action);
                        int[] ops = PermissionConfiguration.permissonToOps(permId);
                        int mode = PermissionManager.actionToMode(action);
                        for (int op : ops) {
                            OpsAndPmsProxy.setMode(mOpsManager, op, uid, packageName, mode);
                        }
                    } else if (operation == AppOpsManager.OP_CALL_PHONE) {
                        synchronized (mTemporary) {
                            HashMap<Integer, Integer> ops = mTemporary.get(uid);
                            if (ops == null) {
                                ops = new HashMap<Integer, Integer>();
                                mTemporary.put(uid, ops);
                            }
                            if (action == Action.ACTION_ACCEPT) {
                                ops.put(operation, AppOpsManager.MODE_ALLOWED);
                            } else {
                                ops.put(operation, AppOpsManager.MODE_IGNORED);
                            }
                        }
                        // After 700 ms the whole cache is cleared, for all uids. Repeated
                        // call-phone checks inside that window reuse the answer.
                        mHandler.sendEmptyMessageDelayed(MSG_CLEAR_TEMPORARY, 700);
                    }
                }
            }
            return PermissionManager.actionToMode(action);
        } finally {
            Binder.restoreCallingIdentity(id);
        }
    }

    /**
     * Until this runs, the ops service never calls mCallback.
     */
    public void registerToOpsService() {
        if (mOpsManager == null) {
            Log.e("LBE-Sec", "AppOpsManager is not ready");
            return;
        }
        try {
            AppOpsManagerInjector.registerCallback(mOpsManager, mCallback);
        } catch (Exception e) {
            Log.e(TAG, " registerCallback error ", e);
        }

    }

    /**
     * With children mode on, SMS sending is set to reject on the caller's config object. That
     * object is then read on the handler thread.
     */
    public void applyAppPermissionConfig(AppPermissionConfig config) {
        if (mProvider.getChildrenModeManager().isOpen()) {
            config.setPermissionAction(Permissions.PERM_ID_SENDSMS, Action.ACTION_REJECT);
        }
        mHandler.obtainMessage(MSG_SET_MODE, config).sendToTarget();
    }
}
