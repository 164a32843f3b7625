/*
 * The constructor inflates the layout once and hands it to AlertDialog, and getView lets the ask
 * screen fill in its parts. Neither a touch outside nor Back dismisses the dialog.
 */
package com.zenralix.security.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.zenralix.security.miui.R;

/** The dedicated permission dialog of the ask screen: the app's label, the permission's icon and description. */
class PermissionNewDialog extends AlertDialog {
    private View view;

    public PermissionNewDialog(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.xml.request_permission_dialog, null);
        setView(view);
        setCanceledOnTouchOutside(false);
    }

    public View getView() {
        return view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // True for Back consumes the key before AlertDialog can cancel on it; other keys return
        // false without reaching the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
