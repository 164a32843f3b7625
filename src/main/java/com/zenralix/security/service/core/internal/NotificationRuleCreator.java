package com.zenralix.security.service.core.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a NotificationRule from the fields its writeToParcel wrote.
 */
class NotificationRuleCreator implements Parcelable.Creator<NotificationRule> {
    public NotificationRule createFromParcel(Parcel in) {
        return new NotificationRule(in);
    }

    public NotificationRule[] newArray(int size) {
        return new NotificationRule[size];
    }
}
