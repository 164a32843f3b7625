/*
 * Carries one catalogue permission across processes as a Parcelable: id, name, description, group,
 * flags and the count of apps holding it. Setters fill it on the sending side, writeToParcel
 * flattens it, and CREATOR rebuilds it through the private parcel constructor on the receiving
 * side.
 */
package com.miui.permission;

import android.os.Parcel;
import android.os.Parcelable;

/** One permission of the catalogue as call method 4 hands it out, with the number of apps holding it. */
public class PermissionInfo implements Parcelable {
    /**
     * The id is a long, so it goes through writeLong and readLong; the group field below is only
     * an int.
     */
    private long mId;
    private String mName;
    private String mDesc;
    private int mGroup;
    private int mFlags;
    private int mAppCount;

    public PermissionInfo() {
    }

    /**
     * Reads one long, two strings, then three ints, the exact sequence writeToParcel uses; a field
     * added must go into both at the same position.
     */
    private PermissionInfo(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        mDesc = in.readString();
        mGroup = in.readInt();
        mFlags = in.readInt();
        mAppCount = in.readInt();
    }

    public long getId() { return mId; }
    public void setId(long id) { mId = id; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getDesc() { return mDesc; }
    public void setDesc(String desc) { mDesc = desc; }
    public int getGroup() { return mGroup; }
    public void setGroup(int group) { mGroup = group; }
    public int getFlags() { return mFlags; }
    public void setFlags(int flags) { mFlags = flags; }
    public int getAppCount() { return mAppCount; }
    public void setAppCount(int appCount) { mAppCount = appCount; }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeString(mDesc);
        dest.writeInt(mGroup);
        dest.writeInt(mFlags);
        dest.writeInt(mAppCount);
    }

    public static final Creator<PermissionInfo> CREATOR = new Creator<PermissionInfo>() {
        @Override
        public PermissionInfo createFromParcel(Parcel in) {
            return new PermissionInfo(in);
        }

        @Override
        public PermissionInfo[] newArray(int size) {
            return new PermissionInfo[size];
        }
    };
}
