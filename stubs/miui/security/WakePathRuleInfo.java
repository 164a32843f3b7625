/*
 * Stand-in for the phone maker's miui.security.WakePathRuleInfo (host framework, not on these machines):
 * one wake-path rule as the program hands it to the OS.
 */
package miui.security;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one wake-path rule in six public fields; writeToParcel and CREATOR must keep one field
 * order, four strings then wake type and user settings, or rules read back scrambled.
 */
public class WakePathRuleInfo implements Parcelable {
    public String mActionExpress;
    public String mClassNameExpress;
    public String mCallerExpress;
    public String mCalleeExpress;
    public int mWakeType;
    public int mUserSettings;

    public WakePathRuleInfo(String actionExpress, String classNameExpress, String callerExpress,
            String calleeExpress, int wakeType, int userSettings) {
        mActionExpress = actionExpress;
        mClassNameExpress = classNameExpress;
        mCallerExpress = callerExpress;
        mCalleeExpress = calleeExpress;
        mWakeType = wakeType;
        mUserSettings = userSettings;
    }

    /** Whether this OS understands such a rule: here every rule of a wake type. */
    public static boolean checkCompatibility(String actionExpress, String classNameExpress,
            String callerExpress, String calleeExpress, int wakeType) {
        return wakeType != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mActionExpress);
        dest.writeString(mClassNameExpress);
        dest.writeString(mCallerExpress);
        dest.writeString(mCalleeExpress);
        dest.writeInt(mWakeType);
        dest.writeInt(mUserSettings);
    }

    public static final Creator<WakePathRuleInfo> CREATOR = new Creator<WakePathRuleInfo>() {
        @Override
        public WakePathRuleInfo createFromParcel(Parcel in) {
            return new WakePathRuleInfo(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readInt(), in.readInt());
        }

        @Override
        public WakePathRuleInfo[] newArray(int size) {
            return new WakePathRuleInfo[size];
        }
    };
}
