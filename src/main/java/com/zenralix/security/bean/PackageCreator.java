/*
 * Rebuilds a Package from a parcel, reading its name, four longs, a trust flag and a uid straight
 * into its fields, and makes Package arrays for the framework.
 */
package com.zenralix.security.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a Package in the order its writeToParcel wrote it.
 */
class PackageCreator implements Parcelable.Creator<Package> {
    public Package createFromParcel(Parcel in) {
        Package pkg = new Package();
        pkg.packageName = in.readString();
        pkg.accept = in.readLong();
        pkg.prompt = in.readLong();
        pkg.reject = in.readLong();
        pkg.mask = in.readLong();
        // Any nonzero int reads as trusted.
        pkg.trust = in.readInt() != 0;
        pkg.uid = in.readInt();
        return pkg;
    }

    public Package[] newArray(int size) {
        return new Package[size];
    }
}
