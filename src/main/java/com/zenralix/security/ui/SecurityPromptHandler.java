/*
 * Queues permission requests and asks the user about one at a time through a single
 * PermissionDialog, answering each request with notifyResult. onNewRequest can be called from any
 * thread and hands the request to the main looper. The first request opens the dialog, and
 * processNextRequest drains the queue, answering from a per-package cache or with 1 when the
 * screen is off, until a request needs the user. A button press or the end of the ten-second
 * countdown gives a choice that is cached and then continues the queue; an empty queue dismisses
 * the dialog and clears the cache.
 */
package com.zenralix.security.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.security.LBEApplication;
import com.zenralix.security.miui.R;
import com.zenralix.security.sdk.PermissionRequest;
import com.zenralix.security.service.PermissionConfiguration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SecurityPromptHandler implements DialogInterface.OnClickListener {
    public static final String EXTRA_REQUEST = "extra_request";
    private static final int MSG_NEW_REQUEST = 1;

    /**
     * Seconds shown before the countdown rejects automatically.
     */
    private static final int MAX_TIME = 10;

    private static SecurityPromptHandler _instance;

    private Context mContext;
    private PackageManager mPackageManager;
    private PowerManager mPowerManager;
    /**
     * True while no dialog is open; handleNewRequest builds a new dialog only in that state.
     */
    private boolean mStopped = true;
    private PermissionDialog mDialog;
    private View mContentView;
    private PermissionRequest mCurrentRequest;
    private CharSequence mCurrentLabel;
    private PackageInfo mCurrentApp;
    private ImageView mAlertIcon;
    private TextView mAlertTitle;
    private TextView mEventTitle;

    /**
     * Format string that takes the remaining seconds, switched between the once and normal
     * variants.
     */
    private int rejectStringId = R.string.HIPS_SecurityPrompt_Reject;
    private int mCurrentTime = MAX_TIME;

    private LinkedList<PermissionRequest> mRequestQueue;
    /**
     * Package name to permission to the last choice, kept only until onStop clears it.
     */
    private HashMap<String, Map<Long, Integer>> mRecentActions;
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_NEW_REQUEST:
                handleNewRequest((PermissionRequest) msg.obj);
                break;
            }
        }
    };

    /**
     * Synchronized so concurrent first callers share one instance.
     */
    public static synchronized SecurityPromptHandler getInstance() {
        if (_instance == null) {
            _instance = new SecurityPromptHandler(LBEApplication.getApplication());
        }
        return _instance;
    }

    protected SecurityPromptHandler(Context context) {
        mContext = context;
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mPackageManager = mContext.getPackageManager();
        mRequestQueue = new LinkedList<PermissionRequest>();
        mRecentActions = new HashMap<String, Map<Long, Integer>>();
    }

    public void onNewRequest(PermissionRequest request) {
        mHandler.obtainMessage(MSG_NEW_REQUEST, request).sendToTarget();
    }

    /**
     * While a dialog is open, the request just waits in the queue until the current prompt is
     * answered.
     */
    private void handleNewRequest(PermissionRequest request) {
        mRequestQueue.addLast(request);
        if (mStopped) {
            mStopped = false;
            mDialog = new PermissionDialog(mContext);
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    mContext.getString(R.string.HIPS_Action_Accept), this);
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    mContext.getString(R.string.HIPS_Action_Reject), this);
            // show comes first because AlertDialog creates its content and buttons then;
            // relabelling buttons before that would do nothing.
            mDialog.show();
            populateDialog(mDialog.getView());
            processNextRequest();
        }
    }

    /**
     * Resetting mStopped lets the next request open a fresh dialog.
     */
    protected void onStop() {
        mStopped = true;
        try {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearCachedAction();
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        switch (id) {
        case DialogInterface.BUTTON_POSITIVE:
            gotChoice(3, true, true);
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            gotChoice(1, true, true);
            break;
        default:
            break;
        }
    }

    private void populateDialog(View v) {
        mContentView = v;

        // Alert
        mAlertIcon = (ImageView) mContentView.findViewById(R.id.icon);
        mAlertTitle = (TextView) mContentView.findViewById(R.id.alertTitle);

        // Event
        mEventTitle = (TextView) mContentView.findViewById(R.id.event_title);
    }

    /**
     * A request whose permission equals 512 leaves the dialog as it is and starts no countdown.
     */
    private void updateDialog() throws RemoteException {
        if (mCurrentRequest.getPermission() != 512L) {
            updateHIPSDialog();
        }
    }

    private void updateHIPSDialog() throws RemoteException {
        mAlertIcon.setImageResource(R.drawable.ic_dialog_alert);
        mAlertTitle.setText(R.string.HIPS_SecurityPrompt_Caption);
        mEventTitle.setText(mContext.getString(R.string.HIPS_SecurityPrompt_Title, mCurrentLabel,
                mCurrentRequest.getTitle()));
        // For always-notice permissions the buttons read as once-only, and gotChoice passes false
        // as notifyResult's second argument.
        if (PermissionConfiguration.isAlwaysNoticeInPromptPermission(mCurrentRequest.getPermission())) {
            setPositiveButtonText(mContext.getString(R.string.HIPS_Action_Accept_Once));
            setNegativeButtonText(mContext.getString(R.string.HIPS_Action_Reject_Once));
            rejectStringId = R.string.HIPS_SecurityPrompt_Reject_Once;
        } else {
            setPositiveButtonText(mContext.getString(R.string.HIPS_Action_Accept));
            setNegativeButtonText(mContext.getString(R.string.HIPS_Action_Reject));
            rejectStringId = R.string.HIPS_SecurityPrompt_Reject;
        }

        // First tick comes after 1.5 s and then one every second: from 10 to 0 takes 1.5 + 9 =
        // 10.5 s before choice 1 is sent.
        mCurrentTime = MAX_TIME;
        updateButtonText(rejectStringId);
        mHandler.postDelayed(countDownAction, 1500);
    }

    private Runnable countDownAction = new Runnable() {
        @Override
        public void run() {
            mCurrentTime--;
            updateButtonText(rejectStringId);
            if (mCurrentTime <= 0) {
                gotChoice(1, true, true);
            } else {
                // Removing first keeps at most one tick pending.
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private void updateButtonText(int rejectStringId) {
        setNegativeButtonText(mContext.getString(rejectStringId, mCurrentTime));
    }

    public void setPositiveButtonText(String text) {
        if (mDialog != null) {
            mDialog.setPositiveButtonText(text);
        }
    }

    public void setNegativeButtonText(String text) {
        if (mDialog != null) {
            mDialog.setNegativeButtonText(text);
        }
    }

    private void processNextRequest() {
        while (mRequestQueue.size() > 0) {
            PermissionRequest request = mRequestQueue.removeFirst();
            boolean replied = false;
            try {
                mCurrentRequest = request;
                mCurrentApp = null; // a failed lookup must cache nothing under the previous app
                // An unknown package throws here, and the catch below leads to answering the
                // request with 1.
                mCurrentApp = mPackageManager.getPackageInfo(mCurrentRequest.getPackage(), 0);
                mCurrentLabel = mCurrentApp.applicationInfo.loadLabel(mPackageManager);
                // With the screen off or the session stopped, the request gets 1, and that answer
                // is cached for this package and permission.
                if (isScreenOn() && !mStopped) {
                    int cachedAction = getCachedAction();
                    // 2 means no cached decision yet, so ask the user
                    if (cachedAction == 2) {
                        updateDialog();
                        // Returning leaves the rest of the queue waiting; gotChoice resumes it
                        // once the user answers.
                        return;
                    } else {
                        gotChoice(cachedAction, false, false);
                        replied = true;
                    }
                } else {
                    gotChoice(1, false, false);
                    replied = true;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // A request that threw before getting any reply is rejected so that its caller still
            // gets an answer.
            if (!replied) {
                gotChoice(1, false, false);
            }
        }

        // The queue is drained, so the current request is cleared and the session closes.
        if (mRequestQueue.size() == 0) {
            mCurrentApp = null;
            mCurrentRequest = null;
            onStop();
        }
    }

    /**
     * Cancels the countdown, caches the choice, replies, and then optionally continues with the
     * queue.
     */
    private void gotChoice(int choice, boolean permanent, boolean iterateNext) {

        mHandler.removeCallbacks(countDownAction);

        try {
            // setCachedAction throws if mCurrentApp is null; that is swallowed so the reply still
            // goes out.
            setCachedAction(choice);
        } catch (Exception e) {
        }

        try {
            mCurrentRequest.notifyResult(choice, !PermissionConfiguration
                    .isAlwaysNoticeInPromptPermission(mCurrentRequest.getPermission()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (iterateNext) {
            processNextRequest();
        }
    }

    /**
     * Defaults to true when the query fails or on releases before Froyo, so prompts are still
     * shown.
     */
    private boolean isScreenOn() {
        boolean ret = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                ret = mPowerManager.isScreenOn();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns 2 when nothing is cached and, as a side effect, creates the package's empty map.
     */
    private int getCachedAction() throws RemoteException {
        Map<Long, Integer> perms = mRecentActions.get(mCurrentApp.packageName);
        if (perms == null) {
            perms = new HashMap<Long, Integer>();
            mRecentActions.put(mCurrentApp.packageName, perms);
        }
        Integer action = perms.get(mCurrentRequest.getPermission());
        if (action == null) {
            action = 2;
        }

        return action;
    }

    private void setCachedAction(int action) throws RemoteException {
        Map<Long, Integer> permissions = mRecentActions.get(mCurrentApp.packageName);
        if (permissions == null) {
            permissions = new HashMap<Long, Integer>();
            mRecentActions.put(mCurrentApp.packageName, permissions);
        }
        // A later choice for the same package and permission overwrites the earlier one.
        permissions.put(mCurrentRequest.getPermission(), action);
    }

    private void clearCachedAction() {
        mRecentActions.clear();
    }

}
