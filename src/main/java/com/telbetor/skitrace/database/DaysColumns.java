/*
 * Names the columns of the days table, with ID taken from BaseColumns._ID so it names the _id
 * primary key; columns lists all nine in the same order as the CREATE TABLE statement in
 * DatabaseHelper.
 */
package com.telbetor.skitrace.database;

import android.provider.BaseColumns;

/**
 * The {@code BaseColumns} implementation for the {@code days} table.
 */
public abstract class DaysColumns implements BaseColumns {

	public static final String ID = _ID;
	public static final String RESORT = "resort_id";
	public static final String SPORT = "sport";
	public static final String NAME = "name";
	public static final String DATE = "date";
	public static final String DURATION = "duration";
	public static final String LENGTH = "length";
	public static final String CALORIES = "calories";
	public static final String MAX_SPEED = "maxSpeed";

	public static String[] columns = new String[] {
			ID,
			RESORT,
			SPORT,
			NAME,
			DATE,
			DURATION,
			LENGTH,
			CALORIES,
			MAX_SPEED
	};
}
