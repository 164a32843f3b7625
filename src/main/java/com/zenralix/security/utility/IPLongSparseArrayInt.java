/*
 * A Parcelable map from long keys to int values, kept sorted by key like the framework's sparse
 * arrays.
 */
package com.zenralix.security.utility;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class IPLongSparseArrayInt implements Parcelable {
    /**
     * Reads the size, then key/value pairs in writeToParcel's order. Each pair goes through put,
     * so unsorted keys still end up sorted and a repeated key keeps its last value.
     */
    public static final Parcelable.Creator<IPLongSparseArrayInt> CREATOR = new Parcelable.Creator<IPLongSparseArrayInt>() {
        @Override
        public IPLongSparseArrayInt createFromParcel(Parcel in) {
            IPLongSparseArrayInt array = new IPLongSparseArrayInt();
            int size = in.readInt();
            for (int i = 0; i < size; ++i) {
                long key = in.readLong();
                array.put(key, in.readInt());
            }
            return array;
        }

        @Override
        public IPLongSparseArrayInt[] newArray(int size) {
            return new IPLongSparseArrayInt[size];
        }
    };

    /**
     * mKeys and mValues are parallel arrays, and mValues[i] belongs to mKeys[i]. mKeys stays
     * ascending with no duplicates, which binarySearch in put relies on.
     */
    private long[] mKeys = new long[0];
    private int[] mValues = new int[0];

    /**
     * Each new key copies both arrays into ones a slot longer, so n inserts cost O(n²) copying.
     */
    public void put(long key, int value) {
        int i = Arrays.binarySearch(mKeys, key);
        if (i >= 0) {
            mValues[i] = value;
            return;
        }
        // For a missing key, binarySearch returns -(insertion point)-1 and ~i recovers the point.
        // For example, keys {3, 9} and key 5 give -2, so i is 1 and 5 lands between them.
        i = ~i;
        long[] keys = new long[mKeys.length + 1];
        int[] values = new int[mValues.length + 1];
        System.arraycopy(mKeys, 0, keys, 0, i);
        System.arraycopy(mValues, 0, values, 0, i);
        keys[i] = key;
        values[i] = value;
        System.arraycopy(mKeys, i, keys, i + 1, mKeys.length - i);
        System.arraycopy(mValues, i, values, i + 1, mValues.length - i);
        mKeys = keys;
        mValues = values;
    }

    public int size() {
        return mKeys.length;
    }

    /**
     * index runs from 0 to size()-1 in key order; outside that range the array access throws.
     */
    public long keyAt(int index) {
        return mKeys[index];
    }

    public int valueAt(int index) {
        return mValues[index];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (int i = 0; i < size(); ++i) {
            dest.writeLong(mKeys[i]);
            dest.writeInt(mValues[i]);
        }
    }
}
