/*
 * Builds a fresh EventLog from seven parcel fields, with the package read as an int; reordering a
 * read here or a write in EventLog shifts every later field.
 */
package com.zenralix.security.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an EventLog in the order its writeToParcel wrote it.
 */
class EventLogCreator implements Parcelable.Creator<EventLog> {
    public EventLog createFromParcel(Parcel in) {
        EventLog log = new EventLog();
        log.id = in.readInt();
        log.pkg = in.readInt();
        log.type = in.readInt();
        log.timestamp = in.readLong();
        log.title = in.readString();
        log.content = in.readString();
        log.action = in.readInt();
        return log;
    }

    public EventLog[] newArray(int size) {
        return new EventLog[size];
    }
}
