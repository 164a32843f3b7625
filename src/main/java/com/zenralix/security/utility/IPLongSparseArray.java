/*
 * Makes the long-keyed sparse array Parcelable, so CREATOR can rebuild it from the written
 * entries.
 */
package com.zenralix.security.utility;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;

public class IPLongSparseArray extends LongSparseArray<Object> implements Parcelable {
    public static final Parcelable.Creator CREATOR = new IPLongSparseArrayCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeInt(this.size());
        for (int i = 0; i < this.size(); ++i) {
            parcel.writeLong(this.keyAt(i));
            parcel.writeParcelable((Parcelable) this.valueAt(i), flag);
        }
    }
}
