/*
 * Displays a text notice as a custom-view toast near the top of the screen, centered horizontally.
 * The private constructor inflates the layout, fills its text view and sets the position, so
 * showToast is the only way in: each call builds a new toast, applies the duration and shows it.
 */
package com.zenralix.security.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.security.miui.R;

public class PermissionRejectNoticeToast extends Toast {
    private PermissionRejectNoticeToast(Context context, String text) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.permission_reject_notice_toast, null);
        TextView tv = (TextView) view.findViewById(R.id.permission_notice_textview);
        tv.setText(text);
        setView(view);
        // The vertical offset is the su_dialog_margin_top dimension converted to pixels, measured
        // down from the top edge, with no horizontal shift.
        setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, context.getResources().getDimensionPixelSize(R.dimen.su_dialog_margin_top));
    }

    public static void showToast(Context context, String text, int time) {
        PermissionRejectNoticeToast toast = new PermissionRejectNoticeToast(context, text);
        toast.setDuration(time);
        toast.show();
    }
}
