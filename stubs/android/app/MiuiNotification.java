/*
 * Stand-in for the phone maker's android.app.MiuiNotification (host framework, not on these
 * machines): the floating-notification settings that the maker's Notification carries in its field
 * extraNotification, which android-all lacks. of(notification) gives the settings of one
 * notification; they are kept in its extras.
 */
package android.app;

public class MiuiNotification {
    private final Notification mNotification;

    private MiuiNotification(Notification notification) {
        mNotification = notification;
    }

    public static MiuiNotification of(Notification notification) {
        return new MiuiNotification(notification);
    }

    public MiuiNotification setEnableFloat(boolean enable) {
        mNotification.extras.putBoolean("extra.enableFloat", enable);
        return this;
    }

    public MiuiNotification setCustomizedIcon(boolean customized) {
        mNotification.extras.putBoolean("extra.customizedIcon", customized);
        return this;
    }

    public MiuiNotification setFloatTime(int floatTime) {
        mNotification.extras.putInt("extra.floatTime", floatTime);
        return this;
    }
}
