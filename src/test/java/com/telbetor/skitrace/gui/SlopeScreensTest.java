/*
 * Robolectric tests of the run screens. One stored run is opened in SlopeViewActivity by its local
 * id. The tests then read its fields, go through the edit screen, delete it behind a confirm
 * dialog and share it. Each change is checked in the database through retrieveExecutionsOfDay and
 * in the result intent the view hands back, which carries the run's id with an ItemUpdated or
 * ItemDeleted flag.
 */
package com.telbetor.skitrace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.Day;
import com.telbetor.skitrace.path.SlopeExecution;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SlopeScreensTest {
    private DatabaseManager database;
    private Day day;
    private SlopeExecution run;

    /** A stored run of today, "Blue one" (blue): 200 m over the ground from 2000 m down to 1960 m, 20 s at 10 m/s. */
    @Before
    public void setUp() throws Exception {
        database = DatabaseManager.getInstance(TestSupport.freshApp());
        day = database.getDayByName((String) null);
        run = new SlopeExecution(DatabaseManager.getStats(), day);
        // Starting from now keeps the run within today's day.
        long start = System.currentTimeMillis();
        // Five points 5000 ms apart: i = 0 to 4 gives north 0 to -200 in steps of 50, altitude
        // 2000 down to 1960, and 20 s in all.
        for (int i = 0; i < 5; i++)
            run.addPoint(TestSupport.point(-50 * i, 2000 - 10 * i, start + 5000 * i, 10f));
        run.setName("Blue one");
        // Difficulty 2 is shown as Blue.
        run.setDifficulty(2);
        database.savePath(run, true, true, true, false);
    }

    /** Opened the way the main screen's run list does (SlopeClickListener). */
    private SlopeViewActivity openRun() {
        // The view finds the run only through the localId extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlopeViewActivity.class).putExtra("localId", run.getId());
        return Robolectric.buildActivity(SlopeViewActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void runViewShowsItsFields() {
        SlopeViewActivity activity = openRun();
        assertEquals("Blue one", text(activity, ViewIds.SlopeName));
        assertEquals("Blue", text(activity, ViewIds.SlopeType));
        assertEquals("Ski", text(activity, ViewIds.SlopeSport));
        // Duration, calories and time are compared with the run's own formatting rather than fixed
        // text.
        assertEquals(run.getCounters().formatDuration(), text(activity, ViewIds.SlopeDuration));
        // Length counts the drop as well: the square root of 200 squared plus 40 squared is
        // 203.96, shown as 204 m. The 40 m below is the drop alone.
        assertEquals("204 m", text(activity, ViewIds.SlopeLength));
        assertEquals("2000 m", text(activity, ViewIds.SlopeAltitudeStart));
        assertEquals("1960 m", text(activity, ViewIds.SlopeAltitudeEnd));
        assertEquals("40 m", text(activity, ViewIds.SlopeVerticalLength));
        // 10 m/s is 36 km/h. Only the start of the text is compared, and the full text is the
        // failure message.
        assertTrue(text(activity, ViewIds.SlopeMaxSpeed), text(activity, ViewIds.SlopeMaxSpeed).startsWith("36"));
        assertEquals(Math.round(run.getCounters().getCalories()) + " kcal", text(activity, ViewIds.SlopeCalories));
        assertEquals(run.formatTime(true), text(activity, ViewIds.SlopeTime));
    }

    @Test
    public void editChangesNameDifficultyAndSportShownInTheDayList() throws Exception {
        SlopeViewActivity view = openRun();
        view.findViewById(ViewIds.SlopeEdit).performClick();
        // The edit screen is started for a result, and the same intent is used to build it here.
        Intent editIntent = shadowOf(view).getNextStartedActivityForResult().intent;
        SlopeEditActivity edit = Robolectric.buildActivity(SlopeEditActivity.class, editIntent).setup().get();
        assertEquals("Blue one", text(edit, ViewIds.SlopeNameEdit));
        ((Spinner) edit.findViewById(ViewIds.SlopeTypeSpinner)).setSelection(3);
        ((Spinner) edit.findViewById(ViewIds.SlopeSportSpinner)).setSelection(2);
        ((TextView) edit.findViewById(ViewIds.SlopeNameEdit)).setText(" Red wall ");
        // Going back saves the edits. The spaces around the new name are dropped, and spinner
        // positions 3 and 2 come out as Red and Snowboard.
        edit.onBackPressed();

        SlopeExecution listed = database.retrieveExecutionsOfDay(day, false).get(run.getId());
        assertEquals("Red wall", listed.getName());
        assertEquals("Red", listed.getDifficultyName());
        assertEquals("Snowboard", listed.getSportName());
        // Back from the edit page, the run page tells the main screen to refresh the item.
        shadowOf(view).receiveResult(editIntent, Activity.RESULT_OK, null);
        view.onBackPressed();
        assertTrue(shadowOf(view).getResultIntent().getBooleanExtra("ItemUpdated", false));
        assertEquals(run.getId(), shadowOf(view).getResultIntent().getLongExtra("localId", 0));
    }

    @Test
    public void deleteAsksThenRemovesTheRunAndReportsIt() throws Exception {
        SlopeViewActivity view = openRun();
        view.findViewById(ViewIds.SlopeDelete).performClick();
        // The delete button only asks; nothing is removed until the positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Blue one"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Queued main-thread work runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(view.isFinishing());
        Intent result = shadowOf(view).getResultIntent();
        assertTrue(result.getBooleanExtra("ItemDeleted", false));
        assertEquals(run.getId(), result.getLongExtra("localId", 0));
        // The day has no runs left.
        assertEquals(0, database.retrieveExecutionsOfDay(day, false).size());
    }

    @Test
    public void shareSendsTheRunSummaryThroughAChooser() {
        SlopeViewActivity view = openRun();
        view.findViewById(ViewIds.SlopesDayShare).performClick();
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text begins with the run's name and the same 204 m length the view shows.
        assertTrue(text, text.startsWith("Run Blue one: 204 m"));
        // Sharing disables its button after a single use.
        assertFalse(view.findViewById(ViewIds.SlopesDayShare).isEnabled());
    }
}
