/*
 * One package's adware change in a batch sent to IAppController.setAdwareBatch: the serialized
 * record and what changed in it.
 */
package com.zenralix.security.service.core.sdk.controllers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The fields travel in a fixed order, so createFromParcel must read exactly the sequence
 * writeToParcel writes.
 */
public class AdwareBatchInfo implements Parcelable {
	public static final Parcelable.Creator<AdwareBatchInfo> CREATOR = new Parcelable.Creator<AdwareBatchInfo>() {
		@Override
		public AdwareBatchInfo createFromParcel(Parcel in) {
			AdwareBatchInfo info = new AdwareBatchInfo();
			info.packageName = in.readString();
			// A null array written by writeToParcel comes back as null here. Config and any of the
			// id or package lists may therefore be null after the trip.
			info.config = in.createByteArray();
			// changedAction travels as an int, 1 or 0; any nonzero value reads back as true.
			info.changedAction = in.readInt() != 0;
			info.addedIds = in.createIntArray();
			info.removedIds = in.createIntArray();
			info.addedPkgs = in.createStringArray();
			info.removedPkgs = in.createStringArray();
			return info;
		}

		@Override
		public AdwareBatchInfo[] newArray(int size) {
			return new AdwareBatchInfo[size];
		}
	};

	public String packageName;
	public byte[] config;
	public boolean changedAction;
	public int[] addedIds;
	public int[] removedIds;
	public String[] addedPkgs;
	public String[] removedPkgs;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeByteArray(config);
		dest.writeInt(changedAction ? 1 : 0);
		dest.writeIntArray(addedIds);
		dest.writeIntArray(removedIds);
		dest.writeStringArray(addedPkgs);
		dest.writeStringArray(removedPkgs);
	}
}
