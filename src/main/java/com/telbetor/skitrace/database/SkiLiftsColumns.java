/*
 * Names the skiLifts columns, with ID mapped to BaseColumns._ID; columns holds fifteen of the
 * table's sixteen columns, leaving out the path BLOB.
 */
package com.telbetor.skitrace.database;

import android.provider.BaseColumns;

public abstract class SkiLiftsColumns implements BaseColumns {

	public static final String ID = _ID;
	
	public static final String RESORT = "resort_id";
	public static final String TYPE = "type";
	public static final String REPETITIONS = "repetitions";
	public static final String PLACES_NB = "placesNb";
	public static final String NAME = "name";
	public static final String TIME = "time";
	public static final String DURATION = "duration";
	public static final String LENGTH = "length";
	
	public static final String MIN_LONGITUDE = "minLongitude";
	public static final String MAX_LONGITUDE = "maxLongitude";
	public static final String MIN_LATITUDE = "minLatitude";
	public static final String MAX_LATITUDE = "maxLatitude";
	public static final String MIN_ALTITUDE = "minAltitude";
	public static final String MAX_ALTITUDE = "maxAltitude";

	public static String[] columns = new String[] {
		ID,
		RESORT,
		TYPE,
		REPETITIONS,
		PLACES_NB,
		NAME,
		TIME,
		DURATION,
		LENGTH,
		MIN_LONGITUDE,
		MAX_LONGITUDE,
		MIN_LATITUDE,
		MAX_LATITUDE,
		MIN_ALTITUDE,
		MAX_ALTITUDE
	};
	
	/**
	 * A two-column projection of _id and resort_id, which reads each lift's resort link without
	 * loading the other columns.
	 */
	public static String[] resortProjection = new String[] {
			ID,
			RESORT
	};
}
