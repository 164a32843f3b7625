package com.zenralix.security.service.privacy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a QueryFilter in the order writeToParcel wrote it; -1 stands for an absent value.
 */
class QueryFilterCreator implements Parcelable.Creator<QueryFilter> {
	public QueryFilter createFromParcel(Parcel in) {
		QueryFilter filter = new QueryFilter();
		filter.includedIds = in.createIntArray();
		filter.excludedIds = in.createIntArray();
		long start = in.readLong(), end = in.readLong();
		int type = in.readInt();
		filter.startTime = start == -1 ? null : start;
		filter.endTime = end == -1 ? null : end;
		filter.type = type == -1 ? null : type;
		return filter;
	}

	public QueryFilter[] newArray(int size) {
		return new QueryFilter[size];
	}
}
