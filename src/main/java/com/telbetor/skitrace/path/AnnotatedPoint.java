/*
 * Pairs a location fix, copied into a TrackPoint when constructed, with a PointStatus and the path
 * it is assigned to; every accessor is synchronized on the instance.
 */
package com.telbetor.skitrace.path;

import android.location.Location;

public class AnnotatedPoint
{
	private TrackPoint point;
	/**
	 * Null until setExecution is called.
	 */
	private GenericPath execution;
	private PointStatus status;

	public AnnotatedPoint(Location loc, PointStatus status)
	{
		point = new TrackPoint(loc);
		this.status = status;	
	}
	
	public synchronized TrackPoint getPoint()
	{
		return point;
	}

	public synchronized void setExecution(GenericPath execution)
	{
		this.execution = execution;
	}

	public synchronized void setStatus(PointStatus stat)
	{
		status = stat;
	}

	public synchronized PointStatus getStatus()
	{
		return status;
	}

	public synchronized GenericPath getExecution()
	{
		return execution;
	}
}
