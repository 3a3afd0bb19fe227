/*
 * Creates and migrates the app's SQLite schema of five tables: slopeExecutions, skiLifts, days,
 * jobs and resorts. onCreate builds the version 4 layout in one pass. onUpgrade takes an existing
 * file across each version boundary in turn, running every block whose range the old and new
 * versions span. Upgrade steps also queue follow-up jobs through DatabaseManager. The blocks for
 * lower target versions null out and drop what later versions added, and small private helpers
 * issue the ALTER, UPDATE and DROP statements these steps share.
 */
package com.telbetor.skitrace.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.path.JobType;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Stored schema version; when the file on disk holds an older one, SQLiteOpenHelper calls
	 * onUpgrade with both values, so raising this needs a matching onUpgrade block and an onCreate
	 * that builds the same final schema.
	 */
	private static final int DATABASE_VERSION = 4;
    
	/**
	 * Kept, together with context, so copy can build a second helper on the same file name.
	 */
	private String databaseName;
	private Context context;
	
	public DatabaseHelper(final Context context, final String name) {
		super(context, name, null, DATABASE_VERSION);
		databaseName = name;
		this.context = context;
	}
	
	/**
	 * Returns a new helper on the same context and file name rather than sharing this instance;
	 * clone delegates here.
	 */
	public DatabaseHelper copy() {
		return new DatabaseHelper(context, databaseName);
	}
	
	/**
	 * Returns a handle to the database file
	 * @param context
	 * @param packageName
	 * @return
	 */
	public File getDatabaseFile(final Context context, final String packageName) {
		// A null packageName gives this application's own database; another package's is looked
		// for beside this app's data directory.
		return (packageName == null) ? context.getDatabasePath(databaseName) : new File(AppUtils.getPackageDataDir(context, packageName), "databases/" + databaseName);
	}
	
	/**
	 * Builds the version 4 schema directly, so a new install never passes through onUpgrade; its
	 * tables and indices must stay identical to what the upgrade blocks end up with.
	 */
	@Override
    public void onCreate(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE slopeExecutions (_id INTEGER PRIMARY KEY,day_id INTEGER,difficulty INTEGER,sport INTEGER,name TEXT,time INTEGER,duration INTEGER,length REAL,calories REAL,maxSpeed REAL,minLongitude REAL,maxLongitude REAL,minLatitude REAL,maxLatitude REAL,minAltitude REAL,maxAltitude REAL,path BLOB )");
        database.execSQL("CREATE TABLE skiLifts (_id INTEGER PRIMARY KEY,resort_id INTEGER,type INTEGER,repetitions INTEGER,placesNb INTEGER,name TEXT,time INTEGER,duration INTEGER,length REAL,minLongitude REAL,maxLongitude REAL,minLatitude REAL,maxLatitude REAL,minAltitude REAL,maxAltitude REAL,path BLOB )");
        database.execSQL("CREATE TABLE days (_id INTEGER PRIMARY KEY,resort_id INTEGER,sport INTEGER,name TEXT,date TEXT,duration INTEGER,length REAL,calories REAL,maxSpeed REAL )");
        database.execSQL("CREATE TABLE jobs (_id INTEGER PRIMARY KEY,type INTEGER,parameter TEXT,time INTEGER,process INTEGER,network INTEGER,sign INTEGER,status INTEGER )");
        database.execSQL("CREATE TABLE resorts (_id INTEGER PRIMARY KEY,name TEXT,locality TEXT,subAdminArea TEXT,adminArea TEXT,countryCode TEXT,minLongitude REAL,maxLongitude REAL,minLatitude REAL,maxLatitude REAL,minAltitude REAL,maxAltitude REAL )");
        database.execSQL("CREATE INDEX `skiLifts_resort_id_idx` ON `skiLifts` (`resort_id`);");
        database.execSQL("CREATE INDEX `slopeExecutions_day_id_idx` ON `slopeExecutions` (`day_id`);");
        database.execSQL("CREATE INDEX `days_date_idx` ON `days` (`date` ASC);");
        database.execSQL("CREATE INDEX `jobs_type_parameter_idx` ON `jobs` (`type`,`parameter`);");
        database.execSQL("CREATE INDEX `jobs_process_network_sign_idx` ON `jobs` (`process`,`network`,`sign`);");
    }
	
	/**
	 * Renames a table
	 * @param db
	 * @param oldTableName
	 * @param newTableName
	 */
	public void renameTable(final SQLiteDatabase db, final String oldTableName, final String newTableName) {
		db.execSQL("ALTER TABLE " + oldTableName + " RENAME TO " + newTableName + ";");
	}

	/**
	 * Adds a column if it doesn't exist
	 * @param db
	 * @param tableName
	 * @param columnName
	 * @param columnType
	 * @return true if added
	 */
	public boolean addColumnIfMissing(final SQLiteDatabase db, final String tableName, final String columnName, final String columnType) {
		// Reads at most one row (limit "0,1") only to learn the table's column names;
		// getColumnIndex gives -1 for a missing column even when the table has no rows.
		Cursor cursor = db.query(tableName, null, null, new String[0], null, null, "", "0,1");
		boolean result = cursor.getColumnIndex(columnName) >= 0;
		cursor.close();
		if (!result) {
			// columnType is appended with no separator, so callers pass it with a leading space,
			// as in " INTEGER".
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + columnType + ";");
		}
		// True only when the column had to be added.
		return !result;
	}
	
	/**
	 * Sets all the rows of a table column to null
	 * @param db
	 * @param tableName
	 * @param columnName
	 */
	private void nullColumn(final SQLiteDatabase db, final String tableName, final String columnName) {
		ContentValues values = new ContentValues();
		values.putNull(columnName);
		// No where clause, so every row of the table is set to null.
		db.update(tableName, values, null, null);
	}
	
	/**
	 * Deletes a table
	 * @param db
	 * @param tableName
	 */
	private void dropTable(final SQLiteDatabase db, final String tableName) {
		// IF EXISTS makes this a no-op when the table is absent.
		db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
	}
	
	
	/**
	 * Updates all the slope executions with the specified sport type
	 * @param db
	 * @param oldSport
	 * @param newSport the new sport value
	 */
	private void updateSportType(final SQLiteDatabase db, final int oldSport, final int newSport) {
		// Rewrites every slopeExecutions row whose sport equals oldSport.
		String[] args = { String.valueOf(oldSport) };
        ContentValues values = new ContentValues();
        values.put(SlopeExecutionsColumns.SPORT, newSport);
        db.update("slopeExecutions", values, "sport = ?", args);
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
		
		Logger.log("Upgrading database from version " + oldVersion + " to version " + newVersion + "...");
		
		// Blocks are tested in ascending order and each fires when the range crosses its boundary,
		// so an upgrade from 1 to 4 runs the 2, 3 and 4 steps in that order.
		if (newVersion >= 2 && oldVersion <= 1) {
			
			DatabaseManager.queuePendingJob(JobType.RECALCULATE_SLOPES_MAX_SPEED, 0);
		}
		
		if (newVersion >= 3 && oldVersion <= 2) {
			
			// Creates the new tables
			db.execSQL("CREATE TABLE days (_id INTEGER PRIMARY KEY,resort_id INTEGER,sport INTEGER,name TEXT,date TEXT,duration INTEGER,length REAL,calories REAL,maxSpeed REAL )");
	        // addColumnIfMissing lets this step run even if day_id is already present.
	        addColumnIfMissing(db, "slopeExecutions", "day_id", " INTEGER");
			
	        db.execSQL("CREATE TABLE jobs (_id INTEGER PRIMARY KEY,type INTEGER,parameter TEXT,time INTEGER,process INTEGER,network INTEGER,sign INTEGER,status INTEGER )");
	        
			// Updates the sport type
			updateSportType(db, 2, 3);
			// Shifted from the highest value down so each row moves by exactly one: a row at 0
			// becomes 1 only after the 1 to 2 step has passed, whereas running 0 to 1 first would
			// carry that row on to 3.
			updateSportType(db, 1, 2);
			updateSportType(db, 0, 1);
			
			// Queued with parameter 0 once the days table and the day_id column exist.
			DatabaseManager.queuePendingJob(JobType.UPDATE_SLOPE_EXECUTIONS_WITH_DAYS, 0);
		}
		
		if (newVersion >= 4 && oldVersion <= 3) {
			
			// Add the new tables and columns and init them
			db.execSQL("CREATE TABLE resorts (_id INTEGER PRIMARY KEY,name TEXT,locality TEXT,subAdminArea TEXT,adminArea TEXT,countryCode TEXT,minLongitude REAL,maxLongitude REAL,minLatitude REAL,maxLatitude REAL,minAltitude REAL,maxAltitude REAL )");
			// Each column is added only if absent, so a table that already has it is left
			// untouched.
			addColumnIfMissing(db, "skiLifts", "resort_id", " INTEGER");
			addColumnIfMissing(db, "skiLifts", "placesNb", " INTEGER");
			addColumnIfMissing(db, "days", "resort_id", " INTEGER");
			
			// Dropped first so the CREATE below cannot fail on a jobs_temp table that already
			// exists.
			dropTable(db, "jobs_temp");
			// jobs is rebuilt through this copy; only _id, type and parameter carry over from the
			// old rows.
			db.execSQL("CREATE TABLE jobs_temp (_id INTEGER PRIMARY KEY,type INTEGER,parameter TEXT,time INTEGER,process INTEGER,network INTEGER,sign INTEGER,status INTEGER )");
			
			// Run the migration of jobs
			db.execSQL("INSERT INTO jobs_temp (_id,type,parameter) SELECT _id,type,parameter FROM jobs");
			
			// Reset the new job columns to null
			nullColumn(db, "jobs_temp", "time");
			nullColumn(db, "jobs_temp", "process");
			nullColumn(db, "jobs_temp", "network");
			nullColumn(db, "jobs_temp", "sign");
			nullColumn(db, "jobs_temp", "status");
			
			// Update the old table
			dropTable(db, "jobs");
			// The copy takes over the jobs name, and the indices below are created afterwards so
			// they attach to the rebuilt table.
			renameTable(db, "jobs_temp", "jobs");
			
			// Adds the indices
			db.execSQL("CREATE INDEX `skiLifts_resort_id_idx` ON `skiLifts` (`resort_id`);");
			db.execSQL("CREATE INDEX `slopeExecutions_day_id_idx` ON `slopeExecutions` (`day_id`);");
			db.execSQL("CREATE INDEX `days_date_idx` ON `days` (`date` ASC);");
			db.execSQL("CREATE INDEX `jobs_type_parameter_idx` ON `jobs` (`type`,`parameter`);");
			db.execSQL("CREATE INDEX `jobs_process_network_sign_idx` ON `jobs` (`process`,`network`,`sign`);");
			
			// Add new jobs
			DatabaseManager.queuePendingJob(JobType.EVALUATE_GENERIC_PATHS_ALTITUDE, 0);
			DatabaseManager.queuePendingJob(JobType.UPDATE_SKI_LIFTS_WITH_RESORTS, 0);
			DatabaseManager.queuePendingJob(JobType.CHECK_DAYS_AGAINST_SLOPE_EXECUTION_DATE, 0);
		}
		
		// Downgrade to version 3 or lower
		if (newVersion <= 3 && oldVersion >= 4) {
			
			// Removes every index that onCreate makes; IF EXISTS tolerates any that are already
			// gone.
			db.execSQL("DROP INDEX IF EXISTS `jobs_process_network_sign_idx`;");
			db.execSQL("DROP INDEX IF EXISTS `jobs_type_parameter_idx`;");
			db.execSQL("DROP INDEX IF EXISTS `days_date_idx`;");
			db.execSQL("DROP INDEX IF EXISTS `slopeExecutions_day_id_idx`;");
			db.execSQL("DROP INDEX IF EXISTS `skiLifts_resort_id_idx`;");
			
			// The version 4 columns stay in their tables but are emptied; only the resorts table
			// is dropped outright.
			nullColumn(db, "skiLifts", "resort_id");
			nullColumn(db, "days", "resort_id");
			nullColumn(db, "skiLifts", "minAltitude");
			nullColumn(db, "skiLifts", "maxAltitude");
			nullColumn(db, "slopeExecutions", "minAltitude");
			nullColumn(db, "slopeExecutions", "maxAltitude");
			nullColumn(db, "jobs", "time");
			nullColumn(db, "jobs", "process");
			nullColumn(db, "jobs", "network");
			nullColumn(db, "jobs", "sign");
			nullColumn(db, "jobs", "status");
			
			db.execSQL("DROP TABLE IF EXISTS resorts");
		}
		
		// Downgrade to version 2 or lower
		if (newVersion <= 2 && oldVersion >= 3) {
			
			// day_id stays in slopeExecutions but is emptied before days and jobs are dropped.
			nullColumn(db, "slopeExecutions", "day_id");
			
			db.execSQL("DROP TABLE IF EXISTS jobs");
			db.execSQL("DROP TABLE IF EXISTS days");
			
			// Undoes the version 3 shift from the lowest value up, so a row at 3 goes to 2 in one
			// step: the 1 to 0 and 2 to 1 steps run before 3 to 2 can create a new 2.
			updateSportType(db, 1, 0);
			updateSportType(db, 2, 1);
			updateSportType(db, 3, 2);
		}
	}
	
	/**
	 * Returns copy() instead of calling super.clone, so the result is a fresh helper on the same
	 * database file.
	 */
	@Override
	public Object clone() {
		
		return copy();
	}
}
