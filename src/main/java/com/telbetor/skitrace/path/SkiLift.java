/*
 * Adds lift data to a recorded path: the lift type with its place count, how many times it was
 * ridden, the region it belongs to, and a flag for an automatically detected rising path. JSON
 * reading hands the path fields to readJson, then resolves the resort by id in a map of regions
 * that are already loaded, so regions must be read before lifts. The label, icon and type name are
 * worked out on request from the type, the place count and the app's string resources.
 */
package com.telbetor.skitrace.path;

import java.util.TreeMap;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.ArrayIds;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.UserSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class SkiLift extends GenericPath
{
	private LiftType type;
	private int repetitions;
	private int placesNumber;
	private String[] typeNames;
	private Region resort;
	private boolean autoDetectedRisingPath;

	public SkiLift(JSONObject in, TreeMap<Long, Region> resorts) throws JSONException
	{
		super();
		this.type = LiftType.UNKNOWN;
		// These defaults hold for a new lift; when reading JSON, fromJSON overwrites both, and a
		// missing "repetitions" becomes 0, not 1.
		this.repetitions = 1;
		fromJSON(in, resorts);
	}

	public SkiLift(boolean flagged)
	{
		this.type = LiftType.UNKNOWN;
		this.repetitions = 1;
		setFlagged(flagged);
	}

	public synchronized void incrementRepetitions()
	{
		repetitions++;
	}

	public synchronized Region getResort()
	{
		return resort;
	}

	public synchronized boolean isAutoDetectedRisingPath()
	{
		return autoDetectedRisingPath;
	}

	public String describe(UserSettings units)
	{
		double start = 0, end = 0;
		boolean altitudeAvailable = false;
		// Altitudes come from the first and last segment; with no segments the elevation part is
		// left out and only the distance and duration are shown.
		if ((segments != null) && (!segments.isEmpty()))
		{
			start = segments.getFirst().getAltitude();
			end = segments.getLast().getAltitude();
			altitudeAvailable = true;
		}
		double d = getCounters().getLength();
		return units.formatDistance(d) + " " + units.getDistanceUnit(d) + ((altitudeAvailable) ? " - " + units.formatElevation(start) + " " + units.getElevationUnit() + " -> " + units.formatElevation(end) + " " + units.getElevationUnit() : "") + " (" + getCounters().getDuration() + ")";
	}

	public synchronized void setResort(Region resort)
	{
		this.resort = resort;
	}

	public void fromJSON(JSONObject in, TreeMap<Long, Region> resorts) throws JSONException
	{
		readJson(in);
		// A missing type reads as 0, which is UNKNOWN, and codes outside 0 to 7 set type to null.
		setType(in.optInt("type"));
		// A missing "resort_id" reads as 0, and an id that is not in the map leaves resort null.
		resort = resorts.get(in.optLong("resort_id"));
		repetitions = in.optInt("repetitions");
		placesNumber = in.optInt("placesNb");
	}

	public synchronized void setType(int code)
	{
		this.type = LiftType.fromCode(code);
	}

	public synchronized void setRepetitions(int repetitions)
	{
		this.repetitions = repetitions;
	}

	public synchronized void setPlacesNumber(int placesNumber)
	{
		this.placesNumber = placesNumber;
	}

	public synchronized void setAutoDetectedRisingPath(boolean autoDetectedRisingPath)
	{
		this.autoDetectedRisingPath = autoDetectedRisingPath;
	}

	@Override
	public synchronized String getLabel()
	{
		// An empty label falls back to the localized lift word, followed by " #" and the time when
		// the time is non-zero; for example, time 1700 gives "<word> #1700".
		String label = super.getLabel();
		if ("".equals(label))
		{
			String qualifier = "";
			if (getTime() != 0) qualifier = " #" + getTime();
			label = AppUtils.getString(StringResourceIds.skilift) + qualifier;
		}
		return label;
	}

	@Override
	public synchronized int getIconResId()
	{
		return type.getIconResource(placesNumber);
	}

	@Override
	public String toString()
	{
		return "SkiLift[" + super.toString() + ",type=" + getTypeName() + ",repetitions=" + getRepetitions() + ",resort=" + ((resort == null) ? "null" : resort.toString()) + ",mAutoDetectedRisingPath=" + autoDetectedRisingPath + "]";
	}

	@Override
	public JSONObject toJson() throws JSONException
	{
		JSONObject out = super.toJson();
		// The ordinal is written because LiftType.fromCode maps it back, as codes equal ordinals.
		out.put("type", getTypeOrdinal());
		out.put("repetitions", repetitions);
		out.put("placesNb", placesNumber);
		// Only the region's time is stored, so reading the lift back needs the regions map to
		// resolve it.
		if (resort != null) out.put("resort_id", resort.getTime());
		return out;
	}

	public synchronized int getTypeOrdinal()
	{
		return type.ordinal();
	}

	public synchronized String getTypeName()
	{
		String name = "";
		if (type != null)
		{
			// The array is loaded once and then reused. It is indexed by ordinal, so its entries
			// must follow LiftType's order, and an empty array yields an empty name.
			if ((typeNames == null) || (typeNames.length == 0)) typeNames = AppUtils.getStringArray(ArrayIds.skiliftType);
			if (typeNames.length != 0) name = typeNames[type.ordinal()];
		}
		return name;
	}

	public synchronized int getRepetitions()
	{
		return repetitions;
	}

	public synchronized int getPlacesNumber()
	{
		return placesNumber;
	}
}
