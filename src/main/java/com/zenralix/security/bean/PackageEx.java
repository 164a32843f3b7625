/*
 * An app of the engine's registry as the IHIPSServiceEx binder carries it: its permissions, trust
 * and, as bit masks, the permissions it is allowed, prompted and denied.
 */
package com.zenralix.security.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Its fields are set only through setters and leave the object only through writeToParcel; there
 * are no getters, so on this side the values are only ever written out, and the receiving process
 * rebuilds them with CREATOR.
 */
public class PackageEx implements Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them: name, bitmap, trust, then the
     * accept, prompt and reject masks. Moving a field on only one side shifts every read after it.
     */
    public static final Parcelable.Creator<PackageEx> CREATOR = new Parcelable.Creator<PackageEx>() {
        @Override
        public PackageEx createFromParcel(Parcel in) {
            PackageEx pex = new PackageEx();
            pex.packageName = in.readString();
            pex.permissionBitmap = in.readInt();
            // Trust travels as an int; writeToParcel writes 1 or 0, and any nonzero value reads as
            // true.
            pex.trust = in.readInt() != 0;
            pex.acceptPermissions = in.readLong();
            pex.promptPermissions = in.readLong();
            pex.rejectPermissions = in.readLong();
            return pex;
        }

        @Override
        public PackageEx[] newArray(int size) {
            return new PackageEx[size];
        }
    };

    private String packageName;
    /**
     * An int, unlike the three long masks, so it holds at most 32 bits.
     */
    private int permissionBitmap;
    private boolean trust;
    private long acceptPermissions;
    private long promptPermissions;
    private long rejectPermissions;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPermissionBitmap(int permissionBitmap) {
        this.permissionBitmap = permissionBitmap;
    }

    public void setTrust(boolean trust) {
        this.trust = trust;
    }

    public void setAcceptPermissions(long acceptPermissions) {
        this.acceptPermissions = acceptPermissions;
    }

    public void setPromptPermissions(long promptPermissions) {
        this.promptPermissions = promptPermissions;
    }

    public void setRejectPermissions(long rejectPermissions) {
        this.rejectPermissions = rejectPermissions;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(permissionBitmap);
        dest.writeInt(trust ? 1 : 0);
        dest.writeLong(acceptPermissions);
        dest.writeLong(promptPermissions);
        dest.writeLong(rejectPermissions);
    }
}
