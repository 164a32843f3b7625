/*
 * Filter of the app registry for the IHIPSServiceEx binder: installed or not (availability), a
 * list of packages, a uid, trusted or not and the permissions held; a null field matches every app.
 */
package com.zenralix.security.service.privacy;

import android.os.Parcel;
import android.os.Parcelable;

public class PackageFilterEx implements Parcelable {
	public static final Parcelable.Creator<PackageFilterEx> CREATOR = new Parcelable.Creator<PackageFilterEx>() {
		@Override
		public PackageFilterEx createFromParcel(Parcel in) {
			PackageFilterEx filter = new PackageFilterEx();
			filter.availability = (Boolean) in.readValue(null);
			filter.pkgList = in.createStringArray();
			filter.uid = (Integer) in.readValue(null);
			filter.trust = (Boolean) in.readValue(null);
			filter.permIdList = in.createIntArray();
			return filter;
		}

		@Override
		public PackageFilterEx[] newArray(int size) {
			return new PackageFilterEx[size];
		}
	};

	public Boolean availability;
	public String[] pkgList;
	public Integer uid;
	public Boolean trust;
	public int[] permIdList;

	/**
	 * True when the filter asks for the root permission (512).
	 */
	public boolean hasRootPermission() {
		if (permIdList != null)
			for (int id : permIdList)
				if ((id & 512) != 0)
					return true;
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(availability);
		dest.writeStringArray(pkgList);
		dest.writeValue(uid);
		dest.writeValue(trust);
		dest.writeIntArray(permIdList);
	}
}
