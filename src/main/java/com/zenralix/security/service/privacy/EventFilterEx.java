/*
 * Filter of the event log for the IHIPSServiceEx binder: packages, permission types, a time range
 * and an action (in the SDK's numbering); a null field matches every event.
 */
package com.zenralix.security.service.privacy;

import android.os.Parcel;
import android.os.Parcelable;

public class EventFilterEx implements Parcelable {
	public static final Parcelable.Creator<EventFilterEx> CREATOR = new Parcelable.Creator<EventFilterEx>() {
		@Override
		public EventFilterEx createFromParcel(Parcel in) {
			EventFilterEx filter = new EventFilterEx();
			filter.pkg = in.createStringArray();
			filter.type = in.createIntArray();
			filter.timestart = (Long) in.readValue(null);
			filter.timestop = (Long) in.readValue(null);
			filter.action = (Integer) in.readValue(null);
			return filter;
		}

		@Override
		public EventFilterEx[] newArray(int size) {
			return new EventFilterEx[size];
		}
	};

	public String[] pkg;
	public int[] type;
	public Long timestart;
	public Long timestop;
	public Integer action;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(pkg);
		dest.writeIntArray(type);
		dest.writeValue(timestart);
		dest.writeValue(timestop);
		dest.writeValue(action);
	}
}
