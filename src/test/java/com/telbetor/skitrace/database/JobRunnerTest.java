/*
 * Drives the recording service's job runner one pass at a time against the database and a local
 * ReplacementServer, and checks what each kind of job leaves behind. The outcomes covered are
 * rebuilt day totals, shrunk resort bounds, geocoded resorts, upgrade jobs from an old schema, and
 * crash reports sent with the gateway request. Other cases cover jobs held back for sign-in, for
 * the network, for Wi-Fi, or by an isolating update level. Each test gets a fresh application and
 * server, startServiceForJobs makes the runner's first pass over whatever was queued before it,
 * and each runJobs call makes one further pass. What the server received is read back through
 * sent().
 */
package com.telbetor.skitrace.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.telbetor.skitrace.CrashHandler;
import com.telbetor.skitrace.Sport;
import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.path.Day;
import com.telbetor.skitrace.path.GenericPath;
import com.telbetor.skitrace.path.Job;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.server.UpdateLevel;
import com.telbetor.skitrace.stub.ReplacementServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The service's job runner, the database's maintenance jobs and the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class JobRunnerTest {
    /**
     * One day in milliseconds, used to place runs on earlier dates.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Application app;
    private ReplacementServer server;
    private DatabaseManager database;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        server = ReplacementServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        // The Facebook session is static, so clearing it keeps one test's sign-in from reaching
        // the next test.
        Session.setActiveSession(null);
    }

    private List<Job> jobs(JobType type) {
        // Jobs are stored with their type's ordinal, so the filter compares against that number.
        return database.queryJobs("type = ?", new String[] { String.valueOf(type.ordinal()) });
    }

    private List<ReplacementServer.Request> sent(String service) {
        List<ReplacementServer.Request> found = new ArrayList<ReplacementServer.Request>();
        // A request counts only if its path is exactly the service name under /service/.
        for (ReplacementServer.Request request : server.requests)
            if (request.path.equals("/service/" + service))
                found.add(request);
        return found;
    }

    /** Five points 50 m apart going north from the given offset, 10 s apart. */
    private static <T extends GenericPath> T track(T path, double north, long start) {
        for (int i = 0; i < 5; i++)
            path.addPoint(TestSupport.point(north + 50 * i, 1500 + 20 * i, start + 10000 * i, 5f));
        return path;
    }

    private static Address address(String locality) {
        Address address = new Address(Locale.FRANCE);
        address.setLocality(locality);
        address.setCountryCode("FR");
        return address;
    }

    @Test
    public void recalculateDayRebuildsTheDayOfADeletedRun() throws Exception {
        database = DatabaseManager.getInstance(app);
        // Three days back, so the run's day is an earlier date rather than today.
        long start = System.currentTimeMillis() - 3 * DAY;
        Day day = database.getDayByName(DatabaseManager.formatDate(start, null));
        SlopeExecution kept = track(new SlopeExecution(DatabaseManager.getStats(), day), 0, start);
        // A second run on the same day starts 500 m further north and a minute later, then is
        // deleted, so the day must be rebuilt without it.
        SlopeExecution deleted = track(new SlopeExecution(DatabaseManager.getStats(), day), 500, start + 60000);
        database.savePath(kept, true, true, true, false);
        database.savePath(deleted, true, true, true, false);
        database.deletePath(deleted);
        database.scheduleJobNow(JobType.RECALCULATE_DAY, day.getId());
        // The day before gets a single run that is saved and then deleted, which leaves that day
        // with no runs.
        Day emptied = database.getDayByName(DatabaseManager.formatDate(start - DAY, null));
        SlopeExecution only = track(new SlopeExecution(DatabaseManager.getStats(), emptied), 0, start - DAY);
        database.savePath(only, true, true, true, false);
        database.deletePath(only);
        database.scheduleJobNow(JobType.RECALCULATE_DAY, emptied.getId());

        // The first pass runs both RECALCULATE_DAY jobs, and once they finish they are gone from
        // the queue.
        TestSupport.startServiceForJobs(app);
        assertTrue(jobs(JobType.RECALCULATE_DAY).isEmpty());
        // The rebuilt day's length now equals the kept run's length alone.
        assertEquals(kept.getCounters().getLength(), database.getDayById(day.getId()).getCounters().getLength(), 0.01);
        // A day left with no run is deleted, and still tells its sport.
        assertEquals(Sport.UNKNOWN.ordinal(), emptied.getSportCode());
    }

    @Test
    public void recalculateResortShrinksTheResortALiftLeft() throws Exception {
        database = DatabaseManager.getInstance(app);
        long start = System.currentTimeMillis();
        // resortFromAddress builds the Region from the address, and saving it gives the region an
        // id for the lifts to point at.
        Region alpha = database.resortFromAddress(address("Alpha"));
        database.saveResort(alpha);
        // The moving lift lies 3000 m north of the staying one, so alpha's bounds first cover
        // both.
        SkiLift staying = track(new SkiLift(false), 0, start), moving = track(new SkiLift(false), 3000, start);
        for (SkiLift lift : new SkiLift[] { staying, moving }) {
            alpha.updateFrom(lift);
            lift.setResort(alpha);
            database.savePath(lift, true, true, true, true);
        }
        database.saveResort(alpha);
        // The lift edit screen moving a lift to another resort
        Region beta = database.resortFromAddress(address("Beta"));
        beta.updateFrom(moving);
        moving.setResort(beta);
        database.saveResort(beta);
        database.scheduleJobNow(JobType.RECALCULATE_RESORT, alpha.getId());
        // The lift is saved under beta after the job is queued, but the job runs only at the first
        // pass below, so by then it sees the lift in its new resort.
        database.savePath(moving, true, false, false, false);

        TestSupport.startServiceForJobs(app);
        // Alpha's northern edge shrinks back to the staying lift's northern edge.
        assertEquals(staying.getBounds().getLatitudeRange().getMax(),
                database.getResort(alpha.getId()).getBoundingBox().getLatitudeRange().getMax(), 1e-9);
        // Nobody is signed in, so no upload follows and the job comes back in an hour.
        assertTrue(jobs(JobType.RECALCULATE_RESORT).get(0).getSleepTime() > 3500);
    }


    @Test
    @Config(shadows = TestSupport.SharedGeocoder.class)
    public void evaluateLiftResortNamesTheResortFromTheGeocoder() throws Exception {
        database = DatabaseManager.getInstance(app);
        SkiLift lift = track(new SkiLift(false), 0, System.currentTimeMillis());
        // The lift is saved with no resort, so the queued job has one to find.
        database.savePath(lift, false, true, true, true);
        database.scheduleJobNow(JobType.EVALUATE_SKILIFT_RESORT, lift.getId());
        // The address is set after queueing because it is only read when the first pass evaluates
        // the lift.
        TestSupport.SharedGeocoder.addresses = Collections.singletonList(address("Gamma"));

        TestSupport.startServiceForJobs(app);
        Region resort = database.loadSkiLift(lift.getId(), false).getResort();
        assertEquals("Gamma", resort.getLocality());
        // The new resort is stored with exactly this one lift counted in it.
        assertEquals(1, database.countLifts(resort));
    }

    @Test
    public void upgradeJobsQueuedByAnOldDatabaseRun() throws Exception {
        // Builds a version-1 database by hand under the file name the manager opens. It has only
        // the old tables and one run row that lacks max speed, altitude and day.
        File file = app.getDatabasePath("SkiTrace.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE slopeExecutions (_id INTEGER PRIMARY KEY,difficulty INTEGER,sport INTEGER,name TEXT,time INTEGER,duration INTEGER,length REAL,calories REAL,maxSpeed REAL,minLongitude REAL,maxLongitude REAL,minLatitude REAL,maxLatitude REAL,minAltitude REAL,maxAltitude REAL,path BLOB )");
        old.execSQL("CREATE TABLE skiLifts (_id INTEGER PRIMARY KEY,type INTEGER,repetitions INTEGER,name TEXT,time INTEGER,duration INTEGER,length REAL,minLongitude REAL,maxLongitude REAL,minLatitude REAL,maxLatitude REAL,minAltitude REAL,maxAltitude REAL,path BLOB )");
        long start = System.currentTimeMillis() - 3 * DAY;
        SlopeExecution run = track(new SlopeExecution(), 0, start);
        ContentValues values = new ContentValues();
        values.put("sport", 0);
        values.put("time", run.getStartTime());
        values.put("length", run.getCounters().getLength());
        values.put("path", run.toBytes());
        old.insert("slopeExecutions", null, values);
        old.setVersion(1);
        // The file is closed before getInstance, so the manager opens it fresh and upgrades it.
        old.close();

        database = DatabaseManager.getInstance(app);
        TestSupport.startServiceForJobs(app);
        // Each upgrade job that the upgrade queued has run and left the queue after the first
        // pass.
        for (JobType type : new JobType[] { JobType.RECALCULATE_SLOPES_MAX_SPEED, JobType.UPDATE_SLOPE_EXECUTIONS_WITH_DAYS,
                JobType.EVALUATE_GENERIC_PATHS_ALTITUDE, JobType.UPDATE_SKI_LIFTS_WITH_RESORTS,
                JobType.CHECK_DAYS_AGAINST_SLOPE_EXECUTION_DATE })
            assertTrue(type.toString(), jobs(type).isEmpty());
        // The hand-inserted row has id 1, the first rowid of an empty INTEGER PRIMARY KEY table.
        SlopeExecution upgraded = database.loadSlopeExecution(1, false);
        // Max speed is recomputed from the points, all at 5 m/s, the minimum altitude is taken
        // from the first point at 1500, and the day comes from the start time.
        assertEquals(5f, upgraded.getCounters().getSpeed().getMax(), 1e-6);
        assertEquals(1500, upgraded.getAltitude().getMin(), 1e-6);
        assertEquals(DatabaseManager.formatDate(start, null), upgraded.getDay().getDate());
    }

    @Test
    public void crashReportIsSentWithTheNextGatewayRequestThenCleared() throws Exception {
        database = DatabaseManager.getInstance(app);
        // The handler records the exception as a single file in the exceptions directory.
        new CrashHandler(app, (thread, e) -> { }).uncaughtException(Thread.currentThread(), new IllegalStateException("slope crash"));
        File reports = CrashHandler.getExceptionDir(app, false);
        assertEquals(1, reports.list().length);

        TestSupport.startServiceForJobs(app);
        TestSupport.runJobs();
        // After the second pass exactly one gateway request has gone out, with the report's text
        // in its Exceptions field.
        assertEquals(1, sent("gateway.json").size());
        assertTrue(sent("gateway.json").get(0).form.get("Exceptions").contains("slope crash"));
        // Once the report is sent, the whole exceptions directory is removed.
        assertFalse(reports.exists());
    }

    @Test
    public void jobsNeedingSignInWaitForIt() throws Exception {
        database = DatabaseManager.getInstance(app);
        // With nobody signed in, a sync-up queues no server sign-in.
        database.scheduleJobNow(JobType.REMOTE_SYNCUP, 0);
        TestSupport.startServiceForJobs(app);
        TestSupport.runJobs();
        assertTrue(jobs(JobType.REMOTE_SIGN).isEmpty());

        // Signed in to the sign-in service: the session check queues the server sign-in, which the
        // replacement cannot read, so it fails and is retried while the upload keeps waiting.
        Session.openActiveSessionWithAccessToken(app,
                AccessToken.createFromExistingAccessToken("token", new Date(System.currentTimeMillis() + DAY), null, null, null), null);
        database.scheduleJobNow(JobType.CHECK_USER_SESSION, 0);
        // Two passes are made: the first runs the session check, and the second runs the sign-in
        // it queued.
        TestSupport.runJobs();
        TestSupport.runJobs();
        assertEquals(1, sent("sign.json").size());
        assertTrue(sent("syncup.json").isEmpty());
        // The failed sign-in is put off, while the upload stays due but is not sent.
        assertTrue(jobs(JobType.REMOTE_SIGN).get(0).getSleepTime() > 500);
        assertTrue(jobs(JobType.REMOTE_SYNCUP).get(0).getSleepTime() <= 0);
        // The stats still show no remote login.
        assertFalse(DatabaseManager.getStats().isRemotelyLoggedIn());
    }

    @Test
    public void networkJobsWaitForTheNetworkAndForWifiInWifiOnlyMode() throws Exception {
        database = DatabaseManager.getInstance(app);
        database.scheduleJobNow(JobType.UPDATE_SKI_LIFTS_WITH_RESORTS, 0);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // No active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.startServiceForJobs(app);
        TestSupport.runJobs();
        // Without a network nothing reaches the server and the lift job stays queued.
        assertTrue(server.requests.isEmpty());
        assertEquals(1, jobs(JobType.UPDATE_SKI_LIFTS_WITH_RESORTS).size());

        // Wi-Fi-only mode is switched on, then a mobile connection is made active.
        DatabaseManager.getStats().setInternetConnectionOverWifiOnly(true);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A new crash report is written, so there is one to hold back.
        new CrashHandler(app, (thread, e) -> { }).uncaughtException(Thread.currentThread(), new IllegalStateException("slope crash"));
        TestSupport.runJobs();
        assertEquals(1, sent("gateway.json").size());
        // Over mobile data the crash report stays for Wi-Fi, and the gateway answer is still taken.
        assertEquals("", sent("gateway.json").get(0).form.get("Exceptions"));
        assertEquals(1, CrashHandler.getExceptionDir(app, false).list().length);
        // SoftwareUpdate.cfg is written from the gateway answer even over mobile data.
        assertTrue(new File(app.getFilesDir(), "SoftwareUpdate.cfg").exists());
        // The lift job is still held back on mobile data.
        assertEquals(1, jobs(JobType.UPDATE_SKI_LIFTS_WITH_RESORTS).size());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestSupport.runJobs();
        // On Wi-Fi the lift job runs and leaves the queue.
        assertTrue(jobs(JobType.UPDATE_SKI_LIFTS_WITH_RESORTS).isEmpty());
    }

    @Test
    public void failedGatewayRequestStoresNothingAndRetriesInAnHour() throws Exception {
        database = DatabaseManager.getInstance(app);
        // With the server stopped, the gateway request fails.
        server.stop();
        TestSupport.startServiceForJobs(app);
        TestSupport.runJobs();
        // The refresh is put off by more than 3500, and no answer file is written.
        assertTrue(jobs(JobType.GATEWAY_INFO_REFRESH).get(0).getSleepTime() > 3500);
        assertFalse(new File(app.getFilesDir(), "SoftwareUpdate.cfg").exists());
    }

    @Test
    public void anIsolatingUpdateLevelHoldsBackOtherNetworkJobs() throws Exception {
        database = DatabaseManager.getInstance(app);
        // The server will answer the gateway request with the isolating level.
        server.level = UpdateLevel.UPDATE_FORCED_OR_ISOLATED;
        TestSupport.startServiceForJobs(app);
        TestSupport.runJobs();
        // The lift job is queued after that answer. At the next pass it stays queued, and no
        // second gateway request is sent.
        database.scheduleJobNow(JobType.UPDATE_SKI_LIFTS_WITH_RESORTS, 0);
        TestSupport.runJobs();
        assertEquals(1, sent("gateway.json").size());
        assertEquals(1, jobs(JobType.UPDATE_SKI_LIFTS_WITH_RESORTS).size());
    }
}
