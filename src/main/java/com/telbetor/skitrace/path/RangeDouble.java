/*
 * RangeDouble keeps the smallest and largest of a series of doubles. A set flag tells an empty
 * range apart from one holding values. extend grows the range one value at a time. The range can
 * be saved and read back through full JSON or a Parcel, and it also has a compact JSON form that
 * holds values only when set.
 */
package com.telbetor.skitrace.path;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RangeDouble implements Parcelable {

    public static final Creator<RangeDouble> CREATOR = new RangeDoubleCreator();

    private double min;
    private double max;
    /**
     * False until the first extend or the two-value constructor; min and max carry no meaning
     * while it is false.
     */
    private boolean set = false;

    public RangeDouble() {
    }

    public RangeDouble(double aMin, double aMax) {
        min = aMin;
        max = aMax;
        set = true;
    }

    /**
     * Reads the object that toJson writes.
     */
    public RangeDouble(JSONObject aObject) throws JSONException {
        min = aObject.getDouble(JSON_FIELD_MIN);
        max = aObject.getDouble(JSON_FIELD_MAX);
        set = aObject.getBoolean(JSON_FIELD_SET);
    }

    public Double getMin() {
        return min;
    }

    /**
     * The first value sets both ends; after that one value can move only one end. Range 3..3 then
     * extend(1) gives 1..3, and then extend(5) gives 1..5. The else-if is enough because min stays
     * at or below max, so a value cannot be both below min and above max.
     */
    public void extend(double aValue) {
        if (!set) {
            min = aValue;
            max = aValue;
            set = true;
        } else if (min > aValue)
            min = aValue;
        else if (max < aValue)
            max = aValue;
    }

    /**
     * Extends by aValue's min and then its max, without checking whether aValue is set.
     */
    public void extendWith(RangeDouble aValue) {
        extend(aValue.getMin());
        extend(aValue.getMax());
    }

    public Double getMax() {
        return max;
    }

    /**
     * Inclusive at both ends and does not look at the set flag, so an unset new range tests
     * against 0..0.
     */
    public boolean contains(double aValue) {
        return (aValue >= min && aValue <= max);
    }

    /**
     * Midpoint when set, so 1..5 gives 3; 0 when unset.
     */
    public double getCenter() {
        return set ? (min + max) / 2 : 0;
    }


    public boolean isSet() {
        return set;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aOut, int aFlags) {
        aOut.writeDouble(min);
        aOut.writeDouble(max);
        // The flag is written as a one-element boolean array; the Parcel constructor reads min,
        // max and the flag in this same order.
        aOut.writeBooleanArray(new boolean[]{set});
    }

    RangeDouble(Parcel aIn) {
        boolean[] b = new boolean[1];
        min = aIn.readDouble();
        max = aIn.readDouble();
        aIn.readBooleanArray(b);
        set = b[0];
    }

    /**
     * Only clears the flag; min and max keep their old values until the next extend overwrites
     * both.
     */
    public void clear() {
        set = false;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(JSON_KEY_VERSION, JSON_VERSION_VALUE);
        result.put(JSON_FIELD_MIN, min);
        result.put(JSON_FIELD_MAX, max);
        result.put(JSON_FIELD_SET, set);
        return result;
    }

    /**
     * Keys n and x hold min and max; an unset range gives an empty object.
     */
    public JSONObject toJsonIfSet() throws JSONException {
        JSONObject result = new JSONObject();
        if (set) {
            result.put("n", min);
            result.put("x", max);
        }
        return result;
    }

    @Override
    public String toString() {
        return "RangeDouble[" +
                "min=" + min +
                ",max=" + max +
                ",set=" + set +
                ']';
    }

    private static final String JSON_KEY_VERSION = "version";
    private static final int JSON_VERSION_VALUE = 1;

    private static final String JSON_FIELD_MIN = "min";
    private static final String JSON_FIELD_MAX = "max";
    private static final String JSON_FIELD_SET = "set";

}
