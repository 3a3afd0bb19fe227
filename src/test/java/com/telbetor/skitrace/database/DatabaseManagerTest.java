/*
 * Exercises DatabaseManager against the app's SQLite store under Robolectric. A slope run is taken
 * through save, load, day listing and delete. A lift tied to a resort is found by resort, by
 * bounding box and by nearness. The job queue must merge duplicate jobs and hand out only those
 * that are due and allowed by the caller's flags. Each test takes the singleton from a fresh
 * application, so cached days and instances from earlier tests do not carry over.
 */
package com.telbetor.skitrace.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.path.BoundingBox;
import com.telbetor.skitrace.path.Day;
import com.telbetor.skitrace.path.Job;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.path.TrackPoint;

import java.util.LinkedList;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private DatabaseManager database;

    @Before
    public void setUp() throws Exception {
        database = DatabaseManager.getInstance(TestSupport.freshApp());
    }

    @Test
    public void slopeExecutionIsSavedLoadedListedAndDeleted() throws Exception {
        // A null name still yields a Day. The loaded run must return this very instance (checked
        // below), so days are cached by the manager.
        Day day = database.getDayByName((String) null);
        SlopeExecution run = new SlopeExecution(DatabaseManager.getStats(), day);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 5; i++)
            run.addPoint(TestSupport.point(-50 * i, 2000 - 10 * i, start + 5000 * i, 10f));
        database.savePath(run, true, true, true, false);
        // Saving assigns the run a non-zero id.
        assertTrue(run.getId() != 0);

        SlopeExecution loaded = database.loadSlopeExecution(run.getId(), true);
        // Length is computed from coordinates, so four 50 m steps are checked as about 200 m,
        // within 10 m.
        assertEquals(200, loaded.getCounters().getLength(), 10);
        assertEquals(20000, loaded.getCounters().getDuration());
        assertEquals(10, loaded.getCounters().getSpeed().getMax(), 0.01);
        assertEquals(run.getCounters().getCalories(), loaded.getCounters().getCalories(), 1e-9);
        assertEquals(start, loaded.getStartTime());
        assertEquals(45.0, loaded.getBounds().getLatitudeRange().getMax(), 1e-9);
        // The last point is 200 m south, which is 45 − 200/111195 degrees, the same
        // metres-to-latitude conversion TestSupport.fix uses.
        assertEquals(45.0 - 200 / 111195.0, loaded.getBounds().getLatitudeRange().getMin(), 1e-9);
        assertEquals(1960, loaded.getAltitude().getMin(), 0.01);
        // Each of the five points comes back as a segment, with the last one at the end time and
        // lowest altitude.
        assertEquals(5, loaded.getSegments().size());
        TrackPoint last = loaded.getSegments().getLast();
        assertEquals(start + 20000, last.getTime());
        assertEquals(1960, last.getAltitude(), 0.01);
        assertSame(day, loaded.getDay());

        TreeMap<String, Day> days = database.retrieveDays();
        assertEquals(1, days.size());
        // The listed day's totals carry the saved run's length, and the day lists exactly one run.
        assertEquals(run.getCounters().getLength(), days.get(day.getDate()).getCounters().getLength(), 1e-9);
        assertEquals(1, database.retrieveExecutionsOfDay(days.get(day.getDate()), false).size());

        // After deletion the day lists no runs, and loading the run by id gives null.
        database.deletePath(loaded);
        assertEquals(0, database.retrieveExecutionsOfDay(day, false).size());
        assertNull(database.loadSlopeExecution(run.getId(), false));
    }

    @Test
    public void liftWithResortIsFoundByResortBoundsAndNearness() throws Exception {
        SkiLift lift = new SkiLift(false);
        for (int i = 0; i < 3; i++)
            lift.addPoint(TestSupport.point(300 * i, 1500 + 100 * i, 1000L * i, 4f));
        Region resort = new Region(false);
        resort.setName("Top");
        resort.setLocality("Village");
        resort.setCountryCode("FR");
        // The resort takes its extent from the lift, then is saved so it has an id before the lift
        // that refers to it is saved.
        resort.updateFrom(lift);
        database.saveResort(resort);
        lift.setResort(resort);
        database.savePath(lift, true, true, true, false);

        SkiLift found = database.retrieveLiftsOfResort(resort, true).getFirst();
        assertEquals(lift.getId(), found.getId());
        assertEquals("Village", found.getResort().getLocality());
        assertEquals(3, found.getSegments().size());
        // A null resort matches no lifts.
        assertEquals(0, database.retrieveLiftsOfResort(null, false).size());

        // The point 300 m north lies on the lift, so a box around it overlaps the lift. The point
        // 5000 m north is 4400 m past the lift's end, so its box does not.
        TrackPoint middle = TestSupport.point(300, 0, 0, 0f);
        assertEquals(1, database.retrieveLiftsInBounds(new BoundingBox(middle, 100), false).size());
        assertEquals(0, database.retrieveLiftsInBounds(new BoundingBox(TestSupport.point(5000, 0, 0, 0f), 100), false).size());

        // The resort is found within 1000 of the middle point but not from 5000 m north.
        assertEquals(resort.getId(), database.findResortsNear(middle, 1000, false).iterator().next().getId());
        assertEquals(0, database.findResortsNear(TestSupport.point(5000, 0, 0, 0f), 1000, false).size());
    }

    @Test
    public void jobQueueDropsDuplicateAndHandsOutDueJobs() throws Exception {
        // Scheduling the same type and parameter twice keeps one row.
        database.scheduleJob(JobType.RECALCULATE_DAY, 7, false);
        database.scheduleJob(JobType.RECALCULATE_DAY, 7, false);
        assertEquals(1, database.queryJobs("", null).size());
        // With all four flags false, the queued job is handed out at once with its type and
        // parameter.
        Job due = database.retrieveJobsToBeRun(false, false, false, false).getFirst();
        assertEquals(JobType.RECALCULATE_DAY, due.getType());
        assertEquals(7, due.getParameter());

        Job later = new Job(JobType.RECALCULATE_RESORT, 3);
        // Put 600 ahead, the resort job is stored but not yet due, so only the day job is handed
        // out.
        later.scheduleIn(600);
        database.appendJob(later, false);
        assertEquals(1, database.retrieveJobsToBeRun(false, false, false, false).size());
        // Forcing the same job brings the stored one forward instead of adding a row.
        database.scheduleJobNow(JobType.RECALCULATE_RESORT, 3);
        // Two rows remain, the day job and the brought-forward resort job, and both are now due.
        assertEquals(2, database.queryJobs("", null).size());
        assertEquals(2, database.retrieveJobsToBeRun(false, false, false, false).size());
    }

    @Test
    public void dueJobsAreFilteredByNetworkAndProcessNeeds() throws Exception {
        database.scheduleJob(JobType.GATEWAY_INFO_REFRESH, 0, false);
        database.scheduleJob(JobType.RECALCULATE_DAY, 1, false);
        // With every flag false, both jobs are handed out.
        assertEquals(2, database.retrieveJobsToBeRun(false, false, false, false).size());
        // Without network (the runner's second argument) only jobs needing no network are handed out.
        LinkedList<Job> jobs = database.retrieveJobsToBeRun(false, true, false, false);
        assertEquals(1, jobs.size());
        assertEquals(JobType.RECALCULATE_DAY, jobs.getFirst().getType());
        // The first argument holds intensive jobs back.
        jobs = database.retrieveJobsToBeRun(true, false, false, false);
        assertEquals(1, jobs.size());
        assertEquals(JobType.GATEWAY_INFO_REFRESH, jobs.getFirst().getType());
    }
}
