package com.telbetor.skitrace;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Builds Counters objects from a Parcel through the raw, untyped Creator interface.
 */
class CountersCreator implements Parcelable.Creator 
{ 
    public Counters createCounters(Parcel in) 
    {
    	return new Counters(in); 
    }
    
    public Counters[] newCountersArray(int size) 
    {
    	return new Counters[size];
    }
    
	@Override
	public Object createFromParcel(Parcel source)
	{
		return createCounters(source);
	}
	
	@Override
	public Object[] newArray(int size)
	{
		// Returns a Counters[], so the untyped result can be cast to Counters[].
		return newCountersArray(size);
	}
}
