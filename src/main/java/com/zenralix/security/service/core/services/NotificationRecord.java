/*
 * A notification that the HIPS core intercepted: the notification itself, the category it falls
 * in and the rule's action for it (NotificationRule.ACTION_*).
 */
package com.zenralix.security.service.core.services;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

public class NotificationRecord implements Parcelable {
	public static final Parcelable.Creator<NotificationRecord> CREATOR = new Parcelable.Creator<NotificationRecord>() {
		@Override
		public NotificationRecord createFromParcel(Parcel in) {
			NotificationRecord nr = new NotificationRecord();
			// A leading int flags whether a notification follows: 0 gives null. writeToParcel
			// writes the same flag before it.
			nr.notification = in.readInt() != 0 ? Notification.CREATOR.createFromParcel(in) : null;
			// Category is read as a long and action as an int, matching the write order after the
			// notification.
			nr.category = in.readLong();
			nr.action = in.readInt();
			return nr;
		}

		@Override
		public NotificationRecord[] newArray(int size) {
			return new NotificationRecord[size];
		}
	};

	public Notification notification;
	public long category;
	public int action;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (notification != null) {
			dest.writeInt(1);
			// The caller's flags are passed on to Notification's own writer.
			notification.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
		dest.writeLong(category);
		dest.writeInt(action);
	}
}
