package com.telbetor.skitrace.database;

import android.provider.BaseColumns;

/**
 * The {@code BaseColumns} implementation for reading the {@code path} column.
 */
public abstract class PathColumns implements BaseColumns {
	public static final String ID = _ID;
	public static final String PATH = "path";
	
	/**
	 * Projection for reading only the path BLOB, which slopeExecutions and skiLifts both carry.
	 */
	public static String[] columns = new String[] {
		ID,
		PATH
	};
}
