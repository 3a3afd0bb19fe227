/*
 * Names the eight columns of the jobs table, with ID mapped to BaseColumns._ID; columns lists them
 * in the order DatabaseHelper declares them.
 */
package com.telbetor.skitrace.database;

import android.provider.BaseColumns;

/**
 * The {@code BaseColumns} implementation for the {@code jobs} table.
 */
public abstract class JobsColumns implements BaseColumns  {
	public static final String ID = _ID; 
	public static final String TYPE = "type";
	public static final String PARAMETER = "parameter";
	public static final String TIME = "time";
	public static final String PROCESS = "process";
	public static final String NETWORK = "network";
	public static final String SIGN = "sign";
	public static final String STATUS = "status";
	
	public static String[] columns = new String[] {
		ID,
		TYPE,
		PARAMETER,
		TIME,
		PROCESS,
		NETWORK,
		SIGN,
		STATUS
	};
}
