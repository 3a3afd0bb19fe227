/*
 * Stores and reads days, slope executions, ski lifts, resorts and background jobs in a SQLite
 * database, through two singletons: a local one and a global one whose flag picks a separate file
 * and is stamped on every region, lift and path it loads or saves. Reads go through cursors that
 * fill model objects. Days and resorts also pass through in-memory maps that are filled lazily by
 * retrieveDays and retrieveResorts and kept in step by the save and delete methods. Jobs are saved
 * by appendJob, which merges duplicates and wakes the runner, or are queued statically until
 * startJobsRunner flushes them. The maintenance methods rebuild derived values, report any
 * exception and return a success flag.
 */
package com.telbetor.skitrace.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.os.Environment;
import android.os.Handler;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Counters;
import com.telbetor.skitrace.Edition;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.path.BoundingBox;
import com.telbetor.skitrace.path.Day;
import com.telbetor.skitrace.path.GenericPath;
import com.telbetor.skitrace.path.Job;
import com.telbetor.skitrace.path.JobMode;
import com.telbetor.skitrace.path.JobSign;
import com.telbetor.skitrace.path.JobStatus;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.NetworkMode;
import com.telbetor.skitrace.path.RangeDouble;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.path.TrackPoint;
import com.telbetor.skitrace.service.LocalizationService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to the SkiTrace SQLite database.
 */
public class DatabaseManager {

    /** The local database instance. */
    private static DatabaseManager instance = null;
    
    /** The global database instance. */
    private static DatabaseManager globalInstance = null;

    /** The db. */
    private SQLiteDatabase db = null;

    /** The context. */
    private ContextWrapper context;

    /** Whether this manager works on the global database. */
    private boolean global;

    /** Jobs queued before the jobs runner is started. */
    private static LinkedList<Job> pendingJobs = new LinkedList<Job>();

    /** The jobs runner. */
    private JobRunner jobsRunner;

    /** The db helper. */
    private DatabaseHelper dbHelper;

    /**
     * Instantiates a new database manager.
     */
    private DatabaseManager(ContextWrapper context, boolean global) {
        // Steps run in a fixed order: settings, file name and helper first, then any restore, and
        // only then the open database.
        Logger.log("inizializeDbHelper BEGIN");
        // Init sql database helper and open writable db
        Edition edition = AppUtils.getEdition(null);
        // stats is a static field, so every construction, local or global, replaces it, and
        // getStats returns the settings of the manager built last.
        stats = new UserSettings(context);
        this.global = global;
        // The two file names keep local and global data in separate databases, so no table is
        // shared between the two singletons.
        String databaseName = global ? "Global-SkiTrace.db" : "SkiTrace.db";
        dbHelper = new DatabaseHelper(context, databaseName);

        // Restore the free app database into the Pro app
        try {
            // Only the Pro edition copies the Free edition's database. A failure is reported and
            // construction goes on with whatever database the helper then opens.
            if (edition == Edition.PRO)
                restoreDatabase(context, AppUtils.getPackageName(Edition.FREE));
        }
        catch (Exception e) {
            // Errors here are reported, never rethrown, so a failed copy cannot stop the manager
            // from being built.
            AppUtils.reportError(e);
        }
        // The database is opened only after the restore attempt. restoreDatabase copies only when
        // its target file is absent, and opening a writable database through the helper can create
        // that file first.
        db = dbHelper.getWritableDatabase();
        this.context = context;

        // Backup all app databases and restore the dev backup
        if (!global && edition == Edition.DEV)
        {
            try {
                // Only the local manager of the dev edition does this. Each edition's database is
                // copied to a backup folder named by AppUtils.getCurrentDate(), and then a fixed
                // backup file is copied in, but only when the dev database file is missing.
                for (Edition ed : AppUtils.editions)
                    backupDatabase(context, AppUtils.getPackageName(ed));
                restoreDevBackup(context, AppUtils.getPackageName(edition),
                        "Backup/2014-12-14/com.telbetor.skitrace.dev.sqlite");
            } catch (Exception e) {
                // A failure in any backup or in the restore ends this block; it is reported, and
                // the manager is still returned to the caller.
                AppUtils.reportError(e);
            }
        }
    }

    /**
     * Gets the single local instance of DatabaseManager.
     */
    public static synchronized DatabaseManager getInstance(
            ContextWrapper context) {
        // The class lock stops two threads from building two local managers. Only the first
        // caller's context is used; contexts passed later are ignored.
        if (instance == null)
            instance = new DatabaseManager(context, false);
        return instance;
    }

    /**
     * Gets the global instance.
     */
    public static synchronized DatabaseManager getGlobalInstance(
            ContextWrapper context) {
        // This works like getInstance but for the global database file. The global manager has its
        // own resort caches but shares the static day caches and pending-job list with the local
        // one.
        if (globalInstance == null)
            globalInstance = new DatabaseManager(context, true);
        return globalInstance;
    }

    /**
     * Copies the database of the given package to the external backup folder.
     */
    private void backupDatabase(Context context, String packagename)
            throws IOException {
        // The target is external storage plus a fixed folder, then Backup/, a date folder and
        // <package>.sqlite. An existing backup file or a missing source file skips the copy, so
        // each date folder holds at most one copy per package.
        File dbFile = dbHelper.getDatabaseFile(context, packagename);
        File backupFile = new File(Environment.getExternalStorageDirectory()
                + "/external_sd/SkiTraceDev", "Backup/" + AppUtils.getCurrentDate()
                + "/" + packagename + ".sqlite");
        if (!backupFile.exists() && dbFile.exists()) {
            File folder = backupFile.getParentFile();
            if (!folder.exists()) {
                // The date folder is created only when its grandparent, the fixed base folder on
                // external storage, already exists. Without that base folder the backup is skipped
                // without any error.
                if (folder.getParentFile().getParentFile().exists())
                    folder.mkdirs();
                else
                    return;
                // mkdirs reports failure by returning false rather than by throwing, so existence
                // is checked again before copying.
                if (!folder.exists())
                    return;
            }
            AppUtils.copyFile(dbFile, backupFile);
            Logger.log("Backup of app " + packagename + " data stored in "
                    + backupFile.getPath());
        }
    }

    /**
     * Returns the cached resort with the same label, caching the given one if none.
     */
    public Region cacheResort(Region resort) {
        // resortsByName is built on first use from every stored resort and is keyed by display
        // label. The first region seen with a label wins, and later regions with the same label
        // get that cached instance back. A region added here is neither saved nor put into
        // resortsById.
        if (resortsByName == null)
        // Lazy initialization
            resortsByName = retrieveResorts();
        String name = resort.getDisplayLabel();
        if (resortsByName.containsKey(name))
            resort = resortsByName.get(name);
        else
            resortsByName.put(name, resort);
        return resort;
    }

    /**
     * Clear all data.
     */
    public void clearAllData() {
        // Rows are deleted table by table without a transaction, and the in-memory caches (days by
        // id and date, resorts by id and label) are not touched here.
        db.execSQL("DELETE FROM slopeExecutions");
        db.execSQL("DELETE FROM skiLifts");
        db.execSQL("DELETE FROM days");
        db.execSQL("DELETE FROM jobs");
        db.execSQL("DELETE FROM resorts");
    }

    /**
     * Clear resort cache.
     */
    public synchronized void clearResortCache() {
        // Only resortsById is dropped; resortsByName stays. The next getResort or getResortsById
        // reloads the id map from the database.
        resortsById = null;
    }

    /**
     * Counts the lifts of a resort.
     */
    public synchronized int countLifts(Region resort) {
        // A null resort maps to id 0. That matches the resort_id that savePath writes for a lift
        // with no resort, so this counts unassigned lifts.
        long id = (resort != null) ? resort.getId() : 0L;
        Cursor c = db.query("skiLifts",
                SkiLiftsColumns.resortProjection, "resort_id = ?",
                new String[] { String.valueOf(id) }, null, null, "");
        // The count is the cursor's row count, so only the small resort projection is fetched, not
        // the path blobs.
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Delete day.
     */
    public synchronized void deleteDay(Day day) {
        // Id 0 marks a day that was never saved, so it has no row and no cache entries to drop.
        if (day.getId() != 0) {
            db.delete("days", "_id= ?",
                    new String[] { String.valueOf(day.getId()) });
            // The caches let go of it too, so the date asked again gets a new day and row.
            daysById.remove(day.getId());
            // daysByName is null until getDayByName or a direct retrieveDays caller has loaded it,
            // while daysById is always created, so only the date map needs the check.
            if (daysByName != null)
                daysByName.remove(day.getDate());
        }
    }

    /**
     * Delete job.
     */
    public synchronized void deleteJob(Job job) {
        // A job with local id 0 has never been inserted, so nothing is deleted.
        if (job.getLocalId() != 0)
            db.delete("jobs", "_id= ?",
                    new String[] { String.valueOf(job.getLocalId()) });
    }

    /**
     * Delete path.
     */
    public synchronized void deletePath(GenericPath path) {
        // tableName routes SkiLift to skiLifts and any other path type to slopeExecutions; an
        // unsaved path (id 0) is skipped.
        if (path.getId() != 0) {
            db.delete(tableName(path), "_id= ?",
                    new String[] { String.valueOf(path.getId()) });
        }
    }

    /**
     * Formats a time as yyyy-MM-dd.
     */
    public static String formatDate(long time, TimeZone timeZone) {
        // A new formatter is built on each call, so no formatter state is shared between threads.
        // Locale.US keeps the digits ASCII, and the yyyy-MM-dd form makes these strings sort in
        // calendar order as map keys.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US);
        // A null time zone leaves the JVM default zone. The same instant can give different dates
        // in different zones, for example just after midnight UTC in a zone behind UTC.
        if (timeZone != null)
            formatter.setTimeZone(timeZone);
        return formatter.format(time);
    }

    /**
     * Copies the database of the given package into this app if it has none.
     */
    private void restoreDatabase(Context context, String packagename)
            throws IOException {
        // The source is the given package's database file and the target is whatever the helper
        // returns for a null package name. The copy happens only when the target is missing and
        // the source exists, so it never overwrites data.
        File dbFileSource = dbHelper.getDatabaseFile(context, packagename);
        File dbFileTarget = dbHelper.getDatabaseFile(context, null);
        if (!dbFileTarget.exists() && dbFileSource.exists()) {
            // On a first install the databases folder may not exist yet, and the copy needs it.
            if (!dbFileTarget.getParentFile().exists())
                dbFileTarget.getParentFile().mkdirs();
            AppUtils.copyFile(dbFileSource, dbFileTarget);
        }
    }

    /**
     * Restores a backup from the external dev folder if the database is missing.
     */
    private void restoreDevBackup(Context context, String packagename,
            String filename) throws IOException {
        // The target is the database file of the given package and the source is a file under the
        // fixed external dev folder. As with restoreDatabase, an existing target is never
        // overwritten.
        File dbFileTarget = dbHelper.getDatabaseFile(context, packagename);
        File dbFileSource = new File(Environment
                .getExternalStorageDirectory() + "/external_sd/SkiTraceDev",
                filename);
        if (!dbFileTarget.exists() && dbFileSource.exists()) {
            if (!dbFileTarget.getParentFile().exists())
                dbFileTarget.getParentFile().mkdirs();
            AppUtils.copyFile(dbFileSource, dbFileTarget);
            Logger.log("Restore of app " + packagename
                    + " with data stored in " + dbFileSource.getPath());
        }
    }

    /**
     * Table name of a path.
     */
    private static String tableName(GenericPath path) {
        // Everything that is not a SkiLift, slope executions included, maps to slopeExecutions;
        // loadPath repeats the same choice inline.
        return (path instanceof SkiLift) ? "skiLifts"
                : "slopeExecutions";
    }

    /**
     * Today as a date string.
     */
    private String todayString() {
        // Uses the device's default zone, so today follows the local calendar. getDayByName(null)
        // and refreshDayIfStale both depend on this string matching the stored day dates.
        return formatDate(new Date().getTime(), Calendar.getInstance()
                .getTimeZone());
    }

    /**
     * Sums the counters of the matching ski lifts.
     */
    public synchronized Counters sumSkiLifts(String query, String params[])
            throws IOException, JSONException {
        // query and params go straight into the selection; an empty query with null params selects
        // every lift. Names and stats are read but no path blobs. Each lift with a resort id goes
        // through getResort, which can load the whole resort cache on first use.
        Counters counters = new Counters();
        Cursor c = db.query("skiLifts", SkiLiftsColumns.columns,
                query, params, null, null, "");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            SkiLift path = new SkiLift(global);
            // Each row is read into a fresh SkiLift, and its counters are added into the running
            // total.
            readSkiLift(c, true, true, false, path);
            counters.add(path.getCounters());
            c.moveToNext();
        }
        c.close();
        return counters;
    }

    /**
     * Rebuilds a day from its slope executions, deleting it if it has none.
     */
    private synchronized void recalculateDay(Day day) {
        // Rebuilds the day's counters from its executions as they are now in the database, so
        // moves done by checkDaysAgainstSlopeExecutionDate are reflected.
        Logger.log("recalculateDay BEGIN");
        try {
            // Executions are read without path blobs. A day with id 0 would select executions
            // whose day_id is null instead, because retrieveExecutionsOfDay treats an unsaved day
            // like no day.
            TreeMap<Long, SlopeExecution> executions = retrieveExecutionsOfDay(
                    day, false);
            // The day is cleared and then refilled from every execution that still points to it.
            // With none left, the row and its cache entries are deleted.
            day.reset();
            boolean execsDone = false;
            for (SlopeExecution exec : executions.values()) {
                day.addExecution(exec);
                execsDone = true;
            }
            if (execsDone)
                saveDay(day);
            else
                deleteDay(day);
        } catch (Exception e) {
            // An exception after reset leaves the in-memory day partly rebuilt and not saved; it
            // is only reported, and the database row keeps its old values.
            AppUtils.reportError(e);
        }
        Logger.log("recalculateDay END");
    }

    /**
     * Query jobs.
     */
    public synchronized LinkedList<Job> queryJobs(String clause, String[] args) {
        // clause and args go into the selection unchanged. Each row is rebuilt from its type code
        // and parameter, then gets its row id, time and the mode, network, sign and status codes.
        // The process column holds the mode, and saveJob writes these same columns as ordinals.
        Logger.log("retrieveJobs BEGIN");
        Cursor c = db.query("jobs", JobsColumns.columns, clause,
                args, null, null, "");
        c.moveToFirst();
        LinkedList<Job> jobs = new LinkedList<Job>();
        while (!c.isAfterLast()) {
            Job job = new Job(
                    JobType.fromCode(c.getInt(c
                            .getColumnIndexOrThrow("type"))),
                    c.getInt(c.getColumnIndexOrThrow("parameter")));
            job.setLocalId(c.getLong(c.getColumnIndexOrThrow("_id")));
            job.setTime(c.getLong(c.getColumnIndexOrThrow("time")));
            job.setModeCode(c.getInt(c
                    .getColumnIndexOrThrow("process")));
            job.setNetworkCode(c.getInt(c
                    .getColumnIndexOrThrow("network")));
            job.setSignCode(c.getInt(c
                    .getColumnIndexOrThrow("sign")));
            job.setStatusCode(c.getInt(c.getColumnIndexOrThrow("status")));
            jobs.add(job);
            c.moveToNext();
        }
        c.close();
        Logger.log("retrieveJobs END");
        return jobs;
    }

    /**
     * Query executions.
     */
    public synchronized LinkedList<SlopeExecution> queryExecutions(String clause,
            String[] args, String order, boolean loadPath) throws IOException,
            JSONException {
        // order is the ORDER BY text, and an empty string leaves the order to SQLite. Each row is
        // read with name and stats; the path blob is fetched by a second query only when loadPath
        // is set.
        Cursor c = db.query("slopeExecutions", SlopeExecutionsColumns.columns,
                clause, args, null, null, order);
        c.moveToFirst();
        LinkedList<SlopeExecution> executions = new LinkedList<SlopeExecution>();
        while (!c.isAfterLast()) {
            SlopeExecution path = new SlopeExecution();
            readSlopeExecution(c, true, true, loadPath, path);
            executions.add(path);
            c.moveToNext();
        }
        c.close();
        return executions;
    }

    /**
     * Query resorts.
     */
    public synchronized LinkedList<Region> queryResorts(String clause, String[] args,
            String order, boolean loadPath) {
        // Each row becomes a new Region and resortsById is not consulted, so the returned objects
        // are separate from the cached instances.
        Cursor c = db.query("resorts", ResortsColumns.columns,
                clause, args, null, null, order);
        c.moveToFirst();
        LinkedList<Region> resorts = new LinkedList<Region>();
        while (!c.isAfterLast()) {
            Region resort = new Region(global);
            readResort(c, resort);
            resorts.add(resort);
            c.moveToNext();
        }
        c.close();
        return resorts;
    }

    /**
     * Query ski lifts.
     */
    public synchronized LinkedList<SkiLift> queryLifts(String clause, String[] args,
            String order, boolean loadPath) throws IOException, JSONException {
        // This is the same row-to-object reading as queryExecutions, for ski lifts. Each lift's
        // resort is taken from the resort cache, so lifts of the same resort share one Region.
        Cursor c = db.query("skiLifts", SkiLiftsColumns.columns,
                clause, args, null, null, order);
        c.moveToFirst();
        LinkedList<SkiLift> lifts = new LinkedList<SkiLift>();
        while (!c.isAfterLast()) {
            SkiLift path = new SkiLift(global);
            readSkiLift(c, true, true, loadPath, path);
            lifts.add(path);
            c.moveToNext();
        }
        c.close();
        return lifts;
    }

    /**
     * Ski lifts whose bounds intersect the given bounds.
     */
    public synchronized LinkedList<SkiLift> retrieveLiftsInBounds(BoundingBox bounds,
            boolean loadPath) throws IOException, JSONException {
        // Every lift row is read and the overlap test runs in Java. Two ranges overlap when the
        // larger minimum is at most the smaller maximum. For example, a lift at latitude 45.0 to
        // 45.2 and bounds 45.1 to 45.5 give max 45.1 and min 45.2, so the lift overlaps.
        String[] args = new String[0];
        Cursor c = db.query("skiLifts", SkiLiftsColumns.columns, "", args,
                null, null, "");
        c.moveToFirst();
        LinkedList<SkiLift> lifts = new LinkedList<SkiLift>();
        while (!c.isAfterLast()) {
            // The bounds go through floatValue, so they are compared at float precision. With <=,
            // ranges that only touch at an edge still count as overlapping.
            if (Math.max(c.getDouble(c.getColumnIndexOrThrow("minLatitude")),
                    bounds.getLatitudeRange().getMin().floatValue())
                    <= Math.min(c.getDouble(c.getColumnIndexOrThrow("maxLatitude")),
                            bounds.getLatitudeRange().getMax().floatValue())
                    && Math.max(c.getDouble(c.getColumnIndexOrThrow("minLongitude")),
                            bounds.getLongitudeRange().getMin().floatValue())
                    <= Math.min(c.getDouble(c.getColumnIndexOrThrow("maxLongitude")),
                            bounds.getLongitudeRange().getMax().floatValue())) {
                SkiLift path = new SkiLift(global);
                readSkiLift(c, true, true, loadPath, path);
                lifts.add(path);
            }
            c.moveToNext();
        }
        c.close();
        return lifts;
    }

    /**
     * Ski lifts of a resort (of no resort when null).
     */
    public synchronized LinkedList<SkiLift> retrieveLiftsOfResort(Region resort,
            boolean loadPath) throws IOException, JSONException {
        // A null resort selects resort_id 0, that is the lifts savePath stored without a resort;
        // updateSkiLiftsWithResorts relies on this.
        long id = (resort != null) ? resort.getId() : 0L;
        Cursor c = db.query("skiLifts", SkiLiftsColumns.columns,
                "resort_id = ?", new String[] { String.valueOf(id) },
                null, null, "");
        c.moveToFirst();
        LinkedList<SkiLift> lifts = new LinkedList<SkiLift>();
        while (!c.isAfterLast()) {
            SkiLift path = new SkiLift(global);
            readSkiLift(c, true, true, loadPath, path);
            lifts.add(path);
            c.moveToNext();
        }
        c.close();
        return lifts;
    }

    /**
     * Computes the altitude range of a path that has none and saves it.
     */
    private synchronized void fixAltitudeRange(GenericPath path)
            throws IOException, JSONException {
        // A maximum altitude of 0 is taken to mean the range was never computed. The range is
        // extended over every track point's altitude and the path is saved with stats only, which
        // writes minAltitude and maxAltitude. A path really at altitude 0 is scanned again on each
        // run.
        RangeDouble ar = path.getAltitude();
        if (ar.getMax() == 0) {
            for (TrackPoint pt : path.getSegments())
                ar.extend(pt.getAltitude());
            savePath(path, false, true, false, false);
        }
    }

    /**
     * Reads a day from the cursor and returns its date.
     */
    private static String readDay(Cursor c, Day day) {
        // The date is returned as well as set, so retrieveDays can use it as the map key.
        day.setSportCode(c.getInt(c.getColumnIndexOrThrow("sport")));
        day.setName(c.getString(c.getColumnIndexOrThrow("name")));
        String date = c.getString(c.getColumnIndexOrThrow("date"));
        day.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
        day.setDate(date);

        Counters counters = day.getCounters();
        counters.setDuration(c.getInt(c
                .getColumnIndexOrThrow("duration")));
        counters.setLength(c.getDouble(c
                .getColumnIndexOrThrow("length")));
        counters.setCalories(c.getDouble(c
                .getColumnIndexOrThrow("calories")));

        // Only the maximum speed is stored for a day, so the speed range is restored with minimum
        // 0.
        counters.setSpeed(new RangeDouble(0.0, c.getDouble(c
                .getColumnIndexOrThrow("maxSpeed"))));
        return date;
    }

    /**
     * Reads the fields common to all paths.
     */
    private void readPath(Cursor c, boolean loadName, boolean loadStats,
            boolean loadPath, GenericPath path) throws IOException,
            JSONException {
        // The id is read only with loadStats. A reload with loadStats false therefore relies on
        // the target already holding its id, and so does the later loadPath call, which looks the
        // blob up by id.
        if (loadStats) {
            path.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
            path.setStartTime(c.getLong(c.getColumnIndexOrThrow("time")));
            path.getCounters().setDuration(
                    c.getInt(c.getColumnIndexOrThrow("duration")));
            path.getCounters().setLength(
                    c.getDouble(c.getColumnIndexOrThrow("length")));

            RangeDouble longitudeRange = new RangeDouble(c.getDouble(c
                    .getColumnIndexOrThrow("minLongitude")), c
                    .getDouble(c
                            .getColumnIndexOrThrow("maxLongitude")));
            RangeDouble latitudeRange = new RangeDouble(c.getDouble(c
                    .getColumnIndexOrThrow("minLatitude")), c.getDouble(c
                    .getColumnIndexOrThrow("maxLatitude")));
            path.setBounds(new BoundingBox(longitudeRange, latitudeRange));

            // The altitude range is set only when the stored maximum is nonzero. Otherwise the
            // path keeps its own range, which fixAltitudeRange later treats as not computed.
            if (c.getDouble(c.getColumnIndexOrThrow("maxAltitude")) != 0)
                path.setAltitude(new RangeDouble(c.getDouble(c
                        .getColumnIndexOrThrow("minAltitude")), c
                        .getDouble(c
                                .getColumnIndexOrThrow("maxAltitude"))));
        }

        if (loadName)
            path.setName(c.getString(c.getColumnIndexOrThrow("name")));

        // The blob comes from a second query on the same row id, so it costs one more query per
        // path.
        if (loadPath)
            loadPath(path);
    }

    /**
     * Read resort.
     */
    private void readResort(Cursor c, Region resort) {
        // A resort is always read whole; there are no partial-load flags as for paths.
        resort.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
        resort.setName(c.getString(c.getColumnIndexOrThrow("name")));
        resort.setLocality(c.getString(c.getColumnIndexOrThrow("locality")));
        resort.setSubAdminArea(c.getString(c.getColumnIndexOrThrow("subAdminArea")));
        resort.setAdminArea(c.getString(c.getColumnIndexOrThrow("adminArea")));
        resort.setCountryCode(c.getString(c.getColumnIndexOrThrow("countryCode")));

        RangeDouble longitudeRange = new RangeDouble(c.getDouble(c
                .getColumnIndexOrThrow("minLongitude")), c
                .getDouble(c
                        .getColumnIndexOrThrow("maxLongitude")));
        RangeDouble latitudeRange = new RangeDouble(c.getDouble(c
                .getColumnIndexOrThrow("minLatitude")), c.getDouble(c
                .getColumnIndexOrThrow("maxLatitude")));
        resort.setBoundingBox(new BoundingBox(longitudeRange, latitudeRange));

        if (c.getDouble(c.getColumnIndexOrThrow("maxAltitude")) != 0)
            resort.setAltitudeRange(new RangeDouble(c.getDouble(c
                    .getColumnIndexOrThrow("minAltitude")), c
                    .getDouble(c
                            .getColumnIndexOrThrow("maxAltitude"))));
        // Marks which database the region came from, so later saves and merges can tell a local
        // resort from a global one.
        resort.setGlobal(global);
    }

    /**
     * Read ski lift.
     */
    private void readSkiLift(Cursor c, boolean loadName, boolean loadStats,
            boolean loadPath, SkiLift path) throws IOException, JSONException {
        // loadName also governs the lift type and number of places, and loadStats governs the
        // repetitions and the resort link.
        readPath(c, loadName, loadStats, loadPath, path);
        if (loadName) {
            path.setType(c.getInt(c.getColumnIndexOrThrow("type")));
            path.setPlacesNumber(c.getInt(c
                    .getColumnIndexOrThrow("placesNb")));
        }
        if (loadStats) {
            path.setRepetitions(c.getInt(c
                    .getColumnIndexOrThrow("repetitions")));
            long resortId = c.getLong(c
                    .getColumnIndexOrThrow("resort_id"));
            // Resort id 0 means no resort. Any other id goes through getResort, which loads all
            // resorts on first use and gives null for an id with no row.
            Region resort = (resortId != 0) ? getResort(resortId) : null;
            path.setResort(resort);
        }
    }

    /**
     * Read slope execution.
     */
    public synchronized void readSlopeExecution(Cursor c, boolean loadName,
            boolean loadStats, boolean loadPath, SlopeExecution path)
            throws IOException, JSONException {
        // The common path fields come first, then the execution-only columns under the same
        // loadName and loadStats flags.
        readPath(c, loadName, loadStats, loadPath, path);
        if (loadStats) {
            path.getCounters().setCalories(
                    c.getDouble(c.getColumnIndexOrThrow("calories")));
            path.getCounters().setSpeed(
                    new RangeDouble(0.0, c.getDouble(c
                            .getColumnIndexOrThrow("maxSpeed"))));
            // Days come from the static daysById cache, so executions of the same day share one
            // Day object. A day_id of 0 leaves the execution's day unset.
            long dayId = c.getLong(c.getColumnIndexOrThrow("day_id"));
            if (dayId != 0)
                path.setDay(getDayById(dayId));
        }
        if (loadName) {
            path.setDifficulty(c.getInt(c
                    .getColumnIndexOrThrow("difficulty")));
            path.setSport(c.getInt(c.getColumnIndexOrThrow("sport")));
        }
    }

    /**
     * Save day.
     */
    public synchronized void saveDay(Day day) {
        // Every column is written on each save; only the insert-or-update choice depends on the
        // id.
        ContentValues values = new ContentValues();
        long id;
        values.put("sport", day.getSportCode());
        values.put("name", day.getName());
        values.put("date", day.getDate());
        values.put("duration", day.getCounters().getDuration());
        values.put("length", day.getCounters().getLength());
        values.put("calories", day.getCounters().getCalories());
        values.put("maxSpeed", day.getCounters().getSpeed().getMax());

        // A new day is inserted and cached by its new id. getDayByName has already put it in the
        // date map when it created it. db.insert returns -1 on failure, and that value would
        // become both the id and the cache key.
        if (day.getId() == 0) {
            id = db.insert("days", null, values);
            day.setId(id);
            daysById.put(id, day);
            Logger.log("SQLite table days updated, row with ID " + id + " created");
        } else {
            id = day.getId();
            String[] whereArgs = { String.valueOf(id) };
            db.update("days", values, "_id = ?",
                    whereArgs);
            Logger.log("SQLite table days updated, row with ID " + id + " updated");
        }
    }

    /**
     * Save job.
     */
    public synchronized void saveJob(Job job) throws IOException {
        // Type, mode, network, sign and status are stored as ordinals; queryJobs reads them back
        // through the matching code setters.
        ContentValues values = new ContentValues();
        long id;
        values.put("type", job.getTypeOrdinal());
        values.put("parameter", job.getParameter());
        values.put("time", job.getTime());
        values.put("process", job.getModeOrdinal());
        values.put("network", job.getNetworkOrdinal());
        values.put("sign", job.getSignOrdinal());
        values.put("status", job.getStatusOrdinal());

        if (job.getLocalId() == 0) {
            id = db.insert("jobs", null, values);
            job.setLocalId(id);
            Logger.log("SQLite table jobs updated, row with ID " + id + " created");
        } else {
            id = job.getLocalId();
            String[] whereArgs = { String.valueOf(id) };
            db.update("jobs", values, "_id = ?",
                    whereArgs);
            Logger.log("SQLite table jobs updated, row with ID " + id + " updated");
        }
    }

    /**
     * Saves a path; a new path is always saved whole.
     */
    public synchronized void savePath(GenericPath path, boolean savefields,
            boolean savestats, boolean savePathSegments,
            boolean forceCreationOfGenericPath) throws IOException,
            JSONException {
        // Only the column groups chosen by the flags go into values, so an update leaves the other
        // columns as they were. The usual call savePath(path, false, true, false, false) rewrites
        // stats only.
        String tablename = null;
        ContentValues values = new ContentValues();
        // A path with no row yet gets every column, whatever flags the caller passed.
        if (path.getId() == 0) {
            savefields = true;
            savePathSegments = true;
            savestats = true;
        }
        if (savefields)
            values.put("name", path.getName());
        Counters counters = path.getCounters();
        if (savestats) {
            values.put("time", path.getStartTime());
            values.put("duration", counters.getDuration());
            values.put("length", counters.getLength());
        }

        if (path instanceof SkiLift) {
            SkiLift lift = (SkiLift) path;
            tablename = "skiLifts";
            if (savestats)
                values.put("repetitions", lift.getRepetitions());
            if (savefields) {
                values.put("type", lift.getTypeOrdinal());
                values.put("placesNb", lift.getPlacesNumber());
            }
            // resort_id is written with either fields or stats. A lift without a resort gets 0,
            // which is what retrieveLiftsOfResort(null) and countLifts(null) select.
            if (savestats || savefields)
                values.put("resort_id", (lift.getResort() != null) ? lift
                        .getResort().getId() : 0L);
        }

        else if (path instanceof SlopeExecution) {
            SlopeExecution execution = (SlopeExecution) path;
            tablename = "slopeExecutions";
            if (savefields) {
                values.put("difficulty",
                        execution.getDifficultyOrdinal());
                values.put("sport", execution.getSportOrdinal());
            }
            if (savestats) {
                values.put("calories", counters.getCalories());
                values.put("maxSpeed", counters.getSpeed().getMax());
                // The day is saved first so that a new day has its row id before day_id is
                // written. An execution with no day leaves day_id out of the values.
                Day day = execution.getDay();
                if (day != null) {
                    saveDay(day);
                    values.put("day_id", day.getId());
                }
            }
        }

        if (savestats) {
            BoundingBox b = path.getBounds();
            values.put("minLongitude", b.getLongitudeRange()
                    .getMin());
            values.put("maxLongitude", b.getLongitudeRange()
                    .getMax());
            values.put("minLatitude", b.getLatitudeRange().getMin());
            values.put("maxLatitude", b.getLatitudeRange().getMax());
            values.put("minAltitude", path.getAltitude().getMin());
            values.put("maxAltitude", path.getAltitude().getMax());
        }

        // The blob comes from toBytes, and loadPath turns it back into segments with
        // loadFromBytes.
        if (savePathSegments)
            values.put("path", path.toBytes());

        // On the global DB, make sure a row with this id exists before updating it
        if (path instanceof SkiLift && global && path.getId() != 0
                && loadSkiLift(path.getId(), false) == null)
            insertEmptyRow(tablename, "_id", path.getId());

        // A nonzero id sends such a lift to the update branch below, so without the empty row
        // inserted above, the update would match no row.
        long id;
        // An insert takes the row id SQLite assigns; an update targets the existing id and writes
        // only the chosen columns.
        if (path.getId() == 0) {
            id = db.insert(tablename, null, values);
            path.setId(id);
            Logger.log("SQLite table " + tablename
                    + " updated, row with ID " + id + " created (path len="
                    + path.getSegments().size() + ")");
        } else {
            id = path.getId();
            String[] whereArgs = { String.valueOf(id) };
            db.update(tablename, values, "_id = ?",
                    whereArgs);
            Logger.log("SQLite table " + tablename
                    + " updated, row with ID " + id + " updated (path len="
                    + path.getSegments().size() + ")");
        }
        // The path is marked with this manager's database whether it was inserted or updated.
        path.setGlobal(global);
        values.clear();
    }

    /**
     * Inserts a row holding only the given id, unless it already exists.
     */
    private void insertEmptyRow(String tablename, String colname, long id) {
        // With CONFLICT_IGNORE an existing row with that id is left as it is, so the call can be
        // made without checking first. The update that follows fills in the columns.
        ContentValues values = new ContentValues();
        values.put(colname, id);
        db.insertWithOnConflict(tablename, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        Logger.log("SQLite table " + tablename + " updated, empty row with ID "
                + id + " created");
    }

    /**
     * Save resort.
     */
    public synchronized void saveResort(Region resort) {

        // Save resorts to DB
        ContentValues values = new ContentValues();
        // Unlike savePath, every resort column is written on each save.
        values.put("name", resort.getName());
        values.put("locality", resort.getLocality());
        values.put("subAdminArea", resort.getSubAdminArea());
        values.put("adminArea", resort.getAdminArea());
        values.put("countryCode", resort.getCountryCode());

        // The bounding box and altitude range are stored flat as min and max columns, the layout
        // readResort expects.
        BoundingBox b = resort.getBoundingBox();
        values.put("minLongitude", b.getLongitudeRange().getMin());
        values.put("maxLongitude", b.getLongitudeRange().getMax());
        values.put("minLatitude", b.getLatitudeRange().getMin());
        values.put("maxLatitude", b.getLatitudeRange().getMax());
        values.put("minAltitude", resort.getAltitudeRange()
                .getMin());
        values.put("maxAltitude", resort.getAltitudeRange()
                .getMax());

        // On the global DB, make sure a row with this id exists before updating it
        if (global && resort.getId() != 0
                && getResort(resort.getId()) == null)
            insertEmptyRow("resorts", "_id",
                    resort.getId());

        long id;
        // A new resort enters resortsById only when that cache is loaded; otherwise the next
        // retrieveResorts picks it up. resortsByName is not changed here; cacheResort keeps it.
        if (resort.getId() == 0) {
            id = db.insert("resorts", null, values);
            resort.setId(id);
            if (resortsById != null)
                resortsById.put(id, resort);
            Logger.log("SQLite table resorts updated, row with ID " + id + " created");
        } else {
            id = resort.getId();
            String[] whereArgs = { String.valueOf(id) };
            db.update("resorts", values, "_id = ?", whereArgs);
            Logger.log("SQLite table resorts updated, row with ID " + id + " updated");
        }
        resort.setGlobal(global);
    }

    /**
     * Loads a slope execution by id.
     */
    public synchronized SlopeExecution loadSlopeExecution(long id, boolean loadPath)
            throws IOException, JSONException {
        // Loads name and stats into a new object and returns null when no row has this id.
        return getSlopeExecution(id, true, true, loadPath, null);
    }

    /**
     * Reads a slope execution by id into the given one, or a new one if null.
     */
    public synchronized SlopeExecution getSlopeExecution(long id, boolean loadName,
            boolean loadStats, boolean loadPath, SlopeExecution execution)
            throws IOException, JSONException {

        // With a target passed in, the object is filled in place. With null and no matching row,
        // null is returned; with a target and no row, the target comes back unchanged.
        String[] args = { String.valueOf(id) };
        Cursor c = db.query("slopeExecutions", SlopeExecutionsColumns.columns,
                "_id = ?", args, null, null, "");
        c.moveToFirst();
        if (!c.isAfterLast()) {
            if (execution == null)
                execution = new SlopeExecution();
            readSlopeExecution(c, loadName, loadStats, loadPath, execution);
        }
        c.close();
        return execution;
    }

    /**
     * Loads the stored path data of a path.
     */
    public synchronized void loadPath(GenericPath path) throws IOException, JSONException {

        // The table is chosen as in tableName. Only the blob column is fetched, and with no row,
        // for example id 0, the path is left as it was.
        String queryId = String.valueOf(path.getId());
        String tablename;
        if (path instanceof SkiLift)
            tablename = "skiLifts";
        else
            tablename = "slopeExecutions";

        String[] args = { queryId };
        Cursor c = db.query(tablename, PathColumns.columns,
                "_id = ?", args, null, null, "");
        c.moveToFirst();
        if (!c.isAfterLast()) {
            byte[] bytes = c.getBlob(c.getColumnIndexOrThrow("path"));
            path.loadFromBytes(bytes);
        }
        c.close();
    }

    /**
     * Reload slope execution.
     */
    public synchronized void reloadSlopeExecution(boolean loadName, boolean loadStats,
            boolean loadPath, SlopeExecution execution) throws IOException,
            JSONException {
        // Rereads the row into the same object. With loadStats false the id is not reread, which
        // is fine since it is the lookup key.
        getSlopeExecution(execution.getId(), loadName, loadStats, loadPath,
                execution);
    }

    /**
     * Loads a ski lift by id.
     */
    public synchronized SkiLift loadSkiLift(long id, boolean loadPath)
            throws IOException, JSONException {
        // Loads a complete ski lift with name and stats. Returns null when no row has this id.
        return getSkiLift(id, true, true, loadPath, null);
    }

    /**
     * Reads a ski lift by id into the given one, or a new one if null.
     */
    public synchronized SkiLift getSkiLift(long id, boolean loadName,
            boolean loadStats, boolean loadPath, SkiLift lift)
            throws IOException, JSONException {

        // With no target, a new lift is built only when a row exists, so null means no row. A
        // passed-in lift is filled in place.
        String[] args = { String.valueOf(id) };
        Cursor c = db.query("skiLifts", SkiLiftsColumns.columns,
                "_id = ?", args, null, null, "");
        c.moveToFirst();
        if (!c.isAfterLast()) {
            if (lift == null)
                lift = new SkiLift(global);
            readSkiLift(c, loadName, loadStats, loadPath, lift);
        }
        c.close();
        return lift;
    }

    /**
     * Reload ski lift.
     */
    public synchronized void reloadSkiLift(boolean loadName, boolean loadStats,
            boolean loadPath, SkiLift lift) throws IOException, JSONException {
        // Refills the given lift from its row, selecting the column groups by the flags. The
        // lift's current id is the key.
        getSkiLift(lift.getId(), loadName, loadStats, loadPath, lift);
    }

    /** The days by id. */
    private static TreeMap<Long, Day> daysById = new TreeMap<Long, Day>();
    
    /** The days by date. */
    private static TreeMap<String, Day> daysByName;

    /** The resorts by id. */
    private TreeMap<Long, Region> resortsById;
    
    /** The resorts by name. */
    private TreeMap<String, Region> resortsByName;

    /**
     * Day by id, cached.
     */
    public synchronized Day getDayById(long id) {
        // daysById is static, so the local and global managers share it, keyed by row id alone. A
        // miss is cached as null, so an id with no row is queried once and then keeps returning
        // null until saveDay or retrieveDays puts a day under it.
        if (!daysById.containsKey(id)) {
            String[] args = { String.valueOf(id) };
            Cursor c = db.query("days", DaysColumns.columns,
                    "_id = ?", args, null, null, "");
            c.moveToFirst();
            Day day = null;
            if (!c.isAfterLast()) {
                day = new Day();
                readDay(c, day);
            }
            c.close();
            daysById.put(id, day);
        }
        return daysById.get(id);
    }

    /**
     * Resort by id.
     */
    public synchronized Region getResort(long id) {
        // retrieveResorts fills resortsById as a side effect; its returned label map is ignored
        // here, so resortsByName stays as it was. An unknown id gives null and is not cached.
        if (resortsById == null)
            retrieveResorts();
        if (resortsById.containsKey(id))
            return resortsById.get(id);
        return null;
    }

    /**
     * Resorts by id.
     */
    public TreeMap<Long, Region> getResortsById() {
        // Returns the live cache map, not a copy, so callers see later changes to it. This method
        // is not synchronized.
        if (resortsById == null)
            retrieveResorts();
        return resortsById;
    }

    /**
     * Day by date (today when null), created if missing.
     */
    public synchronized Day getDayByName(String date) {
        // daysByName is static and loaded once from the database, with every day keyed by its
        // yyyy-MM-dd date.
        if (daysByName == null)
        // Lazy initialization
            daysByName = retrieveDays();
        // Null means today in the device's time zone, as produced by todayString.
        if (date == null)
            date = todayString();
        Day day;
        if (daysByName.containsKey(date))
            day = daysByName.get(date);
        else {
            // A missing date gets a new day with id 0, cached by date but not saved. Later calls
            // for the same date return this object, and it gets a row on its first saveDay, for
            // example through savePath of an execution.
            day = new Day();
            day.setDate(date);
            daysByName.put(date, day);
        }
        return day;
    }

    /**
     * Resorts close to a point, sorted by the distance to their center.
     */
    public synchronized Collection<Region> findResortsNear(TrackPoint point,
            double maxDistance, boolean includeContaining) {
        // Results are keyed by the distance from the resort's center, so they come back nearest
        // first. Two resorts at exactly the same distance share a key, and the later one replaces
        // the earlier.
        SortedMap<Double, Region> resorts = new TreeMap<Double, Region>();
        if (resortsByName == null)
            resortsByName = retrieveResorts();
        for (Region resort : resortsByName.values()) {
            // With includeContaining, a resort whose box contains the point within maxDistance is
            // kept whatever its center distance. For example, a large resort whose center is 3
            // away with maxDistance 2 is kept only this way.
            if (includeContaining
                    && resort.getBoundingBox().contains(point, maxDistance)) {
                resorts.put(resort.getBoundingBox().getCenter().distanceTo(point), resort);
                continue;
            }
            // Without containment, a resort is kept only when its center is within maxDistance.
            double distance = resort.getBoundingBox().getCenter().distanceTo(point);
            if (distance <= maxDistance)
                resorts.put(distance, resort);
        }
        return resorts.values();
    }

    /**
     * Start jobs runner.
     */
    public void startJobsRunner(ContextWrapper context,
            DatabaseManager dbManager) {
        // The cast is outside the try, so a context that is not a LocalizationService throws to
        // the caller. appendJob locks on jobsRunner to wake it, so UI-requested jobs need this
        // method to have run first; before that, queuePendingJob is the way to add jobs.
        jobsRunner = new JobRunner(new Handler(), this, dbManager,
                stats, (LocalizationService) context);
        try {
            // Pending jobs are saved before the runner starts, so its first query already finds
            // them.
            this.flushPendingJobs();
            jobsRunner.start();
        } catch (Exception e) {
            AppUtils.reportError(e);
        }
    }

    /** The stats. */
    private static UserSettings stats = null;

    /**
     * Gets the stats.
     */
    public static synchronized UserSettings getStats() {
        // Returns whichever settings object the most recent constructor stored, or null before any
        // manager exists.
        return stats;
    }

    /**
     * Assigns a resort to a lift from its first address.
     */
    public boolean geocodeLift(SkiLift lift) throws IOException, JSONException {
        // Only the first address in the list is used, and the method returns true once it is
        // handled, whether or not it gave a complete resort. A null or empty list returns false.
        List<Address> addresses = lift.getAddresses(3);
        if (addresses != null)
            for (Address address : addresses) {
                Region resort = resortFromAddress(address);
                if (resort != null) {
                    // The resort is grown by the lift and saved before the lift, so a new resort
                    // has its row id by the time savePath writes resort_id.
                    resort.updateFrom(lift);
                    lift.setResort(resort);
                    saveResort(resort);
                    savePath(lift, false, true, false, false);
                }
                return true;
            }
        return false;
    }

    /**
     * Resort from address, or null if the address is incomplete.
     */
    public synchronized Region resortFromAddress(Address address) {
        // An incomplete address gives null. Otherwise the region is merged by label through
        // cacheResort, so the result may be an existing resort or a new unsaved one with id 0.
        Region resort = new Region(address);
        if (!resort.isComplete())
            return null;
        return cacheResort(resort);
    }

    /**
     * Recalculates a day that is not today.
     */
    boolean refreshDayIfStale(long dayId) {
        // A missing day or today's day returns false without any work; true means recalculateDay
        // ran. The dates are compared as yyyy-MM-dd strings in the local zone.
        Day day = getDayById(dayId);
        if (day != null && !todayString().equals(day.getDate())) {
            recalculateDay(day);
            return true;
        }
        return false;
    }

    /**
     * Slope executions of a day (of no day when null), sorted by time.
     */
    public synchronized TreeMap<Long, SlopeExecution> retrieveExecutionsOfDay(
            Day day, boolean loadPath) throws IOException, JSONException {
        // The day id is written into the SQL as a number, and a null or unsaved day selects
        // executions with no day. Rows come ordered by time, but the result is keyed by id, so
        // iteration follows the id order.
        String sql = "day_id";
        if (day != null && day.getId() != 0)
            sql = sql + " = " + day.getId();
        else
            sql = sql + " is null";
        Cursor c = db.query("slopeExecutions", SlopeExecutionsColumns.columns,
                sql, null, null, null, "time");
        c.moveToFirst();
        TreeMap<Long, SlopeExecution> executions = new TreeMap<Long, SlopeExecution>();
        while (!c.isAfterLast()) {
            SlopeExecution execution = new SlopeExecution();
            // Each row is read with name and stats, and the path blob is added only when loadPath
            // is set.
            readSlopeExecution(c, true, true, loadPath, execution);
            executions.put(execution.getId(), execution);
            c.moveToNext();
        }
        c.close();
        return executions;
    }

    /**
     * Retrieves resorts by label, filling the id cache.
     */
    public synchronized TreeMap<String, Region> retrieveResorts() {
        // Existing resortsById entries are reused, so in-memory resort objects keep their identity
        // and state across reloads. When two rows share a display label, the later one wins in the
        // returned map, but both stay in resortsById.
        String query = "";
        Logger.log("retrieveResorts BEGIN");
        Cursor c = db.query("resorts", ResortsColumns.columns,
                query, null, null, null, "");
        c.moveToFirst();
        TreeMap<String, Region> resorts = new TreeMap<String, Region>();
        if (resortsById == null)
            resortsById = new TreeMap<Long, Region>();
        while (!c.isAfterLast()) {
            long id = c.getLong(c.getColumnIndexOrThrow("_id"));
            Region resort;
            // Only rows not yet cached are read into new regions; cached ones are taken as they
            // are, without rereading their columns.
            if (!resortsById.containsKey(id)) {
                resort = new Region(global);
                readResort(c, resort);
                resortsById.put(id, resort);
            } else
                resort = resortsById.get(id);
            resorts.put(resort.getDisplayLabel(), resort);
            c.moveToNext();
        }
        c.close();
        Logger.log("retrieveResorts END");
        return resorts;
    }

    /**
     * Retrieves days by date, filling the id cache.
     */
    public synchronized TreeMap<String, Day> retrieveDays() {
        // Works like retrieveResorts but for days. A day already in the static daysById cache is
        // reused, and its cached date becomes the key instead of the row's date column.
        Logger.log("retrieveDays BEGIN");
        Cursor c = db.query("days", DaysColumns.columns, "",
                null, null, null, "");
        c.moveToFirst();
        TreeMap<String, Day> days = new TreeMap<String, Day>();
        while (!c.isAfterLast()) {
            long id = c.getLong(c.getColumnIndexOrThrow("_id"));
            Day day;
            String date;
            if (!daysById.containsKey(id)) {
                day = new Day();
                date = readDay(c, day);
                daysById.put(id, day);
            } else {
                day = daysById.get(id);
                date = day.getDate();
            }
            // Two rows with the same date collapse to one entry, and the later row wins.
            days.put(date, day);
            c.moveToNext();
        }
        c.close();
        Logger.log("retrieveDays END");
        return days;
    }

    /**
     * Schedule job.
     */
    public void scheduleJob(JobType jobType, long jobParameter, boolean force) throws IOException {
        // Builds the job from its type and parameter and hands it to appendJob, where force
        // decides whether an existing duplicate may be moved earlier.
        Job job = new Job(jobType, jobParameter);
        appendJob(job, force);
    }

    /**
     * Saves a job unless a similar one is already scheduled; with force, a
     * similar job planned later is brought forward instead.
     */
    synchronized void appendJob(Job job, boolean force) throws IOException {
        // Candidates are stored jobs with the same type and parameter. With none, the loop does
        // nothing and the new job is saved as it is.
        LinkedList<Job> jobs = queryJobs("type = ? AND parameter = ?", new String[] {
                String.valueOf(job.getTypeOrdinal()),
                String.valueOf(job.getParameter()) });
        boolean keep = false;
        // keep decides whether running duplicates also block the new job: it is true for the two
        // update and refresh types, and for GEOSPOT_RETRIEVE only when the incoming job has no
        // local id.
        switch (job.getType()) {
        case GEOSPOT_RETRIEVE:
            keep = (job.getLocalId() == 0);
            break;
        case SOFTWARE_UPDATE_DISPLAY:
        case GATEWAY_INFO_REFRESH:
            keep = true;
            break;
        default:
            break;
        }
        Job jobToSave = job;
        for (Job dbJob : jobs) {
            // When keep is false a running job is skipped, as if it were not there; when keep is
            // true a running job falls through to the next check and always blocks.
            boolean notRunning = dbJob.getStatus() != JobStatus.RUNNING;
            if (!keep && !notRunning)
                continue;
            // A negative sleep time for the new job is clamped to 0 before the comparison.
            long seconds = Math.max(job.getSleepTime(), 0L);
            long dbJobSeconds = dbJob.getSleepTime();
            // The stored job stays unchanged and nothing is saved when force is off, when it is
            // already due no later than the new job, or when it is running. For example, a stored
            // job due in 600 s and a forced new job due in 0 s move on to rescheduling.
            if (!force || dbJobSeconds <= seconds || !notRunning) {
                Logger.log("appendJob " + job.toString() + " job  # "
                        + dbJob.getLocalId() + " execution kept in "
                        + dbJobSeconds + " secs");
                return;
            }
            // The stored job is brought forward to the new delay and saved in place of the new
            // job, so the table still holds one job for this type and parameter.
            dbJob.scheduleIn(seconds);
            Logger.log("appendJob " + job.toString() + " anticipated job  # "
                    + dbJob.getLocalId() + " execution that was planned in "
                    + dbJobSeconds + " secs");
            jobToSave = dbJob;
            break;
        }
        saveJob(jobToSave);
        Logger.log("appendJob " + jobToSave.toString());
        // Only UI-requested jobs wake the runner at once. notify needs the runner's monitor, hence
        // the synchronized block, and it throws if startJobsRunner has not set the runner.
        if (jobToSave.isUiRequested()) {
            synchronized (jobsRunner) {
                jobsRunner.notify();
            }
            Logger.log("Wake up jobs runner to run job " + jobToSave.toString());
        }
    }

    /**
     * Schedule job now.
     */
    public void scheduleJobNow(JobType jobType, long jobParameter) throws IOException {
        // Force is always on, so a duplicate planned later is brought forward instead of the job
        // being dropped.
        Job job = new Job(jobType, jobParameter);
        appendJob(job, true);
    }

    /**
     * Saves the pending jobs.
     */
    public synchronized void flushPendingJobs() throws IOException {
        // Guarded by the class lock that queuePendingJob holds, and emptied once saved.
        synchronized (DatabaseManager.class) {
            // Each pending job is saved directly with saveJob, so the duplicate merging of
            // appendJob does not apply. This method takes the instance lock and then the class
            // lock, while queuePendingJob holds only the class lock.
            for (Job job : pendingJobs)
                saveJob(job);
            pendingJobs.clear();
        }
    }

    /**
     * Retrieves the jobs due now that fit the current conditions.
     */
    synchronized public LinkedList<Job> retrieveJobsToBeRun(boolean offline,
            boolean noNetwork, boolean lowBandwidth, boolean userModeNoAction) {
        // The conditions are added with AND, and params stays in the same order as the ? marks in
        // query.
        Logger.log("retrieveJobsToBeRun(" + offline + "," + noNetwork + ","
                + lowBandwidth + "," + userModeNoAction + ")");
        // A job is due when its stored time is at or before AppUtils.getCurrentTimeSeconds().
        String query = "time <= ? ";
        ArrayList<String> params = new ArrayList<String>();
        params.add(String.valueOf(AppUtils.getCurrentTimeSeconds()));

        // When offline, jobs whose mode is INTENSIVE are excluded.
        if (offline) {
            query += " AND process != ?";
            params.add(String.valueOf(JobMode.INTENSIVE.ordinal()));
        }
        if (noNetwork || lowBandwidth) {
            // Network codes are compared by ordinal. With no network, only jobs below NORMAL pass;
            // on low bandwidth only, jobs below INTENSIVE also pass.
            query += " AND network < ?";
            NetworkMode maxNetworkMode = noNetwork ? NetworkMode.NORMAL
                    : NetworkMode.INTENSIVE;
            params.add(String.valueOf(maxNetworkMode.ordinal()));
        }
        // With userModeNoAction, only jobs whose sign is NO_SIGN remain.
        if (userModeNoAction) {
            query += " AND sign = ?";
            params.add(String.valueOf(JobSign.NO_SIGN.ordinal()));
        }
        return queryJobs(query, params.toArray(new String[params.size()]));
    }

    /**
     * Gets the total length of all paths, deleted ones included.
     */
    public double getTotalLength() throws IOException, JSONException {
        // The empty selection sums every lift and every slope execution. The settings value for
        // deleted paths is clamped at 0 and added, and stats must already be set by a constructor.
        Counters counters = sumSkiLifts("", null);
        counters.add(sumSlopeExecutions("", null));
        return counters.getLength()
                + Math.max(stats.getDeletedPathsLength(), 0L);
    }

    /**
     * Sums the counters of the matching slope executions.
     */
    public synchronized Counters sumSlopeExecutions(String query, String[] params)
            throws IOException, JSONException {
        // This is the same summing as sumSkiLifts but for slope executions. Each row with a day_id
        // also looks up its day through getDayById.
        Counters counters = new Counters();
        Cursor c = db.query("slopeExecutions", SlopeExecutionsColumns.columns,
                query, params, null, null, "");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            SlopeExecution path = new SlopeExecution();
            readSlopeExecution(c, true, true, false, path);
            counters.add(path.getCounters());
            c.moveToNext();
        }
        c.close();
        return counters;
    }

    /**
     * Queues a job to be saved when the jobs runner starts.
     */
    public static synchronized void queuePendingJob(JobType jobType,
            long jobParameter) {
        // Static so it can be called before any manager exists. The job is held only in memory
        // until flushPendingJobs saves it, so it is lost if the process ends first.
        Job job = new Job(jobType, jobParameter);
        pendingJobs.add(job);
        Logger.log("appendPendingJob " + job.toString());
    }

    /**
     * Computes the max speed of slope executions that have none.
     */
    synchronized boolean recalculateSlopesMaxSpeed() {
        // Every execution is loaded with its path blob, because the maximum speed is rebuilt from
        // the track points.
        boolean success = false;
        Logger.log("recalculateSlopesMaxSpeed BEGIN");
        try {
            LinkedList<SlopeExecution> executions = queryExecutions("", null, "", true);
            for (SlopeExecution execution : executions) {
                Counters counters = execution.getCounters();
                // A maximum that is not above 0 counts as missing; !(max > 0) also catches NaN.
                // The speeds of all points are fed into the counters, and stats only are saved.
                if (!(counters.getSpeed().getMax() > 0)) {
                    for (TrackPoint point : execution.getSegments())
                        counters.addSpeedReading(point.getSpeed());
                    savePath(execution, false, true, false, false);
                }
            }
            success = true;
        } catch (Exception e) {
            AppUtils.reportError(e);
        }
        Logger.log("recalculateSlopesMaxSpeed END");
        return success;
    }

    /**
     * Computes the altitude range of all paths that have none.
     */
    boolean evaluateGenericPathsAltitude() {
        // Slopes are handled before lifts. The first exception ends the run, leaves the rest
        // unprocessed and gives false.
        boolean success = false;
        Logger.log("evaluateGenericPathsAltitude BEGIN");
        try {
            // Slopes
            LinkedList<SlopeExecution> executions = queryExecutions("", null,
                    "", true);
            for (SlopeExecution execution : executions)
                fixAltitudeRange(execution);

            // Lifts
            LinkedList<SkiLift> lifts = queryLifts("", new String[] {}, "", true);
            for (SkiLift lift : lifts)
                fixAltitudeRange(lift);

            success = true;
        } catch (Exception e) {
            AppUtils.reportError(e);
        }
        Logger.log("evaluateGenericPathsAltitude END");
        return success;
    }

    /**
     * Geocodes a ski lift by id; a missing lift counts as done.
     */
    boolean geocodeSkiLiftById(long pathId) throws IOException, JSONException {

        // The network is checked before loading and again before geocoding. A lift with no row
        // counts as done and gives true, an IOException while geocoding is logged and gives false,
        // and a JSONException is passed to the caller.
        boolean success = false;
        if (AppUtils.isNetworkAvailable(false)) {
            SkiLift path = loadSkiLift(pathId, true);
            if (path == null)
                success = true;
            else if (path != null && AppUtils.isNetworkAvailable(false))
                try {
                    success = geocodeLift(path);
                } catch (IOException e) {
                    Logger.logException("Network error while reverse geodecoding (ignored)",
                            e);
                }
        }
        return success;
    }

    /**
     * Saves a day and assigns it to the slope executions in the id range.
     */
    private synchronized void assignDayToExecutions(Day day, long firstId, long lastId) {
        // The day is saved first so that a new day has its id. The update touches only executions
        // in the id range that still have no day, so any already assigned inside the range keep
        // theirs.
        saveDay(day);
        ContentValues values = new ContentValues();
        values.put("day_id", day.getId());
        String where = "_id >= ? AND _id <= ? AND day_id is null";
        String[] whereArgs = { String.valueOf(firstId),
                String.valueOf(lastId) };
        db.update("slopeExecutions", values, where, whereArgs);
    }

    /**
     * Assigns days to the slope executions that have none.
     */
    synchronized boolean updateSlopeExecutionsWithDays() {
        // Unassigned executions are walked in id order, and consecutive executions with the same
        // date form one id range, written with a single update. For ids 10 and 11 on date A, 12 on
        // B and 13 on A, the updates are [10,11] to A, [12,12] to B and [13,13] to A, and day A is
        // saved twice.
        boolean success = false;
        Logger.log("updateSlopeExecutionsWithDays BEGIN");
        try {
            TreeMap<String, Day> days = retrieveDays();
            TreeMap<Long, SlopeExecution> executions = retrieveExecutionsOfDay(
                    null, false);

            Day day = null;
            long firstId = 0, lastId = 0;
            for (SlopeExecution execution : executions.values()) {
                // The execution's time text is the day key, compared with the stored day dates
                // that retrieveDays uses as keys.
                String dayName = execution.getTimeText();

                Day nextDay;
                if (!days.containsKey(dayName)) {
                    nextDay = new Day();
                    nextDay.setDate(dayName);
                    days.put(dayName, nextDay);
                } else
                    nextDay = days.get(dayName);

                // The day's counters grow in memory here and reach the database when
                // assignDayToExecutions saves the day.
                nextDay.addExecution(execution);

                if (nextDay != day) {
                    if (day != null) {
                        // The range update leaves alone executions in [firstId,lastId] that
                        // already have a day, as only executions with day_id null were retrieved.
                        assignDayToExecutions(day, firstId, lastId);
                    }
                    // A new run starts at this execution's id, and the previous run has just been
                    // written above.
                    firstId = lastId = execution.getId();
                    day = nextDay;
                } else
                    lastId = execution.getId();
            }
            // The last run is still open when the loop ends, so it is written here.
            if (day != null)
                assignDayToExecutions(day, firstId, lastId);
            success = true;
        } catch (Exception e) {
            AppUtils.reportError(e);
        }
        Logger.log("updateSlopeExecutionsWithDays END");
        return success;
    }

    /**
     * Rebuilds a resort from its lifts.
     */
    public boolean recalculateResort(long resortId) throws IOException, JSONException {
        // Always returns true, even when no resort has this id. The resort is reset and grown
        // again from all its lifts with their path blobs, then saved.
        Logger.log("recalculateResort BEGIN");
        Region resort = getResort(resortId);
        if (resort != null) {
            LinkedList<SkiLift> lifts = retrieveLiftsOfResort(resort, true);
            resort.reset();
            for (SkiLift lift : lifts)
                resort.updateFrom(lift);
            this.saveResort(resort);
        }
        Logger.log("recalculateResort END");
        return true;
    }

    /**
     * Assigns resorts to the lifts that have none.
     */
    boolean updateSkiLiftsWithResorts(boolean connected) throws IOException,
            JSONException {

        // success starts as true once the network is available and is ANDed with each geocoding
        // result. Losing the network partway through stops the loop with false.
        boolean success = false;
        Logger.log("updateSkiLiftsWithResorts BEGIN");
        if (AppUtils.isNetworkAvailable(connected)) {
            success = true;
            // Lifts with resort_id 0 are selected, and readSkiLift leaves their resort null, so
            // the check below holds for each of them.
            LinkedList<SkiLift> lifts = retrieveLiftsOfResort(null, true);
            for (SkiLift lift : lifts) {
                if (lift.getResort() == null) {
                    if (!AppUtils.isNetworkAvailable(connected)) {
                        success = false;
                        break;
                    } else
                        try {
                            // With &=, a single false result makes the whole run false, but the
                            // loop goes on with the remaining lifts.
                            success &= geocodeLift(lift);
                        } catch (IOException e) {
                            // Network errors are ignored
                        } catch (JSONException e) {
                            if (AppUtils.isDebugMode())
                                AppUtils.reportError(e);
                        }
                }
            }
        }
        Logger.log("updateSkiLiftsWithResorts END");
        return success;
    }

    /**
     * Moves slope executions to the day matching their date and schedules
     * the recalculation of the days they left.
     */
    public void checkDaysAgainstSlopeExecutionDate() {
        // Each execution whose day date differs from its own time text is moved to the day for
        // that date; a new day is created for a date not yet in the map. Executions with no day
        // are only noted, and one job is scheduled for them. Jobs go through the local instance
        // even when this runs on the global manager.
        try {
            TreeMap<String, Day> days = retrieveDays();
            LinkedList<SlopeExecution> executions = queryExecutions("", null, "", false);
            boolean missingDay = false;
            for (SlopeExecution execution : executions) {
                Day day = execution.getDay();
                if (day == null) {
                    missingDay = true;
                    continue;
                }
                String dayName = execution.getTimeText();
                if (!day.getDate().equals(dayName)) {
                    Day newDay;
                    if (!days.containsKey(dayName)) {
                        newDay = new Day();
                        newDay.setDate(dayName);
                        days.put(dayName, newDay);
                    } else
                        newDay = days.get(dayName);
                    execution.setDay(newDay);
                    // savePath writes the new day_id and, through saveDay, gives a new day its id.
                    // saveDay then runs again after addExecution, so the stored counters include
                    // this execution.
                    savePath(execution, false, true, false, false);
                    newDay.addExecution(execution);
                    saveDay(newDay);
                    // The old day still counts the moved execution until the RECALCULATE_DAY job
                    // runs recalculateDay on it.
                    instance.scheduleJobNow(JobType.RECALCULATE_DAY, day.getId());
                }
            }
            if (missingDay)
                instance.scheduleJobNow(JobType.UPDATE_SLOPE_EXECUTIONS_WITH_DAYS, 0L);
        } catch (Exception e) {
            AppUtils.reportError(e);
        }
    }

    /**
     * Closes the database and its helper.
     */
    @Override
    protected void finalize() throws Throwable {
        // Closes the database and then the helper when the manager is garbage collected.
        super.finalize();
        if (db != null)
            db.close();
        if (dbHelper != null)
            dbHelper.close();
    }

    /**
     * Builds a summary of counts and lengths per sport, of lifts and of days.
     */
    public JSONObject buildSummary() throws JSONException {
        // Gives one row per sport code. The keys are s<code>c for the count and s<code>l for the
        // summed length, so sport 2 with five executions yields s2c = 5.
        Cursor c = db.rawQuery("SELECT sport, COUNT(*) as sc, SUM(length) as sl FROM slopeExecutions GROUP BY sport",
                null);

        c.moveToFirst();
        // This local object hides the static stats field within this method.
        JSONObject stats = new JSONObject();
        while (!c.isAfterLast()) {
            int sportcode = c.getInt(c.getColumnIndexOrThrow("sport"));
            stats.put("s" + sportcode + "c",
                    c.getLong(c.getColumnIndexOrThrow("sc")));
            stats.put("s" + sportcode + "l",
                    c.getDouble(c.getColumnIndexOrThrow("sl")));
            c.moveToNext();
        }
        c.close();

        // COUNT and SUM without GROUP BY return exactly one row even on an empty table, so lc and
        // ll are always added.
        c = db.rawQuery("SELECT COUNT(*) as lc, SUM(length) as ll FROM skiLifts", null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            stats.put("lc", c.getLong(c.getColumnIndexOrThrow("lc")));
            stats.put("ll", c.getDouble(c.getColumnIndexOrThrow("ll")));
        }
        c.close();

        // The day count becomes dc, from the same kind of single-row query.
        c = db.rawQuery("SELECT COUNT(*) as dc FROM days",
                null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            stats.put("dc", c.getLong(c.getColumnIndexOrThrow("dc")));
        }
        c.close();
        return stats;
    }

}
