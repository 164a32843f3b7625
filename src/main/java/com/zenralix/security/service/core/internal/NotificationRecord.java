/*
 * Parcelable copy of one posted notification together with its package, uid, tag and state fields.
 */
package com.zenralix.security.service.core.internal;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

public class NotificationRecord
implements Parcelable
{
    public static final Parcelable.Creator<NotificationRecord> CREATOR = new NotificationRecordCreator();
    public String packageName;
    public String tag;
    public int uid;
    public int recordId;
    public Notification notification;
    public long postTime;
    public int flags;
    public boolean ongoing;
    public int state;
    public int rank;

    private NotificationRecord()
    {
    }

    /**
     * Reads in the order writeToParcel writes; any change to one must be mirrored in the other.
     */
    NotificationRecord(Parcel in)
    {
        this.packageName = in.readString();
        this.uid = in.readInt();
        this.tag = in.readString();
        this.recordId = in.readInt();
        // The nested notification is read with its own creator, matching the inline write in
        // writeToParcel.
        this.notification = Notification.CREATOR.createFromParcel(in);
        this.postTime = in.readLong();
        this.flags = in.readInt();
        this.ongoing = (in.readInt() != 0);
        this.state = in.readInt();
        this.rank = in.readInt();
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * The flags parameter shadows the field of the same name, so the field is written through
     * this.flags.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.packageName);
        dest.writeInt(this.uid);
        dest.writeString(this.tag);
        dest.writeInt(this.recordId);
        // notification must be non-null here, and it is written with flags 0 whatever flags were
        // passed in.
        this.notification.writeToParcel(dest, 0);
        dest.writeLong(this.postTime);
        dest.writeInt(this.flags);
        dest.writeInt(this.ongoing ? 1 : 0);
        dest.writeInt(this.state);
        dest.writeInt(this.rank);
    }
}
