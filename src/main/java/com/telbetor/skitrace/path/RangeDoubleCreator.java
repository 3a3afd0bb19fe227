/*
 * Rebuilds RangeDouble objects from a Parcel for Android's Parcelable mechanism. The raw-typed
 * interface methods hand off to typed helpers, so callers get RangeDouble instances and arrays
 * behind the Object types.
 */
package com.telbetor.skitrace.path;

import android.os.Parcel;
import android.os.Parcelable;

class RangeDoubleCreator implements Parcelable.Creator 
{ 
    public RangeDouble createRangeDouble(Parcel in) 
    {
    	return new RangeDouble(in); 
    }
    
    public RangeDouble[] newRangeDoubleArray(int size) 
    {
    	return new RangeDouble[size];
    }
    
	@Override
	public Object createFromParcel(Parcel source)
	{
		return createRangeDouble(source);
	}
	
	@Override
	public Object[] newArray(int size)
	{
		return newRangeDoubleArray(size);
	}
}
