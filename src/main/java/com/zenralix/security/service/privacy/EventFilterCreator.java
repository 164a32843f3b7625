package com.zenralix.security.service.privacy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an EventFilter in the order writeToParcel wrote it; -1 stands for an absent value.
 */
class EventFilterCreator implements Parcelable.Creator<EventFilter> {
	public EventFilter createFromParcel(Parcel in) {
		EventFilter filter = new EventFilter();
		filter.uids = in.createIntArray();
		filter.types = in.createIntArray();
		long start = in.readLong(), end = in.readLong();
		int action = in.readInt();
		filter.startTime = start == -1 ? null : start;
		filter.endTime = end == -1 ? null : end;
		filter.action = action == -1 ? null : action;
		return filter;
	}

	public EventFilter[] newArray(int size) {
		return new EventFilter[size];
	}
}
