/*
 * Records one slope or trail run as a path with a difficulty, a sport and the day it belongs to.
 * When built with user settings, each added point gets a calorie estimate for the segment from the
 * previous point. Each segment's counters go to the day, so the daily totals grow with the track.
 * While exactly one segment exists, the day's sport is also set from this path's. Sport and
 * difficulty names come from cached string arrays indexed by ordinal. The full JSON stores codes
 * and the day id, and the summary JSON leaves out zero codes.
 */
package com.telbetor.skitrace.path;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.ArrayIds;
import com.telbetor.skitrace.Sport;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TraceApp;
import com.telbetor.skitrace.UserSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class SlopeExecution extends GenericPath
{
	private Difficulty difficulty;
	private String[] sportNames;
	private String[] difficultyNames;
	private Sport sport;
	private Day day;
	private UserSettings units; // for the default sport and calorie estimation
	
	public SlopeExecution()
	{
		super();
		difficulty = Difficulty.UNKNOWN;
		// SKI stays when the settings give no sport.
		sport = Sport.SKI;
		day = null;
		units = null;
	}
	
	public SlopeExecution(UserSettings units, Day day)
	{
		this();
		this.units = units;
		if (units.getSport() != null) sport = units.getSport();
		this.day = day;
	}

	/**
	 * Calories come from rate x weight x hours. Below about 1.39 m/s (5 km/h) the rate is 0. Level
	 * or descending moves use 5, 6 or 8; climbs of more than 1 m use 7 to 14. For example, rate 5
	 * at 80 over 60 s gives 6.67.
	 */
	public static double estimateCalories(TrackPoint a, TrackPoint b, UserSettings units)
	{
		double duration = b.getTime() - a.getTime();  // milliseconds
		duration /= 1e3d;	// seconds
		double speed = (a.getSpeed() + b.getSpeed()) / 2d; // m/sec
		// Positive when descending; the rising branch needs dEle below -1, that is, b more than 1
		// m above a.
		double dEle = a.getAltitude() - b.getAltitude();
		
		int rateWithout85KgBodyweight;
		if (speed < 1.38888889) rateWithout85KgBodyweight = 0; else
		if (dEle >= -1)
		{
			// level or descending: dEle is the height lost from a to b
			if (speed < 8.33333333) rateWithout85KgBodyweight = 5; else
			if (speed < 16.6666667) rateWithout85KgBodyweight = 6;
			else rateWithout85KgBodyweight = 8;
		}
		else {
			// rising
			if (speed < 1.78816) rateWithout85KgBodyweight = 7; else
			if (speed < 2.2352) rateWithout85KgBodyweight = 8; else
			if (speed < 3.57632) rateWithout85KgBodyweight = 9;
			else
				rateWithout85KgBodyweight = 14; 
		}
		
		// Example: both speeds 10 m/s while descending give rate 6, and weight 70 over 30 s gives
		// 6 * 70 * 30 / 3600 = 3.5.
		return rateWithout85KgBodyweight * units.getWeight() * duration / 3600d;
	}
	
	public synchronized int getSportOrdinal()
	{
		return sport.ordinal();
	}
	
	public synchronized String getSportName()
	{
		if (sportNames == null) sportNames = AppUtils.getStringArray(ArrayIds.sport);
		// Loaded once and reused; indexed by ordinal, so the array must list sports in Sport's
		// order.
		return sportNames[sport.ordinal()];
	}

	public synchronized Day getDay()
	{
		return day;
	}

	public synchronized void setDay(Day day)
	{
		this.day = day;
	}
	
	/**
	 * The segment's calories are set on the last segment's counters before super.addPoint, as its
	 * length and duration are there, and those counters are passed to the day afterwards.
	 */
	@Override
	public synchronized void addPoint(TrackPoint p)
	{
		// A previous point is needed, so the first point adds no calories, and no estimate is made
		// without settings.
		if (lastPoint != null && units != null) lastSegmentCounters.setCalories(estimateCalories(lastPoint, p, units));
		// The size is read before super.addPoint adds this point. A Day that rejects the sport
		// with IllegalArgumentException is reported, and the point is still added.
		if (segments.size() == 1 && day != null)
		{
			try {
				day.setSport(getSport());
			} catch (IllegalArgumentException e)
			{
				AppUtils.reportError(e);
			}
		}
		super.addPoint(p);
		if (day != null) day.addCounters(lastSegmentCounters);
	}
	
	public synchronized void setDifficulty(int difficulty)
	{
		// Codes outside 0 to 5 set difficulty to null.
		this.difficulty = Difficulty.fromCode(difficulty);
	}

	public synchronized void setSport(int sport)
	{
		this.sport = Sport.fromValue(sport);
	}

	@Override
	public synchronized String getLabel()
	{
		String label = super.getLabel();
		if ("".equals(label))
		{
			String qualifier = "";
			if (getTime() != 0) qualifier = " #" + getTime();
			// The word depends on the running app: "slope" for the ski app and "trail" otherwise.
			label = AppUtils.getString((AppUtils.getTraceApp() == TraceApp.SKITRACE) ? StringResourceIds.slope : StringResourceIds.trail) + qualifier;
		}
		return label;
	}

	@Override
	public synchronized int getIconResId()
	{
		return sport.getIconResId();
	}
	
	@Override
	public String toString()
	{
		return "SlopeExecution[" + super.toString() + ",difficulty=" + getDifficultyName() + ",sport=" + getSportName() + ",day=" + ((day != null) ? day.toString() : "null") +"]";
	}

	@Override
	public JSONObject toJson() throws JSONException
	{
		JSONObject out = super.toJson();
		out.put("difficulty", getDifficultyOrdinal());
		out.put("sport", getSportOrdinal());
		// Only the day's id is written, so a reader has to resolve the Day from it.
		if (day != null) out.put("day_id", day.getId());
		return out;
	}

	@Override
	public JSONObject toSummaryJson() throws JSONException
	{
		JSONObject out = super.toSummaryJson();
		// Zero ordinals, meaning UNKNOWN difficulty or the first sport, are left out.
		if (getDifficultyOrdinal() != 0) out.put("d", getDifficultyOrdinal());
		if (getSportOrdinal() != 0) out.put("s", getSportOrdinal());
		if (day != null) out.put("d", day.getDate());
		return out;
	}

	public synchronized Difficulty getDifficulty()
	{
		return difficulty;
	}

	public synchronized int getDifficultyOrdinal()
	{
		return difficulty.ordinal();
	}

	public synchronized String getDifficultyName()
	{
		if (difficultyNames == null) difficultyNames = AppUtils.getStringArray(ArrayIds.slopeDifficulty);
		// Cached the same way as the sport names and indexed by Difficulty's ordinal.
		return difficultyNames[difficulty.ordinal()];
	}

	public synchronized Sport getSport()
	{
		return sport;
	}
}
