/*
 * Reads the package name, then uid, trusted and enabled as ints, then the permission ids. Trusted
 * and enabled use 1 for true.
 */
package com.zenralix.security.service.privacy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a PackageFilter in the order writeToParcel wrote it; -1 stands for an absent value.
 */
class PackageFilterCreator implements Parcelable.Creator<PackageFilter> {
	public PackageFilter createFromParcel(Parcel in) {
		PackageFilter filter = new PackageFilter();
		filter.packageName = in.readString();
		// All three ints are read in their write order before any is converted.
		int uid = in.readInt(), trusted = in.readInt(), enabled = in.readInt();
		filter.uid = uid == -1 ? null : uid;
		// With trusted 1 the field is true, with 0 it is false, and with -1 it is null. Any other
		// value also gives false.
		filter.trusted = trusted == -1 ? null : trusted == 1;
		filter.enabled = enabled == -1 ? null : enabled == 1;
		filter.permissionIds = in.createIntArray();
		return filter;
	}

	public PackageFilter[] newArray(int size) {
		return new PackageFilter[size];
	}
}
