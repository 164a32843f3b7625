/*
 * Shows a text message in a custom-layout toast placed at the top center of the screen. The
 * private constructor inflates the layout and sets text and position, and showToast builds a new
 * instance per call before setting its duration and showing it.
 */
package com.zenralix.security.ui.su;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.security.miui.R;

public class SuToast extends Toast {
    private SuToast(Context context, String text) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.privacy_su_toast, null);
        TextView tv = (TextView) view.findViewById(R.id.su_toast_textview);
        tv.setText(text);
        setView(view);
        setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, context.getResources().getDimensionPixelSize(R.dimen.su_dialog_margin_top));
    }

    public static void showToast(Context context, String text, int time) {
        SuToast toast = new SuToast(context, text);
        // Toast.setDuration expects Toast.LENGTH_SHORT or Toast.LENGTH_LONG, so callers should
        // pass one of those.
        toast.setDuration(time);
        toast.show();
    }
}
