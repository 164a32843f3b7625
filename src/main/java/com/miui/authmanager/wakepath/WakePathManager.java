/*
 * Keeps per-user wake-path rules in step between a remote server, a local database for each user
 * and the security system service. A Handler on the main looper is the hub. Broadcasts for
 * connectivity, user changes, package changes and the two update intents post messages to it, and
 * it dispatches them. For update messages, arg1 carries update flags and arg2 a channel code. An
 * update runs on an AsyncTask that posts a Protocol Buffers request for each user, stores the
 * reply, and then starts the push task, which sends whitelists and rules from each database to the
 * security service. init must be called once; it registers receivers only on the owner user. A
 * self-rescheduling daily message uploads call logs and prunes old rejection records, while the
 * security service's callbacks batch rejected and allowed calls into analytics.
 */
package com.miui.authmanager.wakepath;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ParceledListSlice;
import android.content.pm.UserInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.MiuiSettings;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.app.IWakePathCallback;
import com.android.internal.content.PackageMonitor;
import com.zenralix.protocol.LBEWakeEntryProto;
import com.zenralix.request.TransferUtil;
import com.zenralix.security.Configuration;
import com.zenralix.security.LBEApplication;
import com.zenralix.security.service.provider.WakePath;
import com.zenralix.security.service.provider.WakePathDatabaseHelper;
import com.zenralix.security.service.provider.WakePathDatabaseUtil;
import com.zenralix.security.utility.AnalyticsUtil;
import com.zenralix.security.utility.CommonParamUtil;
import com.zenralix.security.utility.DeviceUtil;
import com.zenralix.security.utility.SystemInfo;
import com.zenralix.security.xspace.UserHandleCompat;
import com.miui.authmanager.wakepath.utility.WakePathUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import miui.security.WakePathRuleInfo;
import miui.util.IOUtils;

/**
 * One instance per process, reached through getInstance. Nothing is registered or scheduled until
 * init is called.
 */
public class WakePathManager {

    private static final String TAG = "WakePathManager";

    /**
     * Bit flags carried in msg.arg1 of update messages. If the UPDATE_FLAG_IMMEDIATELY bit is set,
     * UpdateWakePathTask skips its three-day interval check. With UPDATE_FLAG_NONE that check
     * stays in force.
     */
    public static final int UPDATE_FLAG_NONE = 0;   // 默认标记
    public static final int UPDATE_FLAG_IMMEDIATELY = 1;    // 立即更新

    /**
     * Passed to CommonParamUtil both when the update URL is built in doUpdate and when the device
     * id is derived in setTrackWakePathCallListLogEnabled.
     */
    private static final String WAKE_PATH_SALT = "WAKE_PATH_SALT_PLACEHOLDER";
    /**
     * Protocol version handed to the URL builder together with the salt.
     */
    private static final int WAKE_PATH_VERSION = 2;
    /**
     * init reassigns this to the preview endpoint on debuggable builds and to the online endpoint
     * otherwise.
     */
    private String WAKE_PATH_DATA_REQUEST_URL = WAKE_PATH_DATA_REQUEST_URL_ONLINE;
    private static final String WAKE_PATH_DATA_REQUEST_URL_ONLINE = "https://auth.wakepath.example/auth/wakes";
    private static final String WAKE_PATH_DATA_REQUEST_URL_PREVIEW = "http://preview.auth.wakepath.example/auth/wakes";

    public static final long MILLIS_IN_ONE_MIN = 60 * 1000;
    /**
     * Two minutes is the delay for a connectivity-triggered update and for the first daily task
     * after init. Ten minutes is the wait after a package install.
     */
    public static final long MILLIS_IN_TWO_MINS = 60 * 2 * 1000;
    public static final long MILLIS_IN_TEN_MINS = 60 * 10 * 1000;

    /**
     * 86,400,000 ms. It sets the period of the daily task and of the confirm-dialog whitelist
     * push. Doubled, it gives the two-day age limit for rejection records.
     */
    public static final long MILLIS_IN_ONE_DAY = (24L * 60 * 60 * 1000);
    /**
     * 259,200,000 ms. This is the minimum gap between non-immediate updates, measured from the
     * update time stored in Configuration.
     */
    public static final long MILLIS_IN_THREE_DAYS = (3L * 24 * 60 * 60 * 1000);

    /**
     * Key used to read the confirm-dialog whitelists from cloud settings data.
     */
    public static final String WAKEPATH_CONFIRM_DIALOG_WHITE_LIST = "WakePathConfirmDialog_WhiteList";

    public static final int WAKEPATH_CONFIRM_DIALOG_WHITELIST_TYPE_CALLEE = 1; // callee 的 confirm dialog 白名单
    public static final int WAKEPATH_CONFIRM_DIALOG_WHITELIST_TYPE_CALLER = 2; // caller 的 confirm dialog 白名单

    /**
     * Every code is consumed by mHandler.handleMessage. Most senders remove a pending copy before
     * posting, so a burst of triggers collapses into one run; the connectivity receiver instead
     * posts only when no update is pending.
     */
    private static final int MSG_UPDATE_WAKEPATH_DATA    = 257;
    private static final int MSG_SYNC_WITH_AUTO_START_APPS = 259;
    private static final int MSG_USER_REMOVED = 260;
    private static final int MSG_PUSH_WAKEPATH_CONFIRMDIALOG_WHITELIST = 261;
    private static final int MSG_DAILY_TASK = 262;

    /**
     * Both intents are registered in init with a permission that the sender must hold.
     */
    private static final String AUTO_START_MNG_INFO_CLICKED_ACTION = "AUTO_START_MNG_INFO_CLICKED";
    public static final String ACTION_DELAY_UPDATE_WAKEPAT = "miui.intent.action.DELAY_UPDATE_WAKEPATH";

    /**
     * Created lazily and guarded by the class lock in getInstance.
     */
    private static WakePathManager sInstance = null;

    /**
     * Each task reference doubles as a single-flight guard. It is set when the task starts and
     * cleared in onPostExecute on the main thread, and while it is non-null the matching starter
     * skips.
     */
    private PushWakePathDataTask mPushWakePathDataTask;
    private UpdateWakePathTask mUpdateWakePathTask;
    private DailyTask mDailyTask;
    private Context mContext;
    private UserManager mUserManager;

    /**
     * Rejected calls, keyed by user id, wait here until a batch of five builds up. Callbacks
     * arrive on binder threads, so every access synchronizes on this map.
     */
    private Map<Integer, List<AnalyticsUtil.WakePathCall>> mUserIdWakePathRejectedCallsMap = new HashMap<>();
    /**
     * Allowed calls from all users share this single list, flushed in batches of ten under its own
     * lock.
     */
    private List<AnalyticsUtil.WakePathCall> mWakePathAllowedCallList = new ArrayList<>();

    /**
     * False until init confirms the owner user. updateWakePath, both pushWakePathData overloads,
     * registerWakePathCallback and uploadWakePathCallListLog return early without it.
     */
    private boolean mIsOWner;
    /**
     * Set by a delayed-update intent carrying forceUpdate. It lets an update run off Wi-Fi and is
     * cleared once doUpdate finishes its user loop.
     */
    private boolean mForceUpdate;
    /**
     * Computed in setTrackWakePathCallListLogEnabled and read by uploadWakePathCallListLog; it
     * stays false until the first push task has run.
     */
    private boolean mTrackWakePathCalllistLogEnabled;

    /**
     * The Context from the first call is kept for the life of the process, and contexts passed in
     * later calls are ignored.
     */
    public static synchronized WakePathManager getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new WakePathManager(context);
        }
        return sInstance;
    }

    /**
     * Runs on the main looper, so the dispatch here and the task guards cleared in onPostExecute
     * share one thread. For sync and user-removal messages, arg1 holds a user id rather than
     * flags.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_UPDATE_WAKEPATH_DATA: {
                    // Every queued update ignores system apps and scans with a 10 ms package
                    // interval; only the flags and the channel come from the sender.
                    updateWakePath(true, 10, msg.arg1, msg.arg2);
                    break;
                }
                case MSG_SYNC_WITH_AUTO_START_APPS: {
                    writeWakePathWhiteList(msg.arg1);
                    break;
                }
                case MSG_USER_REMOVED: {
                    onUserRemoved(msg.arg1);
                    break;
                }
                case MSG_PUSH_WAKEPATH_CONFIRMDIALOG_WHITELIST: {
                    pushWakePathConfirmDialogWhiteList();
                    break;
                }
                case MSG_DAILY_TASK: {
                    onDailyTask();
                    break;
                }

            }
        }
    };

    private BroadcastReceiver mNetworkConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "connectivity updated");

            // Only Wi-Fi triggers an update. A pending update is left in place rather than pushed
            // back, so a string of connectivity changes does not keep delaying it.
            if (SystemInfo.isWifiNetwork(mContext) && !mHandler.hasMessages(MSG_UPDATE_WAKEPATH_DATA)) {
                Message msg = mHandler.obtainMessage(MSG_UPDATE_WAKEPATH_DATA);
                // arg1 of 0 keeps the three-day check, so reconnecting within three days of the
                // last update does nothing. arg2 of 1 is the channel code sent to analytics.
                msg.arg1 = 0;
                msg.arg2 = 1;
                mHandler.sendMessageDelayed(msg, MILLIS_IN_TWO_MINS);
            }
        }
    };

    /**
     * Registered in init for all users. Installs queue a delayed update, and removals clean that
     * user's database.
     */
    private PackageMonitor mWakePathPackageMonitor = new WakePathPackageMonitor();

    private BroadcastReceiver mUserChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "UserChangedReceiver: intent ==" + intent);
            if (Intent.ACTION_USER_ADDED.equals(intent.getAction())) {
                // A new user replaces any pending update with an immediate one (flag 1, channel
                // 4), so the update loop reaches the new user without waiting for the interval.
                mHandler.removeMessages(MSG_UPDATE_WAKEPATH_DATA);
                Message msg = mHandler.obtainMessage(MSG_UPDATE_WAKEPATH_DATA);
                msg.arg1 = 1;
                msg.arg2 = 4;
                mHandler.sendMessage(msg);
            } else if (Intent.ACTION_USER_REMOVED.equals(intent.getAction())) {
                mHandler.removeMessages(MSG_USER_REMOVED);
                Message msg = mHandler.obtainMessage(MSG_USER_REMOVED);
                // If the extra is missing, USER_NULL is used. onUserRemoved only skips user 0, so
                // that value is handled like any other id.
                msg.arg1 = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_NULL);
                mHandler.sendMessage(msg);
            }
        }
    };

    private IWakePathCallback mWakePathCallback = new IWakePathCallback.Stub() {
        @Override
        public void onRejectCall(String caller, String callee, int wakePathType, int userId)
                throws RemoteException {
            // The call is dropped only when both names are empty; a call with just one name is
            // still recorded.
            if (TextUtils.isEmpty(caller) && TextUtils.isEmpty(callee)) {
                Log.e(TAG, "onRejectCall: invalid parameter");
                return;
            }

            // userId 999 的调用记在 user 0 下
            if(userId == UserHandleCompat.USER_XSPACE){
                userId = 0;
            }

            AnalyticsUtil.WakePathCall call = new AnalyticsUtil.WakePathCall(caller, callee, wakePathType);
            synchronized (mUserIdWakePathRejectedCallsMap) {
                List<AnalyticsUtil.WakePathCall> calls = mUserIdWakePathRejectedCallsMap.get(userId);
                if (calls == null) {
                    calls = new ArrayList<>();
                    mUserIdWakePathRejectedCallsMap.put(userId, calls);
                }

                calls.add(call);
                // The user's batch is flushed once it reaches five calls, or on every call in
                // debuggable builds. It goes to analytics and to that user's rejected-detail
                // table, and is then cleared, all while the lock is held. A concurrent callback
                // therefore cannot add a call between the write and the clear.
                if (calls.size() >= 5 || DeviceUtil.IS_DEBUGABLE) {
                    AnalyticsUtil.trackWakePathRejectedCall(mContext, calls);

                    SQLiteDatabase db = WakePathDatabaseUtil.getWritableDatabase(mContext, userId);
                    WakePathDatabaseUtil.writeWakePathRejectedDetailInfo(db, calls);
                    calls.clear();
                }
            }
        }

        @Override
        public void onAllowCall(String caller, String callee, int wakePathType, int userId) throws
                RemoteException {
            if (TextUtils.isEmpty(caller) && TextUtils.isEmpty(callee)) {
                Log.e(TAG, "onAllowCall: invalid parameter");
                return;
            }

            // Allowed calls go only to analytics, never to a database, and are not split by user.
            AnalyticsUtil.WakePathCall call = new AnalyticsUtil.WakePathCall(caller, callee, wakePathType);
            synchronized (mWakePathAllowedCallList) {
                mWakePathAllowedCallList.add(call);
                if (mWakePathAllowedCallList.size() >= 10 || DeviceUtil.IS_DEBUGABLE) {
                    AnalyticsUtil.trackWakePathAllowedCall(mContext, mWakePathAllowedCallList);
                    mWakePathAllowedCallList.clear();
                }
            }
        }
    };

    private BroadcastReceiver mAutoStartMngInfoClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tapping the auto-start info replaces any pending update with an immediate one (flag
            // 1, channel 3) that is queued with no delay.
            mHandler.removeMessages(MSG_UPDATE_WAKEPATH_DATA);
            Message msg = mHandler.obtainMessage(MSG_UPDATE_WAKEPATH_DATA);
            msg.arg1 = 1;
            msg.arg2 = 3;
            mHandler.sendMessageDelayed(msg, 0);
        }
    };

    private BroadcastReceiver mDelayUpdateWakePathReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ACTION_DELAY_UPDATE_WAKEPAT)) {
                Random rd = new Random();
                // The random delay spreads update load: the hour is 0 to 10, and the minute and
                // second are 0 to 58 each. For example, hour 3, min 20 and sec 5 give (10800 +
                // 1200 + 5) * 1000 = 12,005,000 ms, logged as 200 minutes. The largest possible
                // value, 39,538,000 ms, fits in an int.
                int hour = Math.abs(rd.nextInt() % 11);
                int min = Math.abs(rd.nextInt() % 59);
                int sec = Math.abs(rd.nextInt() % 59);

                mHandler.removeMessages(MSG_UPDATE_WAKEPATH_DATA);
                Message msg = mHandler.obtainMessage(MSG_UPDATE_WAKEPATH_DATA);
                // Flag 1 bypasses the three-day check, so a scheduled update always contacts the
                // server once the delay is over, provided network use is allowed.
                msg.arg1 = 1;
                if (intent.getBooleanExtra("forceUpdate", false)) {
                    // The flag is shared state, not part of the message. It stays set until some
                    // doUpdate finishes, even though the update itself is hours away.
                    mForceUpdate = true;
                    Log.d(TAG, "mUpdateWakePathReceiver: mForceUpdate = true");
                }
                String channel = intent.getStringExtra("channel");
                // Channel 5 marks a push-originated request and 0 any other sender; the value only
                // reaches analytics.
                if (TextUtils.equals(channel, "push")) {
                    msg.arg2 = 5;
                } else {
                    msg.arg2 = 0;
                }

                Log.i(TAG, "mUpdateWakePathReceiver: will be update wakepath data in " +
                        (hour * 60 + min) + " minutes");
                mHandler.sendMessageDelayed(msg, (hour * 3600 + min * 60 + sec) * 1000);
            }
        }
    };

    /**
     * Private so that getInstance is the only way to create the manager. No work happens until
     * init.
     */
    private WakePathManager(Context context) {
        mContext = context;
        mForceUpdate = false;
    }

    public void init() {
        mUserManager = (UserManager)mContext.getSystemService(Context.USER_SERVICE);
        // mUserManager is assigned before the owner check, so methods that use it without checking
        // the owner, such as dealWakePathRejectedDetailInfo, still have it. Non-owner users stop
        // here, which turns every owner-gated method into a no-op.
        if (!UserHandleCompat.isOwner(mContext)) {
            mIsOWner = false;
            return;
        }
        mIsOWner = true;

        // International builds still count as owner, but they register nothing and start no work.
        if(DeviceUtil.IS_INTERNATIONAL_BUILD) {
            return;
        }

        if(DeviceUtil.IS_DEBUGABLE) {
            WAKE_PATH_DATA_REQUEST_URL = WAKE_PATH_DATA_REQUEST_URL_PREVIEW;
        } else {
            WAKE_PATH_DATA_REQUEST_URL = WAKE_PATH_DATA_REQUEST_URL_ONLINE;
        }

        // The database layer is set up before any receiver or callback is registered, because all
        // of those paths open per-user databases.
        WakePathDatabaseUtil.init(mContext);

        final IntentFilter networkConnectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkConnectivityReceiver, networkConnectivityFilter);

        mWakePathPackageMonitor.register(mContext, mContext.getMainLooper(), UserHandle.ALL, true);

        final IntentFilter autoStartMngInfoFilter = new IntentFilter(AUTO_START_MNG_INFO_CLICKED_ACTION);
        // Senders of this intent must hold the permission named here; otherwise the system does
        // not deliver it.
        mContext.registerReceiver(mAutoStartMngInfoClickedReceiver,
                autoStartMngInfoFilter, "com.miui.securitycenter.permission.MIPUSH_RECEIVE", null);

        final IntentFilter delayUpdateFilter = new IntentFilter(ACTION_DELAY_UPDATE_WAKEPAT);
        mContext.registerReceiver(mDelayUpdateWakePathReceiver,
                delayUpdateFilter, "com.miui.securitycenter.permission.MIPUSH_RECEIVE", null);

        IntentFilter userFilter = new IntentFilter();
        userFilter.addAction(Intent.ACTION_USER_ADDED);
        userFilter.addAction(Intent.ACTION_USER_REMOVED);
        // Registered for all users so that additions and removals of any user reach the owner's
        // instance.
        mContext.registerReceiverAsUser(mUserChangedReceiver, UserHandle.ALL, userFilter, null, null);

        // Start-up runs in this order: register the callback, push the stored rules, start a
        // throttled update (flag 0, channel 1), push the confirm-dialog whitelist (which then
        // repeats daily), and queue the first daily task two minutes later.
        registerWakePathCallback();
        pushWakePathData();
        updateWakePath(true, 10, 0, 1);
        pushWakePathConfirmDialogWhiteList();
        mHandler.sendEmptyMessageDelayed(MSG_DAILY_TASK, MILLIS_IN_TWO_MINS);
    }

    /**
     * Any pending sync message is dropped and replaced, then runs after 10 ms on the main looper.
     * The method always returns 0, whether or not anything was queued.
     */
    public int syncWhiteListWithAutoStartApps(final int userId) {
        if (!DeviceUtil.IS_INTERNATIONAL_BUILD) {
            mHandler.removeMessages(MSG_SYNC_WITH_AUTO_START_APPS);
            Message msg = mHandler.obtainMessage(MSG_SYNC_WITH_AUTO_START_APPS);
            msg.arg1 = userId;
            mHandler.sendMessageDelayed(msg, 10);
        }
        return 0;
    }

    private int writeWakePathWhiteList(final int userId) {
        if (!DeviceUtil.IS_INTERNATIONAL_BUILD) {
            // Builds the default auto-start list and sends it to the user's wake-path provider on
            // a new thread, so the main looper does not wait on the database or the provider.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    List<String> list = WakePathDatabaseUtil.getDefaultAutoStartApps(mContext);
                    // The cast requires getDefaultAutoStartApps to return an ArrayList; any other
                    // List type would throw ClassCastException on this thread.
                    bundle.putStringArrayList("AutoStartApps", ((ArrayList<String>)list));
                    // call method 8: write auto start apps
                    mContext.getContentResolver().call(WakePath.getContentUri(userId),
                            String.valueOf(8),
                            String.valueOf(userId), bundle);
                }
            }).start();
        }
        return 0;
    }

    /**
     * Runs on a background thread from UpdateWakePathTask. It returns 0 if at least one user's
     * response was stored, otherwise -1.
     */
    private int doUpdate(boolean ignoreSysApp, int scanPkgIntervalMs) {
        int ret = -1;
        Log.i(TAG, "doUpdate beg");

        // loop every user
        List<UserInfo> userInfos = mUserManager.getUsers();
        for (UserInfo userInfo: userInfos) {
            // Users without wake-path support are skipped before their database is opened.
            if (!WakePathUtil.supportWakePath(mContext, userInfo.id)) {
                Log.i(TAG, "doUpdate:user " + userInfo.id + " do not suport wakepath");
                continue;
            }

            SQLiteDatabase db = WakePathDatabaseUtil.getWritableDatabase(mContext, userInfo.id);

            LBEWakeEntryProto.WakePathRequest.Builder request = WakePathUtil.getWakePathRequest(mContext,
                    ignoreSysApp, scanPkgIntervalMs, userInfo.id);
            if(null == request) {
                Log.i(TAG, "doUpdate(user " + userInfo.id + "):request==null");
                continue;
            }

            // A request with no packages is not sent, so that user's stored rules stay as they
            // are.
            if(0 == request.getPkgsCount()) {
                Log.i(TAG, "doUpdate(user " + userInfo.id + "):getPkgsCount==0");
                continue;
            }

            // Checked for each user, so losing Wi-Fi partway through the loop skips the remaining
            // users unless a forced update is in effect.
            if (!SystemInfo.isWifiNetwork(mContext) && !mForceUpdate) {
                Log.i(TAG, "doUpdate(user " + userInfo.id + "):isWifiConnected==null");
                continue;
            }

            HttpURLConnection con = null;
            try {
                // The server URL comes from Configuration, and the salt and version are added as
                // common parameters.
                String uri = CommonParamUtil.getWakePathUrlWithCommonParam(mContext,
                        Configuration.getInstance().getWakePathServerUrl(), WAKE_PATH_SALT, WAKE_PATH_VERSION);
                URL url = new URL(uri);
                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");

                con.setDoOutput(true);
                con.setDoInput(true);
                con.setUseCaches(false);
                con.setRequestProperty("Content-Type", "UTF-8");
                con.setConnectTimeout(30 * 1000);
                con.setReadTimeout(60 * 1000);

                // The body is the serialized request, compressed and encrypted by TransferUtil.
                // The reply is reversed with decryptAndUnzip before parsing.
                byte[] data = request.build().toByteArray();

                data = TransferUtil.zipAndEncrypt(data);

                con.getOutputStream().write(data);
                con.getOutputStream().flush();
                con.getOutputStream().close();

                Log.i(TAG, "doUpdate(user " + userInfo.id + "):getResponseCode");
                // The response code is sent to analytics whatever its value. Anything other than
                // 200 ends this user's attempt without touching the database.
                final int responseCode = con.getResponseCode();
                Log.i(TAG, "doUpdate(user " + userInfo.id + "):responseCode:" + responseCode);
                AnalyticsUtil.trackWakePathUpdateResult(responseCode);

                if (HttpURLConnection.HTTP_OK == responseCode) {
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
                    InputStream is = null;
                    try {
                        int len = -1;
                        is = con.getInputStream();
                        // Reads the whole body into memory in 1 KB chunks; closing the streams in
                        // finally does not discard the bytes already collected.
                        while(-1 != (len = is.read(buffer))) {
                            baoStream.write(buffer, 0, len);
                        }
                        baoStream.flush();
                    } finally {
                        IOUtils.closeQuietly(is);
                        IOUtils.closeQuietly(baoStream);
                    }

                    try {
                        // An empty body, a nonzero status or a parse failure each skip the
                        // database write. A continue here still runs the outer finally, so the
                        // connection is disconnected.
                        if (0 == baoStream.size()) {
                            Log.e(TAG, "doUpdate(user " + userInfo.id + "): Response stream size=" + baoStream.size());
                            continue;
                        }

                        Log.w(TAG, "doUpdate(user " + userInfo.id + "): Response stream size=" + baoStream.size());
                        byte[] rsp = baoStream.toByteArray();

                        rsp = TransferUtil.decryptAndUnzip(rsp);
                        LBEWakeEntryProto.WakePathResponse.Builder responseBuilder = LBEWakeEntryProto.WakePathResponse.newBuilder();
                        responseBuilder.mergeFrom(rsp);

                        LBEWakeEntryProto.WakePathResponse response = responseBuilder.build();
                        if (0 != response.getStatus()) {
                            Log.e(TAG, "doUpdate(user " + userInfo.id + "): response status error!!, status="
                                    + response.getStatus());
                            continue;
                        }

                        // ret becomes 0 once any user's write succeeds and is never reset, so a
                        // later failure for another user does not change the result.
                        long writeResult = WakePathDatabaseUtil.writeResponse(mContext, db, response);
                        if (writeResult < 0) {
                            Log.e(TAG, "doUpdate(user " + userInfo.id + "): insertResponseToDb failed!!");
                        } else {
                            ret = 0;
                        }

                        if (DeviceUtil.IS_DEBUGABLE) {
                            WakePathUtil.printResponse(response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }
        // Cleared after all users are processed, whatever the outcome, so one forceUpdate covers a
        // single update run.
        mForceUpdate = false;

        // Every update, successful or not, ends by pushing the stored rules again. If a push task
        // is still running, its guard skips this call.
        pushWakePathData();
        Log.i(TAG, "doUpdate end");
        return ret;
    }

    /**
     * Carries the update arguments from the main thread into doUpdate on the thread-pool executor.
     */
    private class UpdateWakePathTask extends AsyncTask<Void, Void, Void> {
        private boolean mIgnoreSysApp;
        private int mUpdateFlags;
        private int mScanPkgIntervalMs;
        private int mChannel;

        public UpdateWakePathTask(boolean ignoreSysApp, int scanPkgIntervalMs, int updateFlags, int channel) {
            mIgnoreSysApp = ignoreSysApp;
            mScanPkgIntervalMs = scanPkgIntervalMs;
            mUpdateFlags = updateFlags;
            mChannel = channel;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With network use disallowed, the task stops before the stored update time is
            // touched, so the next attempt is not throttled.
            if (!LBEApplication.isAllowConnectNetwork()) {
                Log.e(TAG, "UpdateWakePathTask.doInBackground: isAllowConnectNetwork==false");
                return null;
            }
            if (!SystemInfo.isWifiNetwork(mContext) && !mForceUpdate) {
                Log.e(TAG, "UpdateWakePathTask.doInBackground: isWifiNetwork==false");
                return null;
            }

            long wakepathupdateTime = Configuration.getInstance().getWakePathUpdateTime();
            // The check applies only when the immediate bit is clear and an update time has been
            // stored. For example, last update at time T, flags 0, now T plus two days: the task
            // stops. With flags 1, it proceeds.
            if ((mUpdateFlags & UPDATE_FLAG_IMMEDIATELY) == 0 && 0 != wakepathupdateTime &&
                    System.currentTimeMillis() < (wakepathupdateTime + MILLIS_IN_THREE_DAYS)) {
                Log.w(TAG, "UpdateWakePathTask.doInBackground: curtime < (wakepathupdateTime + 3)");
                return null;
            }

            // The time is stored before the update runs, so a failed or partial update still
            // starts a new three-day window.
            Configuration.getInstance().setWakePathUpdateTime(System.currentTimeMillis());
            AnalyticsUtil.trackWakePathUpdateChannel(mChannel);
            try {
                doUpdate(mIgnoreSysApp, mScanPkgIntervalMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, which releases the guard so updateWakePath can start the
            // next task.
            mUpdateWakePathTask = null;
        }

        public void execute() {
            // Uses the thread-pool executor so that update, push and daily tasks can overlap
            // instead of queuing on AsyncTask's serial default.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        }
    }

    /**
     * Always returns 0. The do-while(false) block only provides early exits through break.
     */
    private int updateWakePath(boolean ignoreSysApp, int scanPkgIntervalMs, int updateFlags, int channel) {
        do {
            if (!mIsOWner) {
                break;
            }

            if(DeviceUtil.IS_INTERNATIONAL_BUILD) {
                break;
            }

            // When network use is not allowed, each supported user's whitelist is rebuilt from the
            // default auto-start apps instead of contacting the server.
            if (!LBEApplication.isAllowConnectNetwork()) {
                for (final UserInfo user : mUserManager.getUsers()) {
                    if (WakePathUtil.supportWakePath(mContext, user.id)) {
                        syncWhiteListWithAutoStartApps(user.id);
                    }
                }
                break;
            }

            // Only one update runs at a time; a request that arrives while one is running is
            // dropped rather than queued.
            if (null != mUpdateWakePathTask) {
                Log.i(TAG, "updateWakePath: Another task is already in progress!!");
                break;
            }

            try {
                mUpdateWakePathTask = new UpdateWakePathTask(ignoreSysApp, scanPkgIntervalMs, updateFlags, channel);
                mUpdateWakePathTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (false);
        return 0;
    }

    /**
     * Registers mWakePathCallback with the security service, owner only. A failure is only logged
     * and is not retried.
     */
    public void registerWakePathCallback() {
        if(!mIsOWner) {
            return;
        }

        miui.security.SecurityManager sms =
                (miui.security.SecurityManager) mContext.getSystemService("security");
        if (null != sms) {
            try {
                sms.registerWakePathCallback(mWakePathCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "registerWakePathCallback: get SecurityManagerService failed!!");
        }
    }

    /**
     * Starts PushWakePathDataTask and returns 0 in every case, including when it is skipped.
     */
    private int pushWakePathData() {
        do {
            if (!mIsOWner) {
                break;
            }

            if(DeviceUtil.IS_INTERNATIONAL_BUILD) {
                break;
            }

            Log.i(TAG, "pushWakePathData");
            if (null != mPushWakePathDataTask) {
                Log.e(TAG, "pushWakePathData: Another task is already in progress!!");
                break;
            }

            try {
                mPushWakePathDataTask = new PushWakePathDataTask();
                mPushWakePathDataTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while(false);

        return 0;
    }

    /**
     * Sends one wake type's rules for one user from that user's database. Returns 0 on success or
     * when gated off, and -1 when the service is missing or any step throws.
     */
    public int pushWakePathData(int wakeType, int userId) {
        int ret = 0;
        do {
            if (!mIsOWner) {
                break;
            }

            if (DeviceUtil.IS_INTERNATIONAL_BUILD) {
                break;
            }

            miui.security.SecurityManager sms =
                    (miui.security.SecurityManager) mContext.getSystemService("security");
            if (null != sms) {
                try {
                    SQLiteDatabase db = WakePathDatabaseUtil.getWritableDatabase(mContext, userId);
                    List<WakePathRuleInfo> ruleList = WakePathDatabaseUtil.getWakePathRuleList(db, wakeType);
                    ParceledListSlice<WakePathRuleInfo> ruleSlice = new ParceledListSlice<>(ruleList);
                    sms.pushWakePathData(wakeType, ruleSlice, userId);
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = -1;
                }
            } else {
                Log.e(TAG, "pushWakePathData: get SecurityManagerService failed!!");
                ret = -1;
            }
        } while(false);
        return ret;
    }

    /**
     * Has no owner check of its own and relies on its callers for that. User 0's whitelist is also
     * passed to analytics. Returns -1 on failure, as the rule push does.
     */
    public int pushWakePathWhiteList(int userId){
        if (DeviceUtil.IS_INTERNATIONAL_BUILD) {
            return 0;
        }

        int ret = 0;
        miui.security.SecurityManager sms =
                (miui.security.SecurityManager) mContext.getSystemService("security");
        if (null != sms) {
            try {
                SQLiteDatabase db = WakePathDatabaseUtil.getWritableDatabase(mContext, userId);
                List<String> whiteList = WakePathDatabaseUtil.getWakePathWhiteList(db);
                sms.pushWakePathWhiteList(whiteList, userId);
                if (userId == 0) {
                    AnalyticsUtil.pushAutoStartWhiteList(whiteList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
            }
        } else {
            Log.e(TAG, "pushWakePathWhiteList: get SecurityManagerService failed!!");
            ret = -1;
        }

        return ret;
    }

    /**
     * Decides per device and build whether the security service should record its wake-path call
     * list, then sends that decision. Stable and international builds return before the flag is
     * touched.
     */
    private int setTrackWakePathCallListLogEnabled() {
        if (DeviceUtil.IS_STABLE_VERSION || DeviceUtil.IS_INTERNATIONAL_BUILD) {
            return 0;
        }

        int ret = 0;
        mTrackWakePathCalllistLogEnabled = false;

        try {
            String deviceId = CommonParamUtil.getDeviceId(mContext, WAKE_PATH_SALT);
            String[] versionStrList = Build.VERSION.INCREMENTAL.split("\\.");
            if (!TextUtils.isEmpty(deviceId) && versionStrList != null && versionStrList.length != 0) {
                // The seed is the device id's last hex digit plus the second dot-separated segment
                // of the incremental version. For example, an id ending in "a" (10) and segments
                // "V9", "5", "1" give 10 + 5 = 15, and 15 % 10 is 5, so logging stays off. A
                // version with no dot, or a non-numeric segment, throws here; the exception is
                // caught and the flag stays false.
                int seed = Integer.parseInt(deviceId.substring(deviceId.length() - 1), 16)
                        + Integer.parseInt(versionStrList[1]);
                mTrackWakePathCalllistLogEnabled = ((seed % 10) == 0);
            } else {
                mTrackWakePathCalllistLogEnabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Debuggable builds always enable logging, whatever the seed.
        if (DeviceUtil.IS_DEBUGABLE) {
            mTrackWakePathCalllistLogEnabled = true;
        }

        miui.security.SecurityManager sms = (miui.security.SecurityManager)
                mContext.getSystemService("security");
        if (null != sms) {
            try {
                sms.setTrackWakePathCallListLogEnabled(mTrackWakePathCalllistLogEnabled);
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
            }
        } else {
            Log.e(TAG, "setTrackWakePathCallListLogEnabled: get SecurityManagerService failed!!");
            ret = -1;
        }

        return ret;
    }

    /**
     * Sends each recorded call from the security service to analytics, but only when logging was
     * enabled at the last push. It returns -1 only when the service is missing.
     */
    public int uploadWakePathCallListLog() {
        if (!mIsOWner || DeviceUtil.IS_STABLE_VERSION || DeviceUtil.IS_INTERNATIONAL_BUILD) {
            return 0;
        }

        int ret = 0;
        do {
            if (!mTrackWakePathCalllistLogEnabled) {
                break;
            }

            miui.security.SecurityManager sms =
                    (miui.security.SecurityManager) mContext.getSystemService("security");
            if (null == sms) {
                Log.e(TAG, "uploadWakePathCallListLog: get SecurityManagerService failed!!");
                ret = -1;
                break;
            }

            try {
                ParceledListSlice<WakePathRuleInfo> callList = sms.getWakePathCallListLog();
                if (null == callList) {
                    break;
                }
                List<WakePathRuleInfo> list = callList.getList();
                if (null == list) {
                    break;
                }

                // Null entries are skipped. Each remaining entry's expressions are sent as
                // strings, with the wake type converted to decimal text.
                for (int i = 0; i < list.size(); ++i) {
                    WakePathRuleInfo ruleInfo = list.get(i);
                    if (null == ruleInfo) {
                        continue;
                    }
                    AnalyticsUtil.uploadWakePathCallListLog(mContext, ruleInfo.mActionExpress,
                            ruleInfo.mClassNameExpress, ruleInfo.mCallerExpress, ruleInfo.mCalleeExpress,
                            Integer.toString(ruleInfo.mWakeType));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while(false);

        return ret;
    }

    /**
     * Deletes rejection records older than two days for every supported user and always returns 0.
     * It runs from the daily task on a background thread.
     */
    public int dealWakePathRejectedDetailInfo() {
        // to iterate all users
        List<UserInfo> userInfos = mUserManager.getUsers();
        for (UserInfo userInfo: userInfos) {
            if (!WakePathUtil.supportWakePath(mContext, userInfo.id)) {
                Log.i(TAG, "dealWakePathRejectedDetailInfo:user " + userInfo.id + " do not suport wakepath");
                continue;
            }

            SQLiteDatabase db = WakePathDatabaseUtil.getWritableDatabase(mContext, userInfo.id);
            // For example, at now = 1,000,000,000 ms the cutoff is 1,000,000,000 - 172,800,000 =
            // 827,200,000 ms.
            long timestamp = System.currentTimeMillis() - MILLIS_IN_ONE_DAY * 2;
            WakePathDatabaseUtil.deleteExpiredWakePathRejectedDetailInfo(db, timestamp);
        }
        return 0;
    }

    private class PushWakePathDataTask extends AsyncTask<Void, Void, Void> {
        public PushWakePathDataTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "pushWakePathData begin");
            // The logging flag is recomputed first, so the security service receives a fresh
            // decision on every push.
            setTrackWakePathCallListLogEnabled();

            List<UserInfo> userInfos = mUserManager.getUsers();
            for (UserInfo userInfo : userInfos) {
                if (!WakePathUtil.supportWakePath(mContext, userInfo.id)) {
                    Log.i(TAG, "pushWakePathData:user " + userInfo.id + " do not suport wakepath");
                    continue;
                }

                // The whitelist goes first, then rules for wake types 1, 8, 4, 2 and 17, each in
                // its own call. The -1 results are ignored, so one failing type does not stop the
                // others.
                pushWakePathWhiteList(userInfo.id);

                // push the rules of each wake type
                pushWakePathData(1, userInfo.id);
                pushWakePathData(8, userInfo.id);
                pushWakePathData(4, userInfo.id);
                pushWakePathData(2, userInfo.id);
                pushWakePathData(17, userInfo.id);
            }

            Log.i(TAG, "pushWakePathData end");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mPushWakePathDataTask = null;
        }

        public void execute() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Launched by onDailyTask; it uploads the call log and then prunes rejection records.
     */
    private class DailyTask extends AsyncTask<Void, Void, Void> {
        public DailyTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "DailyTask beg.");
            uploadWakePathCallListLog();
            dealWakePathRejectedDetailInfo();
            Log.i(TAG, "DailyTask end.");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mDailyTask = null;
        }

        public void execute() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    private int onDailyTask() {
        // The next run is queued before this one starts, so the daily cycle keeps going even if
        // task creation throws or a previous task is still running.
        mHandler.removeMessages(MSG_DAILY_TASK);
        mHandler.sendEmptyMessageDelayed(MSG_DAILY_TASK, MILLIS_IN_ONE_DAY);

        if (null != mDailyTask) {
            Log.i(TAG, "onDailyTask: Another task is already in progress!!");
        } else {
            try {
                mDailyTask = new DailyTask();
                mDailyTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    private class WakePathPackageMonitor extends PackageMonitor {
        @Override
        public void onPackageAdded(String packageName, int uid) {
            Log.i(TAG, "PackageMonitor. onPackageAdded: packageName =" + packageName);
            // Any pending update is replaced, so a burst of installs within ten minutes produces
            // one update (flag 1, channel 2), ten minutes after the last install.
            mHandler.removeMessages(MSG_UPDATE_WAKEPATH_DATA);
            Message msg = mHandler.obtainMessage(MSG_UPDATE_WAKEPATH_DATA);
            msg.arg1 = 1;
            msg.arg2 = 2;
            mHandler.sendMessageDelayed(msg, MILLIS_IN_TEN_MINS);
        }

        @Override
        public void onPackageRemoved(String packageName, int uid) {
            // The database work runs on a new thread because this callback arrives on the main
            // looper.
            super.onPackageRemoved(packageName, uid);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The user comes from the uid, so removals under secondary users touch only
                    // that user's database. For example, uid 1010123 maps to user 10.
                    int userId = UserHandle.getUserId(uid);
                    if (!WakePathUtil.supportWakePath(mContext, userId)) {
                        return;
                    }

                    SQLiteDatabase db = WakePathDatabaseUtil.getWritableDatabase(mContext, userId);
                    WakePathDatabaseUtil.onPackageRemoved(db, packageName);

                    pushWakePathWhiteList(userId);
                    // After cleanup, only the whitelist and the type 17 rules are pushed again for
                    // that user; the other wake types keep their current rules in the service.
                    pushWakePathData(17, userId);
                }
            }).start();
        }
    }

    private void onUserRemoved(int userId) {
        Log.i(TAG, "onUserRemoved. userId=" + userId);

        // user 0 and XSpace keep their wakepath data
        if (userId == 0 || UserHandleCompat.isXspace()) {
            return;
        }

        // The user's database helper is released before the security service drops the user's
        // rules. A missing service only skips the second step.
        WakePathDatabaseHelper.delInstance(mContext, userId);

        miui.security.SecurityManager sms =
                (miui.security.SecurityManager) mContext.getSystemService("security");
        if (null != sms) {
            try {
                sms.removeWakePathData(userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "onUserRemoved: get SecurityManagerService failed!!");
        }
    }

    private void pushWakePathConfirmDialogWhiteList() {
        if(DeviceUtil.IS_INTERNATIONAL_BUILD) {
            return;
        }

        Log.i(TAG, "pushWakePathConfirmDialogWhiteList");
        // Rescheduled before any work, so the push repeats daily even when the cloud read or the
        // service call fails.
        mHandler.removeMessages(MSG_PUSH_WAKEPATH_CONFIRMDIALOG_WHITELIST);
        mHandler.sendEmptyMessageDelayed(MSG_PUSH_WAKEPATH_CONFIRMDIALOG_WHITELIST, MILLIS_IN_ONE_DAY);

        // Built-in entries come first; cloud entries are appended after them.
        List<String> callerWhiteList = new ArrayList<>();
        //add caller white list here
        callerWhiteList.add("com.yidian.xiaomi");

        List<String> whiteList = new ArrayList<>();
        // add explict path white list here
        whiteList.add("com.mfashiongallery.express");
        whiteList.add("com.mi.dlabs.vr.thor");

        // add cloud config white list
        List<MiuiSettings.SettingsCloudData.CloudData> cloudDatalist = null;
        try {
            cloudDatalist = MiuiSettings.SettingsCloudData.getCloudDataList(mContext.getContentResolver(), WAKEPATH_CONFIRM_DIALOG_WHITE_LIST);
            if (cloudDatalist != null && cloudDatalist.size() != 0) {
                for (MiuiSettings.SettingsCloudData.CloudData data : cloudDatalist) {
                    // Each cloud entry is parsed twice, once for the callee list under "WhiteList"
                    // and once for the caller list under "CallerWhiteList". The contains checks
                    // keep both lists free of duplicates.
                    List<String> cloudWhiteList = WakePathUtil.parseWakePathConfirmWhiteList(data.toString(), "WhiteList");
                    if (cloudWhiteList != null && cloudWhiteList.size() > 0) {
                        for (String pkgName : cloudWhiteList) {
                            if (!whiteList.contains(pkgName)){
                                whiteList.add(pkgName);
                            }
                        }
                    }

                    List<String> cloudCallerWhiteList = WakePathUtil.parseWakePathConfirmWhiteList(data.toString(), "CallerWhiteList");
                    if (cloudCallerWhiteList != null && cloudCallerWhiteList.size() > 0) {
                        for (String pkgName : cloudCallerWhiteList) {
                            if (!callerWhiteList.contains(pkgName)){
                                callerWhiteList.add(pkgName);
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "pushWakePathConfirmDialogWhiteList, cloudDatalist is null");
            }

            miui.security.SecurityManager sms = (miui.security.SecurityManager) mContext.getSystemService("security");
            if (null != sms) {
                try {
                    // The callee list is sent with type 1 and the caller list with type 2. If the
                    // first call throws, the second is skipped.
                    sms.pushWakePathConfirmDialogWhiteList(WAKEPATH_CONFIRM_DIALOG_WHITELIST_TYPE_CALLEE, whiteList);
                    sms.pushWakePathConfirmDialogWhiteList(WAKEPATH_CONFIRM_DIALOG_WHITELIST_TYPE_CALLER, callerWhiteList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "pushWakePathConfirmDialogWhiteList: get SecurityManagerService failed!!");
            }
        } catch (Exception e) {
            // A failure while reading or parsing cloud data lands here, and then neither list is
            // pushed in this run.
            Log.e(TAG, "pushWakePathConfirmDialogWhiteList", e);
        }
    }

}
