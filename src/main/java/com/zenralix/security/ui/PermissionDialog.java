/*
 * Builds the alert dialog used for permission prompts. It inflates privacy_event_dialog as its
 * content and shows as a system alert window, so it can appear outside any activity. It swallows
 * the Back key so that the user must pick a button, and SecurityPromptHandler fills its views
 * through getView and relabels its buttons.
 */
package com.zenralix.security.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.zenralix.security.miui.R;

class PermissionDialog extends AlertDialog {
    private View view;

    public PermissionDialog(Context context) {
        super(context, miui.R.style.Theme_Light_Dialog_Alert);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(com.zenralix.security.miui.R.layout.privacy_event_dialog, null);
        setView(view);
        Window window = getWindow();
        // TYPE_SYSTEM_ALERT lets a dialog built from a non-activity context be shown, given the
        // system alert window permission.
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setAttributes(lp);
        setCanceledOnTouchOutside(false);
    }

    public View getView() {
        return view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns true on both key down and key up, so it never cancels the dialog; other
        // keys return false without reaching AlertDialog's own handling.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    public void setPositiveButtonText(String text) {
        // getButton returns null until the dialog has been created by show, so text set earlier is
        // dropped.
        Button button = getButton(BUTTON_POSITIVE);
        if (button != null) {
            button.setText(text);
        }
    }

    public void setNegativeButtonText(String text) {
        Button button = getButton(BUTTON_NEGATIVE);
        if (button != null) {
            button.setText(text);
        }
    }
}
