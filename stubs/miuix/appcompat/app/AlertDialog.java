/*
 * Stand-in for the phone maker's UI library class miuix.appcompat.app.AlertDialog (not on these
 * machines): a platform AlertDialog and the builder members the ask screen uses. A theme id that
 * is no style of this build (the library's own themes) gives the platform's default dialog theme.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context, int themeResId) {
        super(context, resolveTheme(context, themeResId));
    }

    private static int resolveTheme(Context context, int themeResId) {
        try {
            return "style".equals(context.getResources().getResourceTypeName(themeResId)) ? themeResId : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static class Builder {
        private final Context mContext;
        private final int mTheme;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context, int themeResId) {
            mContext = context;
            mTheme = themeResId;
        }

        public Builder setHapticFeedbackEnabled(boolean enabled) {
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext, mTheme);
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            return dialog;
        }
    }
}
