/*
 * RangeInt holds an int minimum and maximum with a set flag and can be passed through a Parcel;
 * unlike RangeDouble it has no extend, containment or JSON support.
 */
package com.telbetor.skitrace.path;

import android.os.Parcel;
import android.os.Parcelable;

public class RangeInt implements Parcelable {
    public static final Parcelable.Creator<RangeInt> CREATOR =  new RangeIntCreator();

    private int min;
    private int max;
    private boolean set = false;

    public RangeInt() {
    }

    /**
     * Marks the range as set, like RangeDouble's two-value constructor.
     */
    public RangeInt(int aMin, int aMax) {
        min = aMin;
        max = aMax;
        set = true;
    }
    
    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aOut, int aFlags) {
        // Writes min, max, then the flag as a one-element boolean array; the Parcel constructor
        // must read them in this same order.
        aOut.writeInt(min);
        aOut.writeInt(max);
        aOut.writeBooleanArray(new boolean[]{set});
    }

    RangeInt(Parcel aIn) {
        boolean[] b = new boolean[1];
        min = aIn.readInt();
        max = aIn.readInt();
        aIn.readBooleanArray(b);
        set = b[0];
    }

    @Override
    public String toString() {
        return "RangeDouble[" +
                "min=" + min +
                ",max=" + max +
                ",set=" + set +
                ']';
    }
}
