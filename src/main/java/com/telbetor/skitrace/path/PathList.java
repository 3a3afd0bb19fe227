package com.telbetor.skitrace.path;

import java.util.ArrayList;

/**
 * A list of regions; names and codes are taken from the first one.
 */
public class PathList extends ArrayList<Region> {

	
	public PathList() {
		
	}

	public PathList(Region region) {
		add(region);
	}
	


	/**
	 * Returns the first region whose flag equals the argument, in list order; null when the list
	 * is empty or none matches.
	 */
	public Region findByFlag(boolean flag) {
		for(Region r: this) { 
			if(r.isFlagged() == flag) return r;
		}
		
		return null; // not found
	}


	/**
	 * On an empty list getName() is null, so this returns true; toString() then prints "null".
	 */
	public synchronized boolean hasName() {
		return !"".equals(getName());
	}
	
	public synchronized String getName() {
		return isEmpty() ? null : get(0).getName();
	}

	public synchronized String getLocality() {
		return isEmpty() ? null : get(0).getLocality();
	}
	
	public synchronized String getAdminArea() {
		return isEmpty() ? null : get(0).getAdminArea();
	}

	public synchronized String getCountryCode() {
		return isEmpty() ? null : get(0).getCountryCode();
	}
	
	/**
	 * Each region's box is passed to extendWith in turn; an empty list yields a freshly constructed
	 * box.
	 */
	public synchronized BoundingBox getBoundingBox() {
		BoundingBox result = new BoundingBox();
		
		for(Region r: this) {
			result.extendWith(r.getBoundingBox());
		}
		
		return result;
	}

	
	/**
	 * Extends one range with every region's altitude range; an empty list yields an unextended
	 * range.
	 */
	public synchronized RangeDouble getAltitudeRange() {
		RangeDouble result = new RangeDouble();
		
		for(Region r: this) {
			result.extendWith(r.getAltitudeRange());
		}
		
		return result;
	}	
	
	/**
	 * Returns a point at the center of the bounding box and of the altitude range.
	 */
	public TrackPoint getCenter() {
		// Longitude comes before latitude in the TrackPoint constructor; swapping them silently
		// transposes the point.
		BoundingBox box = getBoundingBox();
		return new TrackPoint(
				box.getLongitudeRange().getCenter(),
				box.getLatitudeRange().getCenter(),
				getAltitudeRange().getCenter()
				); 
	}

	@Override 
	public String toString() {
		// Falls back to the locality when the first region's name is empty.
		return (hasName() ? getName() : getLocality()) + " (" + getCountryCode() + ")";
	}
}
