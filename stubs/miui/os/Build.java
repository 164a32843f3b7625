/*
 * Stand-in for the phone maker's miui.os.Build (host framework, not on these machines):
 * the build flags the program reads. This stand-in describes a plain, domestic, stable phone build.
 */
package miui.os;

import java.util.Locale;

public class Build extends android.os.Build {
    public static final boolean IS_INTERNATIONAL_BUILD = false;
    public static final boolean IS_TABLET = false;
    public static final boolean IS_MIUI_LITE_VERSION = false;
    public static final boolean IS_CTS_BUILD = false;
    public static final boolean IS_CTA_BUILD = false;
    public static final boolean IS_STABLE_VERSION = true;
    public static final boolean IS_DEVELOPMENT_VERSION = false;
    public static final boolean IS_ALPHA_BUILD = false;

    public static String getRegion() {
        return Locale.getDefault().getCountry();
    }
}
