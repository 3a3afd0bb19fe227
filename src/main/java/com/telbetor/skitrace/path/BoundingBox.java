/*
 * Keeps a longitude/latitude rectangle as two RangeDouble values and tests whether a point lies
 * inside it or within a distance of it. The box grows point by point or box by box. Growing it by
 * a distance projects each edge outward through LocationTracker.projectPoint. contains keeps the
 * grown copy in expandedBox, keyed by maxDistance, and each extend method resets maxDistance to 0
 * so the next distance test rebuilds that copy.
 */
package com.telbetor.skitrace.path;

import android.location.Location;

import com.telbetor.skitrace.service.LocationTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class BoundingBox
{
	private RangeDouble longitudeRange;
	private RangeDouble latitudeRange;

	/**
	 * Grown copy used by contains; it is current only while maxDistance is non-zero.
	 */
	BoundingBox expandedBox;
	private double maxDistance;

	public BoundingBox()
	{
		longitudeRange = new RangeDouble();
		latitudeRange = new RangeDouble();
		expandedBox = null;
		maxDistance = 0.0d;
	}

	public BoundingBox(RangeDouble longitudeRange, RangeDouble latitudeRange)
	{
		this.longitudeRange = longitudeRange;
		this.latitudeRange = latitudeRange;
		this.expandedBox = null;
		this.maxDistance = 0.0d;
	}

	public BoundingBox(BoundingBox b, double distance)
	{
		this(b.getLongitudeRange(), b.getLatitudeRange());
		expand(distance);
	}

	public BoundingBox(TrackPoint p, double distance)
	{
		// Starts as a zero-size box at the point, then grows it by distance on every side.
		this(new RangeDouble(p.getLongitude(), p.getLongitude()), new RangeDouble(p.getLatitude(), p.getLatitude()));
		expand(distance);
	}

	/**
	 * Reads only the two ranges, leaving expandedBox null and maxDistance 0, so the first contains
	 * call with a distance builds the grown copy.
	 */
	public BoundingBox(JSONObject in) throws JSONException
	{
		longitudeRange = new RangeDouble(in.getJSONObject("longitude"));
		latitudeRange = new RangeDouble(in.getJSONObject("latitude"));
	}

	public RangeDouble getLongitudeRange()
	{
		return longitudeRange;
	}

	public void expand(double distance)
	{
		// Passes run north, east, south, west, and each projects two corners of that edge outward
		// by distance. The matching range is extended with both results, so it takes the wider
		// reach when a metre spans different degrees at each end. Later passes read ranges already
		// grown by earlier ones.
		for (int i = 0; i < 4; i++)
		{
			double bearing = i * 90; // 0, 90, 180, 270
			Location l = new Location("gps");
			if (i % 2 != 0) // when facing east or west
			{
				l.setLongitude((i == 1) ? longitudeRange.getMax() : longitudeRange.getMin());
				// project from the south edge
				l.setLatitude(latitudeRange.getMin());
				longitudeRange.extend(LocationTracker.projectPoint(l, bearing, distance).getLongitude());
				// project from the north edge
				l.setLatitude(latitudeRange.getMax());
				longitudeRange.extend(LocationTracker.projectPoint(l, bearing, distance).getLongitude());
			}
			else
			{
				l.setLatitude((i == 0) ? latitudeRange.getMax() : latitudeRange.getMin());
				// project from the west edge
				l.setLongitude(longitudeRange.getMin());
				latitudeRange.extend(LocationTracker.projectPoint(l, bearing, distance).getLatitude());
				// project from the east edge
				l.setLongitude(longitudeRange.getMax());
				latitudeRange.extend(LocationTracker.projectPoint(l, bearing, distance).getLatitude());
			}
		}
	}

	public void extendWith(BoundingBox from)
	{
		longitudeRange.extendWith(from.getLongitudeRange());
		latitudeRange.extendWith(from.getLatitudeRange());
		// Any cached grown copy no longer matches this box, so maxDistance 0 makes contains
		// rebuild it.
		maxDistance = 0.0d;
	}

	public void extend(TrackPoint point)
	{
		longitudeRange.extend(point.getLongitude());
		latitudeRange.extend(point.getLatitude());
		// Same cache reset as extendWith.
		maxDistance = 0.0d;
	}

	/**
	 * With distance 0 the box itself is tested. Otherwise the test uses a copy of this box grown by
	 * distance, which is kept until another distance is asked or the box changes.
	 */
	public boolean contains(TrackPoint p, double distance)
	{
		RangeDouble longitudeRange, latitudeRange;
		if (distance == 0.0d)
		{
			longitudeRange = this.longitudeRange;
			latitudeRange = this.latitudeRange;
		}
		else
		{
			// For example, asking 50 after 100 rebuilds the copy, while a second 50 reuses it.
			if ((maxDistance == 0.0d) || (distance != maxDistance))
			{
				expandedBox = new BoundingBox();
				expandedBox.extendWith(this);
				expandedBox.expand(distance);
				maxDistance = distance;
			}
			longitudeRange = expandedBox.getLongitudeRange();
			latitudeRange = expandedBox.getLatitudeRange();
		}

		return longitudeRange.contains(p.getLongitude()) && latitudeRange.contains(p.getLatitude());
	}

	public RangeDouble getLatitudeRange()
	{
		return latitudeRange;
	}

	public TrackPoint getCenter()
	{
		// Altitude is 0 because the box holds no height.
		return new TrackPoint(longitudeRange.getCenter(), latitudeRange.getCenter(), 0);
	}

	public boolean isValid()
	{
		return longitudeRange.isSet() && latitudeRange.isSet();
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject out = new JSONObject();
		out.put("version", 1);
		out.put("longitude", longitudeRange.toJson());
		out.put("latitude", latitudeRange.toJson());
		// The grown copy is written only when one is cached; the JSON constructor does not read it
		// back.
		if (expandedBox != null) out.put("boundingBoxWDistance", expandedBox.toJSON());
		out.put("maxDistance", maxDistance);
		return out;
	}
}
