/*
 * Accumulates totals for one activity: distance, a speed range, elapsed time and calories. Totals
 * grow through the add methods, merge with another instance through add, and shrink through
 * subtract, which clamps each total at zero. Most getters and mutators synchronize on the
 * instance, so updates from different threads do not interleave; readJson, toJson and
 * toCompactJson do not. State moves out as JSON or as a Parcel, and the Parcel constructor must
 * read fields in exactly the order writeToParcel writes them.
 */
package com.telbetor.skitrace;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbetor.skitrace.path.RangeDouble;

import org.json.JSONException;
import org.json.JSONObject;

public class Counters implements Parcelable {
	private double length = 0.0d;
	private RangeDouble speed = new RangeDouble();
	/**
	 * Milliseconds, since formatDuration divides by 1000 to get seconds.
	 */
	private long duration = 0;
	private double calories = 0.0;
	
	public Counters() {}
	
	public Counters(JSONObject json) throws JSONException {
		readJson(json);
	}	
	
	public synchronized double getLength() {
		return length;
	}
	
	public synchronized void setLength(double length) {
		this.length = length;
	}
	
	public synchronized void setDuration(int duration) {
		this.duration = duration;
	}
	
	public synchronized void addDuration(long duration) {
		this.duration += duration;
	}
	
	public synchronized void add(Counters counters) {
		length += counters.getLength();
		// Speed is not summed: the range is widened to cover the other range too.
		speed.extendWith(counters.getSpeed());
		duration += counters.getDuration();
		calories += counters.getCalories();
	}
	
	public synchronized void setSpeed(RangeDouble speed) {
		this.speed = speed;
	}		
	
	/**
	 * Reads back only length and duration; speed and calories keep their current values.
	 */
	public void readJson(JSONObject json) throws JSONException {
		length = json.getDouble("length");
		duration = json.getLong("duration");
	}
	
	public synchronized RangeDouble getSpeed() {
		return speed;
	}
	
	public synchronized void addLength(double length) {
		this.length += length;
	}
	
	public synchronized void subtract(Counters counters) {
		// Each total is floored at zero, so subtracting more than was added gives 0, not a
		// negative; the speed range is left unchanged.
		length = Math.max(0, length - counters.getLength());
		duration = Math.max(0, duration - counters.getDuration());
		calories = Math.max(0, calories - counters.getCalories());
	}
	
	public synchronized long getDuration() {
		return duration;
	}
	
	public synchronized void addSpeedValue(double value) {
		speed.extend(value);
	}		
	
	public synchronized String formatDuration() {
		// For 3,725,000 ms: 3725 s, 62 min, 1 h, giving "01:02"; for 125,000 ms: 125 s, 2 min, 0
		// h, giving "02' 05''".
		int seconds = (int)(duration / 1e3);
		int minutes = seconds / 60;
		int hours = minutes / 60;
		return hours > 0 ? 
			String.format("%02d", hours) + ":" + String.format("%02d", minutes % 60) :
			String.format("%02d", minutes % 60) + "' " + String.format("%02d", seconds % 60) + "''";
	}

	public synchronized void addSpeedReading(double value) {
		speed.extend(value);
	}	
	
    public static final Parcelable.Creator<Counters> CREATOR = new CountersCreator();

    /**
     * Fields must be read in the same order and types as writeToParcel writes them, or every later
     * value is misread.
     */
    Counters(Parcel parcel) {
        length = parcel.readDouble();
        speed = parcel.readParcelable(RangeDouble.class.getClassLoader());
        duration = parcel.readLong();
        calories = parcel.readDouble();
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	public synchronized double getCalories() {
		return calories;
	}
	
	public synchronized void setCalories(double calories) {
		this.calories = calories;
	}
	
	public synchronized void reset() {
		length = 0;
		speed.clear();
		duration = 0;
		calories = 0;
	}

	public synchronized void addCalories(double calories) {
		this.calories += calories;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("version", 1);
		result.put("length", length);
		result.put("speed", speed.toJson());
		result.put("duration", duration);
		result.put("calories", calories);
		return result;
	}
	
	/**
	 * Short keys, and only the top speed instead of the whole range.
	 */
	public JSONObject toCompactJson() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("l", length);
		result.put("s", speed.getMax());
		result.put("d", duration);
		result.put("c", calories);
		
		return result;
	}
	
	@Override
	public String toString() {
		return "Counters[" +
				"length=" + length + ",speed=" + speed.toString() + ",duration=" + duration + ",calories=" + calories +
				"]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(length);
		dest.writeParcelable(speed, flags);
		dest.writeLong(duration);
		dest.writeDouble(calories);
	}
}
