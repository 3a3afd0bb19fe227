package com.telbetor.skitrace.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.path.Day;
import com.telbetor.skitrace.path.SlopeExecution;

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
        Day day = database.getDayByName((String) null);
        SlopeExecution run = new SlopeExecution(DatabaseManager.getStats(), day);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 5; i++)
            run.addPoint(TestSupport.point(-50 * i, 2000 - 10 * i, start + 5000 * i, 10f));
        database.savePath(run, true, true, true, false);
        assertTrue(run.getId() != 0);

        SlopeExecution loaded = database.loadSlopeExecution(run.getId(), true);
        assertEquals(200, loaded.getCounters().getLength(), 10);
        assertEquals(20000, loaded.getCounters().getDuration());
        assertEquals(5, loaded.getSegments().size());
        assertEquals(1960, loaded.getAltitude().getMin(), 0.01);

        TreeMap<String, Day> days = database.retrieveDays();
        assertEquals(1, days.size());
        assertEquals(1, database.retrieveExecutionsOfDay(days.firstEntry().getValue(), false).size());

        database.deletePath(loaded);
        assertEquals(0, database.retrieveExecutionsOfDay(day, false).size());
    }
}
