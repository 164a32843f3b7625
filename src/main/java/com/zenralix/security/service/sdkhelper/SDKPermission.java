/*
 * A permission of the engine's catalogue as the SDK binder describes it: id, default action in the
 * SDK's numbering, string resources of name, description and hint, action set (0 accept, prompt
 * and reject), risk (0 low) and group (0 expense, 1 privacy, 2 other).
 */
package com.zenralix.security.service.sdkhelper;

import android.os.Parcel;
import android.os.Parcelable;

public class SDKPermission implements Parcelable {
    public static final Parcelable.Creator<SDKPermission> CREATOR = new Parcelable.Creator<SDKPermission>() {
        @Override
        public SDKPermission createFromParcel(Parcel in) {
            SDKPermission p = new SDKPermission();
            p.permId = in.readInt();
            p.defaultAction = in.readInt();
            p.name = in.readInt();
            p.description = in.readInt();
            p.hint = in.readInt();
            p.actions = in.readInt();
            p.risk = in.readInt();
            p.group = in.readInt();
            return p;
        }

        @Override
        public SDKPermission[] newArray(int size) {
            return new SDKPermission[size];
        }
    };

    public int permId;
    public int defaultAction;
    public int name;
    public int description;
    public int hint;
    public int actions;
    public int risk;
    public int group;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(permId);
        dest.writeInt(defaultAction);
        dest.writeInt(name);
        dest.writeInt(description);
        dest.writeInt(hint);
        dest.writeInt(actions);
        dest.writeInt(risk);
        dest.writeInt(group);
    }
}
