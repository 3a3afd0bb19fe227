/*
 * Rebuilds RangeInt objects from a Parcel for Android's Parcelable mechanism. The raw-typed
 * interface methods hand off to typed helpers, so callers get RangeInt instances and arrays behind
 * Object types.
 */
package com.telbetor.skitrace.path;

import android.os.Parcel;
import android.os.Parcelable;

class RangeIntCreator implements Parcelable.Creator 
{ 
    public RangeInt createRangeInt(Parcel in) 
    {
    	return new RangeInt(in); 
    }
    
    public RangeInt[] newRangeIntArray(int size) 
    {
    	return new RangeInt[size];
    }
    
	@Override
	public Object createFromParcel(Parcel source)
	{
		return createRangeInt(source);
	}
	
	@Override
	public Object[] newArray(int size)
	{
		return newRangeIntArray(size);
	}
}
