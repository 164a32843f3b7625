/*
 * Carries event-query criteria (uid and type lists, a time window, an action) across a Parcel;
 * writeToParcel writes the fields in a fixed order that the paired creator must read back in the
 * same order.
 */
package com.zenralix.security.service.privacy;

import android.os.Parcel;
import android.os.Parcelable;

public class EventFilter implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new EventFilterCreator();

	@Override
	public int describeContents()
	{
		return 0;
	}

	public int[] uids;
	public int[] types;
	public Long startTime;
	public Long endTime;
	public Integer action;

	public EventFilter()
	{
	}

	public EventFilter(int[] _uids, int[] _types, Integer _action)
	{
		uids = _uids;
		types = _types;
		startTime = null;
		endTime = null;
		action = _action;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeIntArray(uids);
		out.writeIntArray(types);

		// -1 stands for an unset value, here and for endTime and action below.
		if(startTime == null)
			out.writeLong(-1);
		else
			out.writeLong(startTime);

		if(endTime == null)
			out.writeLong(-1);
		else
			out.writeLong(endTime);

		if(action == null)
			out.writeInt(-1);
		else
			out.writeInt(action);
	}
}
