package com.telbetor.skitrace.path;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded fix. The location constructor copies speed, time, bearing and accuracy; the other
 * constructors leave them at 0.
 */
public class TrackPoint
{
	private double longitude;
	private double latitude;
	private double altitude;
	private float speed;
	private long time;
	private double bearing;
	private float accuracy;

	public TrackPoint()
	{
	}

	public TrackPoint(double longitude, double latitude, double altitude)
	{
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
	}

	public TrackPoint(Location location)
	{
		longitude = location.getLongitude();
		latitude = location.getLatitude();
		altitude = location.getAltitude();
		speed = location.getSpeed();
		time = location.getTime();
		bearing = location.getBearing();
		accuracy = location.getAccuracy();
	}

	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * Ground distance plus a vertical part. The height gap counts only when it is larger than the
	 * two accuracies together. For example, accuracies of 5 and 5 with a 12 m rise over 30 m give
	 * sqrt(900+144), about 32.3 m.
	 */
	public double distanceTo(TrackPoint other)
	{
		Location before = new Location("gps");
		Location now = new Location("gps");
		before.setLatitude(getLatitude());
		before.setLongitude(getLongitude());
		now.setLatitude(other.getLatitude());
		now.setLongitude(other.getLongitude());

		double d = before.distanceTo(now);
		double eleDifference = Math.abs(getAltitude() - other.getAltitude());
		if (eleDifference > getAccuracy() + other.getAccuracy()) // only account for elevation if not within the accuracy of this point
		{
			d = Math.sqrt(d * d + eleDifference * eleDifference);
		}

		return d;
	}

	/**
	 * Returns the distance to the start point if the point lies behind a, to the end point if it
	 * lies past b, and otherwise the cross-track distance on a sphere of radius 6371000 m. The
	 * bearings are compared modulo 2 pi, so directions on either side of south agree.
	 */
	public double distanceToSegment(TrackPoint a, TrackPoint b)
	{
		double result;
		double bearing1 = a.bearingTo(this);
		double bearing2 = a.bearingTo(b);
		if (Math.abs(Math.IEEEremainder(bearing2 - bearing1, 2 * Math.PI)) >= Math.PI / 2.0d)
		{
			result = a.distanceTo(this);
		}
		else
		{
			/////////////////////////////////////////////////////////////
			// the end point might be the closest point to this point
			/////////////////////////////////////////////////////////////
			if (Math.abs(Math.IEEEremainder(b.bearingTo(a) - b.bearingTo(this), 2 * Math.PI)) >= Math.PI / 2.0d)
			{
				result = b.distanceTo(this);
			}
			else
			{
				/////////////////////////////////////////////////////////////
				// the orthogonal projection going through the other point
				// crosses the segment
				/////////////////////////////////////////////////////////////
				long r = 6371000; // m, radius of the Earth
				double d13 = a.distanceTo(this) / r;
				result = Math.abs(Math.asin(Math.sin(d13) * Math.sin(bearing1 - bearing2)) * r); // cross track distance in m
			}
		}

		return result;
	}

	public void fromJSON(JSONObject in) throws JSONException
	{
		longitude = in.getDouble("longitude");
		latitude = in.getDouble("latitude");
		altitude = in.getDouble("altitude");
		speed = (float) in.getDouble("speed");
		time = in.getLong("time");
		bearing = in.getDouble("bearing");
		accuracy = (float) in.getDouble("accuracy");
	}

	public double getLatitude()
	{
		return latitude;
	}

	/**
	 * Forward azimuth in radians, in the range -pi to pi. The stored coordinates, in degrees, are
	 * turned into radians for the trigonometric functions.
	 */
	public double bearingTo(TrackPoint other)
	{
		double latTo = Math.toRadians(other.getLatitude());
		double lonTo = other.getLongitude();
		double latFrom = Math.toRadians(latitude);

		double deltaLon = Math.toRadians(lonTo - longitude);
		return Math.atan2(Math.sin(deltaLon) * Math.cos(latTo), Math.cos(latFrom) * Math.sin(latTo) - Math.sin(latFrom) * Math.cos(latTo) * Math.cos(deltaLon));
	}

	public double getAltitude()
	{
		return altitude;
	}

	/**
	 * Smallest angle between the two stored bearings, in degrees on a 0..360 scale. For example,
	 * 350 and 10 give 20.
	 */
	public double headingDifference(TrackPoint other)
	{
		double diff = Math.abs(other.getBearing() - getBearing());
		diff = Math.min(diff, 360 - diff);
		return diff;
	}

	public float getSpeed()
	{
		return speed;
	}

	public long getTime()
	{
		return time;
	}

	public double getBearing()
	{
		return bearing;
	}

	public float getAccuracy()
	{
		return accuracy;
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject out = new JSONObject();
		out.put("longitude", longitude);
		out.put("latitude", latitude);
		out.put("altitude", altitude);
		out.put("speed", speed);
		out.put("time", time);
		out.put("bearing", bearing);
		out.put("accuracy", accuracy);
		return out;
	}

	public double getHourOffset()
	{
		// at 0 degrees, offset = 0, at 360 degrees offset is 24h => multiply by 24/360
		return (24d * longitude) / 360d;
	}

	/**
	 * The rounded offset is formatted as GMT+hh:00. For example, longitude 7.5 gives 0.5 h, which
	 * rounds to GMT+01:00.
	 */
	public TimeZone getTimeZone()
	{
		int hour = (int) Math.round(getHourOffset());
		return TimeZone.getTimeZone("GMT" + ((hour >= 0) ? "+" : "-") + (String.format("%02d", Math.abs(hour))) + ":00");
	}

	public LatLng toLatLng()
	{
		return new LatLng(latitude, longitude);
	}

	@Override
	public String toString()
	{
		return "[" + longitude + ", " + latitude + ", " + altitude + ", " + speed + ", " + time + ", " + bearing + ", " + accuracy + "]";
	}
}
