/*
 * Describes a geographic area named from a geocoder Address and keeps the box and altitude range
 * covered by the paths inside it. updateFrom widens both from a path's bounds and altitude, and
 * reset starts them afresh. toJSON and fromJSON round-trip every field, with the inherited time
 * serving as the id. When no name is set, the display helpers fall back to the locality. Setters
 * and getters are synchronized on the instance, but updateFrom, fromJSON and reset are not.
 */
package com.telbetor.skitrace.path;

import android.location.Address;

import com.telbetor.skitrace.database.TimedState;

import org.json.JSONException;
import org.json.JSONObject;

public class Region extends TimedState
{
	private String locality;
	private String subAdminArea;
	private String countryCode;
	private String name;
	private String adminArea;
	private BoundingBox boundingBox;
	private RangeDouble altitudeRange;
	
	public Region(Address address)
	{
		super();
		boundingBox = new BoundingBox();
		altitudeRange = new RangeDouble();
		// An empty name means unnamed, and hasName, getDisplayLabel and toString then use the
		// locality.
		name = "";
		locality = address.getLocality();
		subAdminArea = address.getSubAdminArea();
		adminArea = address.getAdminArea();
		countryCode = address.getCountryCode();
	}

	public Region(JSONObject in) throws JSONException
	{
		super();
		boundingBox = new BoundingBox();
		altitudeRange = new RangeDouble();
		fromJSON(in);
	}

	/**
	 * Unlike the other constructors, leaves the name and every address field null, so isComplete
	 * is false and hasName is true until they are set.
	 */
	public Region(boolean flagged)
	{
		boundingBox = new BoundingBox();
		altitudeRange = new RangeDouble();
		setFlagged(flagged);
	}

	public synchronized void setAltitudeRange(RangeDouble range)
	{
		altitudeRange = range;
	}

	public void updateFrom(GenericPath exec)
	{
		// Both calls change this region's own box and range objects in place;
		// BoundingBox.extendWith also drops the box's cached grown copy.
		boundingBox.extendWith(exec.getBounds());
		altitudeRange.extendWith(exec.getAltitude());
	}

	public synchronized void setBoundingBox(BoundingBox boundingBox)
	{
		this.boundingBox = boundingBox;
	}

	public synchronized void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Reads what toJSON writes; the box and the altitude range each come from their own object.
	 */
	public void fromJSON(JSONObject in) throws JSONException
	{
		// The inherited time is stored under "id", so the region keeps its identity across a round
		// trip and SkiLift can look it up by that value.
		time = in.getLong("id");
		name = in.getString("name");
		locality = in.getString("locality");
		// The admin areas may be missing, as toJSON leaves out those an address did not give.
		subAdminArea = in.optString("subAdminArea", null);
		adminArea = in.optString("adminArea", null);
		countryCode = in.getString("countryCode");
		boundingBox = new BoundingBox(in.getJSONObject("boundingBox"));
		altitudeRange = new RangeDouble(in.getJSONObject("altitude"));
	}

	public synchronized void setLocality(String locality)
	{
		this.locality = locality;
	}

	public synchronized void setSubAdminArea(String subAdminArea)
	{
		this.subAdminArea = subAdminArea;
	}

	public synchronized void setAdminArea(String adminArea)
	{
		this.adminArea = adminArea;
	}

	public synchronized boolean hasName()
	{
		return !"".equals(name);
	}

	public synchronized String getName()
	{
		return name;
	}

	public synchronized void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public synchronized String getLocality()
	{
		return locality;
	}

	public synchronized String getSubAdminArea()
	{
		return subAdminArea;
	}

	public synchronized String getAdminArea()
	{
		return adminArea;
	}

	public synchronized String getCountryCode()
	{
		return countryCode;
	}

	public synchronized BoundingBox getBoundingBox()
	{
		return boundingBox;
	}

	public synchronized RangeDouble getAltitudeRange()
	{
		return altitudeRange;
	}

	public String getDisplayLabel()
	{
		// For example, locality Val, code FR and an empty name give "Val-FR-Val"; with the name
		// North they give "Val-FR-North".
		return locality + "-" + countryCode + "-" + (("".equals(name)) ? locality : name);
	}

	public boolean isComplete()
	{
		// Only the locality and country code are required; the admin areas may stay null.
		return (locality != null) && (countryCode != null);
	}

	public void reset()
	{
		// New objects replace the old ones, so code still holding the previous box or range keeps
		// the old values.
		boundingBox = new BoundingBox();
		altitudeRange = new RangeDouble();
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject out = new JSONObject();
		out.put("version", 1);
		out.put("id", time);
		out.put("name", name);
		out.put("locality", locality);
		out.put("subAdminArea", subAdminArea);
		out.put("adminArea", adminArea);
		out.put("countryCode", countryCode);
		out.put("boundingBox", boundingBox.toJSON());
		out.put("altitude", altitudeRange.toJson());
		return out;
	}
	
	@Override
	public String toString()
	{
		// For example, an unnamed region with locality Val in FR prints "Val (FR)".
		return ((hasName()) ? name : locality) + " (" + countryCode + ")";
	}
}
