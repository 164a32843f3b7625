package com.zenralix.security.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenralix.security.PrefsStore;
import com.zenralix.security.SettingChangeEvent;
import com.zenralix.security.SettingChangeListener;
import com.zenralix.security.miui.R;

public class PermissionListRoot extends PermissionList implements CompoundButton.OnCheckedChangeListener, SettingChangeListener {
    CheckBox enableSwitch;

    @Override
    public final void onServiceReady() {
        super.onServiceReady();
        Context ctx;
        try {
            ctx = new ContextThemeWrapper(this, 101515285);
        } catch (final Exception e) {
            ctx = this;
        }
        // MIUI sliding toggle when available, plain check box otherwise
        try {
            final Class klass = Class.forName("miui.widget.SlidingButton");
            this.enableSwitch = (CheckBox) klass.getConstructor(Context.class).newInstance(ctx);
        } catch (final Exception e) {
            try {
                this.enableSwitch = new CheckBox(ctx);
            } catch (final Exception e1) {
                this.enableSwitch = new CheckBox(this);
            }
        }
        final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        params.rightMargin = (int) getResources().getDimension(R.dimen.page_padding);
        actionBar.setCustomView(enableSwitch, params);
        actionBar.setDisplayShowCustomEnabled(true);
        this.actionBar.setTitle(R.string.Dashboard_Perm_SU);
        PrefsStore.addListener(this);
    }

    @Override
    public final void onSettingChanged(final SettingChangeEvent evt) {
        if (evt.contains("enable_su_service"))
            refresh();
    }

    @Override
    public final void onServiceDestroy() {
        PrefsStore.removeListener(this);
        super.onServiceDestroy();
    }

    @Override
    protected final void updateHeader() {
        final boolean enabled = PrefsStore.getBoolean("enable_su_service");
        this.enableSwitch.setOnCheckedChangeListener(null);
        this.enableSwitch.setChecked(enabled);
        this.enableSwitch.setOnCheckedChangeListener(this);
        if (enabled)
            this.header.setText(getString(R.string.Dashboard_Perm_SU_Desc, this.items.size()));
        else
            this.header.setText(R.string.Dashboard_Perm_SU_Disabled);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (buttonView == this.enableSwitch)
            if (isChecked)
                new AlertDialog.Builder(this).setTitle(R.string.Dashboard_Su_Enable_Title)
                        .setMessage(R.string.Dashboard_Su_Enable_Content)
                        .setPositiveButton(android.R.string.ok, new SuEnableOkListener(this))
                        .setNegativeButton(android.R.string.cancel, new SuEnableCancelListener(this))
                        .setOnCancelListener(new SuEnableDismissListener(this)).create().show();
            else
                PrefsStore.putBoolean("enable_su_service", false);
    }
}
