package com.zenralix.security.utility;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an IPLongSparseArray as its writeToParcel wrote it: the size, then each key and value.
 */
class IPLongSparseArrayCreator implements Parcelable.Creator<IPLongSparseArray> {
    public IPLongSparseArray createFromParcel(Parcel in) {
        IPLongSparseArray array = new IPLongSparseArray();
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            long key = in.readLong();
            array.put(key, in.readParcelable(IPLongSparseArray.class.getClassLoader()));
        }
        return array;
    }

    public IPLongSparseArray[] newArray(int size) {
        return new IPLongSparseArray[size];
    }
}
