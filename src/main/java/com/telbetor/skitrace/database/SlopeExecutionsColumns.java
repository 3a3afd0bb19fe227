/*
 * Names the slopeExecutions columns, with ID mapped to BaseColumns._ID; columns holds sixteen of
 * the table's seventeen columns, leaving out the path BLOB.
 */
package com.telbetor.skitrace.database;

import android.provider.BaseColumns;

/**
 * The {@code BaseColumns} implementation for the {@code slopeExecutions} table.
 */
public abstract class SlopeExecutionsColumns implements BaseColumns {

	public static final String ID = _ID;
	
	/**
	 * Holds the _id of a days row, and is indexed by slopeExecutions_day_id_idx.
	 */
	public static final String DAY = "day_id";
	public static final String DIFFICULTY = "difficulty";
	/**
	 * The version 3 migration in DatabaseHelper raised every stored value here by one, and the
	 * downgrade step lowers them again.
	 */
	public static final String SPORT = "sport";
	public static final String NAME = "name";
	public static final String TIME = "time";
	public static final String DURATION = "duration";
	public static final String LENGTH = "length";
	public static final String CALORIES = "calories";
	public static final String MAX_SPEED = "maxSpeed";
	
	public static final String MIN_LONGITUDE = "minLongitude";
	public static final String MAX_LONGITUDE = "maxLongitude";
	public static final String MIN_LATITUDE = "minLatitude";
	public static final String MAX_LATITUDE = "maxLatitude";
	public static final String MIN_ALTITUDE = "minAltitude";
	public static final String MAX_ALTITUDE = "maxAltitude";

	public static String[] columns = new String[] {
		ID,
		
		DAY,
		DIFFICULTY,
		SPORT,
		NAME, 
		TIME, 
		DURATION, 
		LENGTH, 
		CALORIES, 
		MAX_SPEED, 
		
		MIN_LONGITUDE, 
		MAX_LONGITUDE,
		MIN_LATITUDE, 
		MAX_LATITUDE,
		MIN_ALTITUDE,
		MAX_ALTITUDE
	};
}
