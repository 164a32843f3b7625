/*
 * Holds a query's id inclusion and exclusion lists, an optional time window and an optional type,
 * and flattens them into an Android Parcel in a fixed order: the two id arrays, then start time,
 * end time and type.
 */
package com.zenralix.security.service.privacy;

import android.os.Parcel;
import android.os.Parcelable;

public class QueryFilter implements Parcelable {
    public static final Parcelable.Creator CREATOR = new QueryFilterCreator();
    public int[] includedIds;
    public int[] excludedIds;
    public Long startTime;
    public Long endTime;
    public Integer type;

    public QueryFilter() {
    }

    /**
     * Leaves the time window unset, so a parcel made from it carries no time bounds.
     */
    public QueryFilter(int[] includedIds, int[] excludedIds, Integer type) {
        this.includedIds = includedIds;
        this.excludedIds = excludedIds;
        this.startTime = null;
        this.endTime = null;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order here fixes the layout that any reader of the parcel must follow.
        out.writeIntArray(includedIds);
        out.writeIntArray(excludedIds);

        // -1 is written in place of an absent value
        if (this.startTime == null) {
            out.writeLong(-1L);
        } else {
            out.writeLong(this.startTime.longValue());
        }

        if (this.endTime == null) {
            out.writeLong(-1L);
        } else {
            out.writeLong(this.endTime.longValue());
        }

        if (this.type == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(this.type.intValue());
        }
    }

}
