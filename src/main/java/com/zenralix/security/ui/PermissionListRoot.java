/*
 * Shows the root (su) permission list with an on/off switch in the action bar that mirrors the
 * enable_su_service setting. Turning the switch on stores the setting only after the user confirms
 * a dialog, while turning it off stores false at once. Any change to that key, whether made here
 * or elsewhere, reloads the list through the inherited startLoading, and onDataChanged then syncs
 * the switch and the header text with the stored value. The activity listens to Configuration from
 * onCreate until onDestroy.
 */
package com.zenralix.security.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenralix.security.Configuration;
import com.zenralix.security.miui.R;

public class PermissionListRoot extends PermissionList implements CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created in onCreate and placed in the action bar; the dialog listeners below reach it
     * directly to undo a check.
     */
    CheckBox enableSwitch;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx;
        // Themes the switch's context; if building the wrapper throws, the plain activity context
        // is used instead.
        try {
            ctx = new ContextThemeWrapper(this, 101515285);
        } catch (final Exception e) {
            ctx = this;
        }
        // MIUI sliding toggle when available, plain check box otherwise
        try {
            // Looked up by reflection so the code still runs where that class is absent; any
            // failure, including a class that cannot be cast to CheckBox, falls back to a plain
            // CheckBox.
            final Class klass = Class.forName("miui.widget.SlidingButton");
            this.enableSwitch = (CheckBox) klass.getConstructor(Context.class).newInstance(ctx);
        } catch (final Exception e) {
            try {
                this.enableSwitch = new CheckBox(ctx);
            } catch (final Exception e1) {
                this.enableSwitch = new CheckBox(this);
            }
        }
        // Full height, right-aligned and vertically centered, inset from the right by the page
        // padding.
        final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        params.rightMargin = (int) getResources().getDimension(R.dimen.page_padding);
        actionBar.setCustomView(enableSwitch, params);
        actionBar.setDisplayShowCustomEnabled(true);
        this.actionBar.setTitle(R.string.Dashboard_Perm_SU);
        Configuration.addListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // This is the same key the switch writes, so toggling the switch here also triggers a
        // reload.
        if ("enable_su_service".equals(key))
            startLoading();
    }

    @Override
    public final void onDestroy() {
        Configuration.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected final void onDataChanged() {
        final boolean enabled = Configuration.getBoolean("enable_su_service");
        // The listener is detached while the state is set from the stored value; otherwise
        // setChecked(true) would open the confirmation dialog again and setChecked(false) would
        // write false back.
        this.enableSwitch.setOnCheckedChangeListener(null);
        this.enableSwitch.setChecked(enabled);
        this.enableSwitch.setOnCheckedChangeListener(this);
        // When enabled, the header shows the adapter's item count; for example, 3 entries puts 3
        // into the description string.
        if (enabled)
            this.header.setText(getString(R.string.Dashboard_Perm_SU_Desc, this.adapter.getCount()));
        else
            this.header.setText(R.string.Dashboard_Perm_SU_Disabled);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Checking does not write the setting, so the switch stays on while the dialog is open and
        // only OK stores true; unchecking writes false without asking.
        if (buttonView == this.enableSwitch)
            if (isChecked)
                new AlertDialog.Builder(this).setTitle(R.string.Dashboard_Su_Enable_Title)
                        .setMessage(R.string.Dashboard_Su_Enable_Content)
                        .setPositiveButton(android.R.string.ok, new SuEnableOkListener(this))
                        .setNegativeButton(android.R.string.cancel, new SuEnableCancelListener(this))
                        .setOnCancelListener(new SuEnableDismissListener(this)).create().show();
            else
                Configuration.setBoolean("enable_su_service", false);
    }

    /** OK on the enable dialog stores su on; the refresh that follows shows it. */
    static final class SuEnableOkListener implements DialogInterface.OnClickListener {
        SuEnableOkListener(final PermissionListRoot activity) {
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            Configuration.setBoolean("enable_su_service", true);
        }
    }

    /** Cancel on the enable dialog puts the switch back off, without asking again. */
    static final class SuEnableCancelListener implements DialogInterface.OnClickListener {
        private final PermissionListRoot activity;

        SuEnableCancelListener(final PermissionListRoot activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Uses the same detach, set and reattach steps as onDataChanged, so unchecking here
            // stores nothing; true was never written for this attempt.
            activity.enableSwitch.setOnCheckedChangeListener(null);
            activity.enableSwitch.setChecked(false);
            activity.enableSwitch.setOnCheckedChangeListener(activity);
        }
    }

    /** Leaving the enable dialog (back) puts the switch back off, as Cancel does. */
    static final class SuEnableDismissListener implements DialogInterface.OnCancelListener {
        private final PermissionListRoot activity;

        SuEnableDismissListener(final PermissionListRoot activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            // Reuses the Cancel logic; that listener ignores the button value passed to it.
            new SuEnableCancelListener(activity).onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
