/*
 * Stand-in for the phone maker's framework resources (miui.R, host framework): the dialog theme
 * the program names, mapped to the platform's light alert-dialog theme.
 */
package miui;

public final class R {
    public static final class style {
        public static final int Theme_Light_Dialog_Alert = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }
}
