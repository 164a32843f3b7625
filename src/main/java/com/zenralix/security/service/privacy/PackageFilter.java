/*
 * Carries package-query criteria (name, uid, enabled and trusted flags, permission ids) across a
 * Parcel, writing the fields in a fixed order that the paired creator must mirror.
 */
package com.zenralix.security.service.privacy;

import android.os.Parcel;
import android.os.Parcelable;

public class PackageFilter implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new PackageFilterCreator();

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String packageName;
	public Integer uid;
	public Boolean enabled;
	public Boolean trusted;
	public int[] permissionIds;

	public PackageFilter()
	{
	}

	public PackageFilter(Boolean trusted, Boolean enabled, int[] permissionIds)
	{
		packageName = null;
		uid = null;
		this.trusted = trusted;
		this.enabled = enabled;
		this.permissionIds = permissionIds;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(packageName);
		if(uid == null)
			out.writeInt(-1);
		else
			out.writeInt(uid);
		// Nullable booleans become three int states: -1 for null, 1 for true, 0 for false; for
		// example trusted=false writes 0.
		out.writeInt(trusted == null ? -1 : ((trusted) ? 1 : 0));
		out.writeInt(enabled == null ? -1 : ((enabled) ? 1 : 0));
		out.writeIntArray(permissionIds);
	}
}
