/*
 * Carries a permission group's id and name between processes as a Parcelable; the private parcel
 * constructor, reached only through CREATOR, reads the two fields back in the order writeToParcel
 * writes them.
 */
package com.miui.permission;

import android.os.Parcel;
import android.os.Parcelable;

/** One permission group as call method 3 hands it out. */
public class PermissionGroupInfo implements Parcelable {
    private int mId;
    private String mName;

    public PermissionGroupInfo() {
    }

    /**
     * Reads the int before the string, mirroring writeToParcel; swapping either side would misread
     * both the id and the name.
     */
    private PermissionGroupInfo(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
    }

    public int getId() { return mId; }
    public void setId(int id) { mId = id; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
    }

    public static final Creator<PermissionGroupInfo> CREATOR = new Creator<PermissionGroupInfo>() {
        @Override
        public PermissionGroupInfo createFromParcel(Parcel in) {
            return new PermissionGroupInfo(in);
        }

        @Override
        public PermissionGroupInfo[] newArray(int size) {
            return new PermissionGroupInfo[size];
        }
    };
}
