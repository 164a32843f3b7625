package com.zenralix.security.service.core.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a NotificationRecord from the fields its writeToParcel wrote.
 */
class NotificationRecordCreator implements Parcelable.Creator<NotificationRecord> {
    public NotificationRecord createFromParcel(Parcel in) {
        return new NotificationRecord(in);
    }

    public NotificationRecord[] newArray(int size) {
        return new NotificationRecord[size];
    }
}
