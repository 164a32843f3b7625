package com.zenralix.security.utility;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.zenralix.security.service.core.sdk.loader.RootLoader;

/** Whether this phone gives root (an su on the PATH, as the root loader needs), and the two-part titles of the screens. */
public class RootChecker {

    public static boolean isRooted() {
        return new RootLoader().supported();
    }

    /** The title followed by its subtitle in a smaller size, for an action bar. */
    public static CharSequence buildTitle(Context context, String title, String subtitle) {
        SpannableStringBuilder sb = new SpannableStringBuilder(title).append(' ');
        int start = sb.length();
        sb.append(subtitle);
        sb.setSpan(new RelativeSizeSpan(0.7f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
