/*
 * Names the twelve columns of the resorts table: ID maps to BaseColumns._ID, five text columns
 * describe the place, and six REAL columns hold minimum and maximum values.
 */
package com.telbetor.skitrace.database;

import android.provider.BaseColumns;

/**
 * The {@code BaseColumns} implementation for the {@code resorts} table.
 */
public abstract class ResortsColumns implements BaseColumns {

	public static final String ID = _ID;
	
	public static final String NAME = "name";
	public static final String LOCALITY = "locality";
	public static final String SUB_ADMIN_AREA = "subAdminArea";
	public static final String ADMIN_AREA = "adminArea";
	public static final String COUNTRY_CODE = "countryCode";
	
	/**
	 * These min and max pairs use the same names as the matching columns in skiLifts and
	 * slopeExecutions.
	 */
	public static final String MIN_LONGITUDE = "minLongitude";
	public static final String MAX_LONGITUDE = "maxLongitude";
	public static final String MIN_LATITUDE = "minLatitude";
	public static final String MAX_LATITUDE = "maxLatitude";
	public static final String MIN_ALTITUDE = "minAltitude";
	public static final String MAX_ALTITUDE = "maxAltitude";

	public static String[] columns = new String[] {
		ID,
		NAME,
		LOCALITY,
		SUB_ADMIN_AREA,
		ADMIN_AREA,
		COUNTRY_CODE,
		MIN_LONGITUDE,
		MAX_LONGITUDE,
		MIN_LATITUDE,
		MAX_LATITUDE,
		MIN_ALTITUDE,
		MAX_ALTITUDE
	};
}
