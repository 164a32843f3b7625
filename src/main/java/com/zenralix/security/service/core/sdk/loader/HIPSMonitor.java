/*
 * Runs start, stop and status-check requests for the HIPS core one at a time on a dedicated
 * HandlerThread, so the blocking loader work stays off the caller's thread. All handlers share one
 * SDKMessage that SDKLoaderManager fills in. After a successful start, the monitor watches the
 * loader and system server binders and stops the core itself if either dies. Configuration change
 * notices go straight to the loader held in that message.
 */
package com.zenralix.security.service.core.sdk.loader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.zenralix.security.service.core.controller.IHIPSController;
import com.zenralix.security.service.core.sdk.IAsyncResultReceiver;
import com.zenralix.security.service.core.sdk.SDKMessage;

import java.io.File;

public class HIPSMonitor implements PackageConfigUpdateCallback {

    /**
     * Starts in its constructor so its looper already exists when the handler field below is
     * built.
     */
    private static class MonitorThread extends HandlerThread {

        public MonitorThread() {
            super("HIPSMonitor");
            start();
        }
    }

    /**
     * Holds one start request. Each request gets its own cancellation signal, so cancelling
     * reaches only the request being run.
     */
    private static class HIPSStartInfo {
        public File mSourcePath;
        public String mAPIKey, mLoaderKey, mLoaderName;
        public IAsyncResultReceiver mReceiver;
        public SDKLoaderManager.CancellationSignal mSignal;

        public HIPSStartInfo(File sourcePath, String APIKey, String key, String loaderName,
                IAsyncResultReceiver receiver) {
            mSourcePath = sourcePath;
            mAPIKey = APIKey;
            mLoaderKey = key;
            mLoaderName = loaderName;
            mReceiver = receiver;
            mSignal = new SDKLoaderManager.CancellationSignal();
        }
    }

    private Context mContext;
    private SDKMessageBroadcastCallback mCallback;
    private IHIPSController mController;
    /**
     * Field initializers run in order, so the thread must be created before the handler that takes
     * its looper.
     */
    private MonitorThread mMonitorThread = new MonitorThread();
    private Handler mMonitorHandler = new Handler(mMonitorThread.getLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: /* Start HIPS Core */
                {
                    // Published in mCurrentStartInfo for the length of the blocking start, so
                    // cancelStartOperation on another thread can reach its signal.
                    HIPSStartInfo info = mCurrentStartInfo = (HIPSStartInfo) msg.obj;
                    boolean ret = SDKLoaderManager.startHIPSService(mContext, info.mSourcePath, info.mAPIKey,
                            info.mLoaderKey, info.mLoaderName, mMessage, mCallback, info.mSignal, mController);
                    try {
                        // The receiver gets the shared message and the cancel flag even when the
                        // start failed.
                        info.mReceiver.onResult(mMessage, info.mSignal.canceled);
                    } catch (Exception e) {
                    }
                    // Death watching is set up only after a successful start.
                    if (ret)
                        registerMonitor(info);
                    mCurrentStartInfo = null;
                    break;
                }

                case 2: /* Stop HIPS Core */
                {
                    // true marks a requested stop, while the binder-death path passes false. Links
                    // are removed first, so this stop is not followed by a death-triggered one.
                    stopHIPSServiceInternal(true);
                    final IAsyncResultReceiver receiver = (IAsyncResultReceiver) msg.obj;
                    if (receiver != null)
                        try {
                            receiver.onResult(mMessage, false);
                        } catch (Exception e) {
                        }
                    break;
                }

                case 3: /* Check the current state */
                {
                    SDKLoaderManager.checkCompatibility(mContext, mMessage, mCallback);
                    break;
                }
            }
        }
    };
    private HIPSStartInfo mCurrentStartInfo;
    private SDKMessage mMessage;
    /**
     * Runs on a binder thread rather than the monitor thread, so an automatic stop can overlap a
     * queued request.
     */
    private IBinder.DeathRecipient mCriticalServiceWatcher = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            stopHIPSServiceInternal(false);
        }
    };

    public HIPSMonitor(Context context, SDKMessageBroadcastCallback callback, IHIPSController controller) {
        mContext = context;
        mCallback = callback;
        mController = controller;
        mMessage = new SDKMessage();
        mMessage.setStopped(false);
        // The first queued job is a compatibility check, so the shared message is refreshed on the
        // monitor thread before any start request runs.
        mMonitorHandler.sendEmptyMessage(3);
    }

    public void startHIPSServiceAsync(File sourcePath, String APIKey, String key, String loaderName,
            IAsyncResultReceiver receiver) {
        HIPSStartInfo info = new HIPSStartInfo(sourcePath, APIKey, key, loaderName, receiver);
        mMonitorHandler.obtainMessage(1, info).sendToTarget();
    }

    public void stopHIPSServiceAsync(IAsyncResultReceiver receiver) {
        mMonitorHandler.obtainMessage(2, receiver).sendToTarget();
    }

    /**
     * When no start is running, mCurrentStartInfo is null and the resulting exception is ignored,
     * so the call does nothing.
     */
    public void cancelStartOperation() {
        try {
            mCurrentStartInfo.mSignal.canceled = true;
        } catch (Exception e) {
        }
    }

    /**
     * Returns the live shared object, not a copy; the monitor thread keeps changing its fields.
     */
    public SDKMessage peekStatus() {
        return mMessage;
    }

    /**
     * Any failure, such as the message holding no loader, is swallowed, and nothing is broadcast.
     */
    public void updateGlobalConfig() {
        try {
            mMessage.loader.broadcastGlobalConfigChanged();
        } catch (Exception e) {
        }
    }

    public void updatePackageConfig(String... pkgList) {
        try {
            mMessage.loader.broadcastConfigChanged(pkgList);
        } catch (Exception e) {
        }
    }

    private void unregisterMonitor() {
        try {
            mMessage.loader.asBinder().unlinkToDeath(mCriticalServiceWatcher, 0);
        } catch (Exception e) {
        }
        try {
            mMessage.systemServer.asBinder().unlinkToDeath(mCriticalServiceWatcher, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Both binders share one recipient, so the death of either one triggers the same automatic
     * stop.
     */
    private void registerMonitor(HIPSStartInfo info) {
        try {
            mMessage.loader.asBinder().linkToDeath(mCriticalServiceWatcher, 0);
        } catch (Exception e) {
        }
        try {
            mMessage.systemServer.asBinder().linkToDeath(mCriticalServiceWatcher, 0);
        } catch (Exception e) {
        }
    }

    private boolean stopHIPSServiceInternal(boolean manual) {
        unregisterMonitor();
        return SDKLoaderManager.stopHIPSService(mContext, mMessage, mCallback, manual);
    }

    /**
     * Lets this monitor be passed around as a package-config callback; updates go straight to the
     * loader.
     */
    @Override
    public void OnPackageConfigUpdated(String... pkgList) {
        updatePackageConfig(pkgList);
    }
}
