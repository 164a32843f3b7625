/*
 * An event of the engine's log as the IHIPSServiceEx binder carries it, with the action in the
 * SDK's numbering.
 */
package com.zenralix.security.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one event's seven fields; the package travels as a name string, where EventLog's parcel
 * carries an int.
 */
public class EventLogEx implements Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them: int, string, int, long, two
     * strings, int; a field added must go into both at the same place.
     */
    public static final Parcelable.Creator<EventLogEx> CREATOR = new Parcelable.Creator<EventLogEx>() {
        @Override
        public EventLogEx createFromParcel(Parcel in) {
            EventLogEx log = new EventLogEx();
            log.id = in.readInt();
            log.pkg = in.readString();
            log.type = in.readInt();
            // The timestamp is a long and so needs readLong; reading an int here would misalign
            // the strings after it.
            log.timestamp = in.readLong();
            log.title = in.readString();
            log.content = in.readString();
            log.action = in.readInt();
            return log;
        }

        @Override
        public EventLogEx[] newArray(int size) {
            return new EventLogEx[size];
        }
    };

    /**
     * The id can be set but has no getter; it leaves the object only through the parcel.
     */
    private int id;
    private String pkg;
    private int type;
    private long timestamp;
    private String title;
    private String content;
    private int action;

    public void setId(int id) {
        this.id = id;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be matched in CREATOR, or the receiver misreads every
        // later field.
        dest.writeInt(id);
        dest.writeString(pkg);
        dest.writeInt(type);
        dest.writeLong(timestamp);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeInt(action);
    }
}
