/*
 * Asks the user whether an app may perform an app op, then records the answer through
 * PermissionManager. The op, package name and uid come from the launching intent, and onCreate
 * validates them before building one of two dialogs and filling in its label, icon and description
 * through updateDesc. Both dialogs send button presses to onClick and dismissals to onDismiss, and
 * each of these ends the activity. onClick sets the op mode, may start a pending IntentSender and,
 * for always-notice permissions, schedules a later mode reset.
 */
package com.zenralix.security.ui;

import android.app.AppOpsManager;
import android.app.AppOpsManagerCompat;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.security.bean.Permission;
import com.zenralix.security.miui.R;
import com.zenralix.security.service.PermissionConfiguration;
import com.miui.permission.PermissionManager;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;

import java.util.Arrays;

public class RequestPermissionActivity extends AppCompatActivity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    private static final String TAG = "RequestPermissionActivity";
    public static final String EXTRA_PACKAGE_NAME = Intent.EXTRA_PACKAGE_NAME;
    private PermissionNewDialog mDialog;
    /**
     * Read from the "op" extra in onCreate, or -1 when that extra is missing, and reused by every
     * setModeNow call in onClick.
     */
    int mOp;
    String mPackageName;
    /**
     * Set only in the non-54 branch, so for op 54 it stays false and no delayed mode reset is
     * scheduled.
     */
    private boolean mAlwaysNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        mOp = i.getIntExtra("op", -1);
        mPackageName = i.getStringExtra(EXTRA_PACKAGE_NAME);
        Permission p = PermissionConfiguration.opToPermission(mOp);
        // Without a Permission or a package name there is nothing to show, so the activity closes
        // before any dialog exists.
        if (p == null || mPackageName == null) {
            finish();
            return;
        }

        PackageManager pm = getPackageManager();
        // The named package must be among the packages sharing the uid given in EXTRA_UID, and a
        // missing uid extra is looked up as uid 0.
        String[] uidPackages = pm.getPackagesForUid(i.getIntExtra(Intent.EXTRA_UID, 0));
        if (uidPackages == null || !Arrays.asList(uidPackages).contains(mPackageName)) {
            finish();
            return;
        }
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(mPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "not fount", e);
        }
        // An uninstalled package only logs and leaves ai null, so this check is what ends the
        // activity in that case.
        if (ai == null) {
            finish();
            return;
        }
        CharSequence label = ai.loadLabel(pm);
        View view;
        // Op 54 is shown in the dedicated permission dialog
        if (mOp == 54) {
            // Kept in a field so onDestroy can dismiss it, whereas the tip dialog built by
            // showTipDialog is not stored.
            mDialog = new PermissionNewDialog(this);
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(2131755008),
                    this);
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(2131755011),
                    this);
            mDialog.setOnDismissListener(this);
            view = mDialog.getView();
            mDialog.show();
        } else {
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(2131558599, null);
            // The always-notice flag picks between two pairs of button labels.
            mAlwaysNotice = PermissionConfiguration.isAlwaysNoticeInPromptPermission(p.getId());
            String positive = getString(mAlwaysNotice ? 2131755009 : 2131755331);
            String negative = getString(mAlwaysNotice ? 2131755012 : 2131755337);
            showTipDialog(view, positive, negative);
        }
        // Runs after show(), and both dialog views must contain the three ids that updateDesc
        // looks up.
        updateDesc(view, p, label);
    }

    protected void showTipDialog(View view, String positive, String negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131820550);
        builder.setHapticFeedbackEnabled(true);
        // An empty label leaves that button out of the dialog entirely.
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, RequestPermissionActivity.this);
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, RequestPermissionActivity.this);
        }
        AlertDialog dialog = builder.create();
        // Back presses are swallowed by dispatchKeyEvent, and together with this setting the
        // dialog can only close through a button or a dismissal.
        dialog.setCancelable(false);
        dialog.setView(view);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = getIntent();
        // The uid is read from the intent again rather than stored, and falls back to 0 when the
        // extra is missing.
        final int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
        final PermissionManager manager = PermissionManager.getInstance(this);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            IntentSender intentSender = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            manager.setModeNow(mOp, uid, mPackageName, AppOpsManager.MODE_ALLOWED, false);
            if (intentSender != null) {
                try {
                    // When EXTRA_RESULT_NEEDED is true, FLAG_ACTIVITY_FORWARD_RESULT is passed as
                    // both mask and value, so the launched target replies to this activity's
                    // caller. Otherwise both are 0.
                    int flags = intent.getBooleanExtra("EXTRA_RESULT_NEEDED", false)
                            ? Intent.FLAG_ACTIVITY_FORWARD_RESULT : 0;
                    startIntentSenderForResult(intentSender, -1, null,
                            flags,
                            flags, 0);
                } catch (IntentSender.SendIntentException ex) {
                    /* ignore */
                }
            }
        } else {
            // Any button other than positive counts as a denial, and the op is also noted for the
            // app.
            manager.setModeNow(mOp, uid, mPackageName, AppOpsManager.MODE_IGNORED, false);
            AppOpsManagerCompat.noteOpNoThrow((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE), mOp, uid, mPackageName);
        }
        if (mAlwaysNotice) {
            // Put the op back into prompt mode once the decision has been applied
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    manager.setModeNow(mOp, uid, mPackageName, 5, false);
                }
            }, 1200);
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closing the dialog any other way ends the activity without changing the op mode.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null unless the op-54 branch ran.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private void updateDesc(View view, Permission p, CharSequence label) {
        TextView titleTextView = view.findViewById(R.id.tv_button_local);
        ImageView iconImageView = view.findViewById(R.id.iv_expand_local);
        TextView contentTextView = view.findViewById(R.id.tv_security_desc);

        titleTextView.setText(label);
        // A zero icon id leaves the layout's default image in place.
        if (p.getIcon() != 0) {
            iconImageView.setImageResource(p.getIcon());
        }
        contentTextView.setText(p.getDescriptionResId());
    }
}
