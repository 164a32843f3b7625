/*
 * An action of the engine as the SDK binder describes it: its value in the SDK's numbering and the
 * string resources of its plain and coloured names.
 */
package com.zenralix.security.service.sdkhelper;

import android.os.Parcel;
import android.os.Parcelable;

public class SDKAction implements Parcelable {
    public static final Parcelable.Creator<SDKAction> CREATOR = new Parcelable.Creator<SDKAction>() {
        @Override
        public SDKAction createFromParcel(Parcel in) {
            SDKAction a = new SDKAction();
            a.action = in.readInt();
            a.name = in.readInt();
            a.coloredName = in.readInt();
            return a;
        }

        @Override
        public SDKAction[] newArray(int size) {
            return new SDKAction[size];
        }
    };

    public int action;
    public int name;
    public int coloredName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeInt(name);
        dest.writeInt(coloredName);
    }
}
