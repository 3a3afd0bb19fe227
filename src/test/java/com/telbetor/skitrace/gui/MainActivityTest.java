/*
 * Robolectric tests for the main screen: its startup dialogs, recording controls, day and resort
 * list pages, menu and free-edition distance limit. Recording is driven by GPS fixes pushed
 * through the shadow LocationManager, with the looper idled after each fix, click and dialog
 * answer. Data tests store runs or lifts first and only then start the screen, so the lists load
 * from the database. The north, altitude and time fields carry over between ride calls, so later
 * rides continue from the last fix.
 */
package com.telbetor.skitrace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbetor.skitrace.CrashHandler;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.GenericPath;
import com.telbetor.skitrace.path.PathList;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.service.RecordingState;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    private static AlertDialog dialog() {
        // Returns the most recently shown dialog, which the tests treat as the one just opened.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static void answer(int which) {
        dialog().getButton(which).performClick();
        // Idling after the click lets the work posted by the dialog's handler finish before the
        // test asserts.
        TestSupport.idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give their class name, and implicit ones give their action. Sharing
        // gives ACTION_CHOOSER, for example.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    /**
     * North and altitude start at 0 and 2000 m, and time at 1,000,000 ms. Each ride adds to them
     * and does not reset them.
     */
    private double north, altitude = 2000;
    private long time = 1_000_000L;

    /** GPS fixes two seconds apart, each a step on from the last one, turning left and right. */
    private void ride(int fixes, double northStep, double altitudeStep, float speed) {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < fixes; i++) {
            // Pre-incremented steps: a first ride(10, -20, -8, 10f) gives fixes at -20 to -200 m
            // north, 1992 to 1920 m altitude and 1,002,000 to 1,020,000 ms.
            Location fix = TestSupport.fix(north += northStep, altitude += altitudeStep, time += 2000, speed);
            // Longitude alternates between 6.0 and 6.0001 on odd and even fixes, so the track
            // zigzags rather than running straight.
            fix.setLongitude(6.0 + 0.0001 * (i % 2));
            shadowOf(locations).simulateLocation(fix);
            TestSupport.idle();
        }
    }

    /** Starts the main screen and closes the welcome dialog. */
    private void start() throws Exception {
        activity = TestSupport.startMain();
        // The welcome dialog appears on the first start, as the first test shows; the negative
        // button closes it.
        answer(DialogInterface.BUTTON_NEGATIVE);
    }

    private static <T extends GenericPath> T saved(T path, double northMetres, double metresPerFix, float speed) throws Exception {
        for (int i = 0; i < 5; i++)
            path.addPoint(TestSupport.point(northMetres + metresPerFix * i, 2000 - metresPerFix / 10 * i, 1_000_000L + 5000 * i, speed));
        DatabaseManager.getInstance(null).savePath(path, true, true, true, false);
        return path;
    }

    private static SlopeExecution savedRun(double metresPerFix) throws Exception {
        DatabaseManager database = DatabaseManager.getInstance(TestSupport.freshApp());
        return saved(new SlopeExecution(DatabaseManager.getStats(), database.getDayByName((String) null)), 0, metresPerFix, 10f);
    }

    @Test
    public void opensWithThreePagesThenWelcomeAndLaterSignInSuggestion() throws Exception {
        activity = TestSupport.startMain();
        // The progress row is hidden on open, while the distance, slopes and lifts pages are
        // shown.
        assertEquals(View.GONE, activity.findViewById(ViewIds.MainProgressRow).getVisibility());
        for (int id : new int[] {ViewIds.Distance, ViewIds.SlopesList, ViewIds.LiftsList})
            assertTrue(activity.findViewById(id).isShown());
        assertEquals(activity.getString(StringResourceIds.welcome_dialog_title), title(dialog()));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Dismissing the welcome dialog clears its flag, so it does not appear again.
        assertFalse(activity.settings.isWelcomeDialogToBeDisplayed());

        // A second main screen no longer shows the welcome dialog; it suggests signing in instead.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        assertEquals(activity.getString(StringResourceIds.suggested_sign_in_title), title(dialog()));
        // The crash handler is installed once, not wrapped again by each new screen or service.
        Field wrapped = CrashHandler.class.getDeclaredField("defaultHandler");
        wrapped.setAccessible(true);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertFalse(wrapped.get(Thread.getDefaultUncaughtExceptionHandler()) instanceof CrashHandler);
    }

    @Test
    public void recordsFromTheButtonsAndGpsFixes() throws Exception {
        start();
        tap(ViewIds.StartOrPauseRecording);
        assertEquals(activity.getString(StringResourceIds.pause_tracking), text(ViewIds.StartOrPauseRecording));
        // Ten fixes each 20 m south and 8 m lower at 10 m/s make a descending run whose length
        // passes 190 m.
        ride(10, -20, -8, 10f);
        double length = activity.localizationService.getTracker().getCounters().getLength();
        assertTrue(length > 190);
        assertEquals(activity.settings.formatDistance(length), text(ViewIds.Distance));
        assertTrue(activity.currentPath instanceof SlopeExecution);

        // Pressing the lift button and then climbing at 3 m/s makes the current path a lift.
        // Pressing it again and descending stores that lift, which has no resort.
        tap(ViewIds.LiftRecording);
        ride(10, 10, 5, 3f);
        assertTrue(activity.currentPath instanceof SkiLift);
        tap(ViewIds.LiftRecording);
        ride(5, -20, -8, 10f);
        assertEquals(1, activity.database.retrieveLiftsOfResort((Region) null, false).size());

        // The same button pauses and resumes, and its label follows the state.
        tap(ViewIds.StartOrPauseRecording);
        assertEquals(RecordingState.PAUSE, activity.localizationService.getTracker().getState());
        assertEquals(activity.getString(StringResourceIds.resume_tracking), text(ViewIds.StartOrPauseRecording));
        tap(ViewIds.StartOrPauseRecording);
        assertEquals(RecordingState.SLOPE_RECORDING, activity.localizationService.getTracker().getState());
        // Stop asks for confirmation first; only the positive answer returns the tracker to IDLE.
        tap(ViewIds.StopRecording);
        assertEquals(activity.getString(StringResourceIds.stop_tracking_title), title(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(RecordingState.IDLE, activity.localizationService.getTracker().getState());
        assertEquals(activity.getString(StringResourceIds.start_tracking), text(ViewIds.StartOrPauseRecording));
    }

    @Test
    public void slopesPageListsTheRunsOfADayWithItsStats() throws Exception {
        SlopeExecution run = savedRun(50);
        start();
        assertEquals(1, ((Spinner) activity.findViewById(ViewIds.SlopesDaySpinner)).getCount());
        ListView runs = activity.findViewById(ViewIds.SlopesList);
        assertEquals(1, runs.getAdapter().getCount());
        // One stored run of 4 steps × 50 m, shown as "200".
        assertEquals("200", text(ViewIds.DayDistance));

        shadowOf(runs).performItemClick(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlopeViewActivity.class.getName(), view.getComponent().getClassName());
        // The run's page receives the run's local id.
        assertEquals(run.getId(), view.getLongExtra("localId", 0));
        tap(ViewIds.SlopesDayShare);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted());
        tap(ViewIds.SlopesDayDisplayMap);
        assertEquals(MapActivity.class.getName(), nextStarted());
    }

    @Test
    public void runDeletedFromItsPageLeavesTheListAndItsCountersTheDayTotals() throws Exception {
        SlopeExecution run = savedRun(50);
        // A second run on the same day, 4 × 25 m = 100 m, brings the day total to 300.
        saved(new SlopeExecution(DatabaseManager.getStats(), run.getDay()), 1000, 25, 10f);
        start();
        assertEquals("300", text(ViewIds.DayDistance));
        ListView runs = activity.findViewById(ViewIds.SlopesList);
        shadowOf(runs).performItemClick(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        // Acts as if the run's page reported the first run deleted. The list drops to one run and
        // the total to its 100 m.
        shadowOf(activity).receiveResult(view, Activity.RESULT_OK,
                new Intent().putExtra("localId", run.getId()).putExtra("ItemDeleted", true));
        TestSupport.idle();
        assertEquals(1, runs.getAdapter().getCount());
        assertEquals("100", text(ViewIds.DayDistance));
    }

    @Test
    public void settingsResultReloadsTheResorts() throws Exception {
        start();
        Spinner resorts = activity.findViewById(ViewIds.ResortSpinner);
        int before = resorts.getCount();
        Region resort = new Region(false);
        resort.setName("Top");
        activity.database.saveResort(resort);
        SkiLift lift = new SkiLift(false);
        lift.setResort(resort);
        // The resort and its lift are stored after the screen has loaded, so the spinner does not
        // show them yet.
        saved(lift, 0, 100, 4f);
        shadowOf(activity).clickMenuItem(ViewIds.menu_settings);
        // An OK result from settings makes the screen reload the resorts, adding the new one.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        TestSupport.idle();
        assertEquals(before + 1, resorts.getCount());
    }

    @Test
    public void liftsPageListsTheLiftsOfTheChosenResort() throws Exception {
        DatabaseManager database = DatabaseManager.getInstance(TestSupport.freshApp());
        SkiLift lift = new SkiLift(false);
        Region resort = new Region(false);
        resort.setName("Top");
        database.saveResort(resort);
        lift.setResort(resort);
        saved(lift, 0, 100, 4f);
        SkiLift unassigned = saved(new SkiLift(false), 5000, 100, 4f);
        start();

        Spinner resorts = activity.findViewById(ViewIds.ResortSpinner);
        // Two entries: the "Top" resort and the unknown-resort entry that holds the lift with no
        // resort.
        assertEquals(2, resorts.getCount());
        ListView lifts = activity.findViewById(ViewIds.LiftsList);
        assertEquals(lift.getId(), ((SkiLift) lifts.getAdapter().getItem(0)).getId());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.ResortProgressRow).getVisibility());
        // Nobody is signed in, so the resort row asks for a sign-in, and its button opens
        // settings.
        assertEquals(activity.getString(StringResourceIds.facebook_login_required_additional), text(ViewIds.ResortProgressLabel));
        tap(ViewIds.ResortProgressButton);
        assertEquals(SettingsActivity.class.getName(), nextStarted());

        resorts.setSelection(1);
        TestSupport.idle();
        assertEquals(activity.getString(StringResourceIds.resort_unknown), ((PathList) resorts.getSelectedItem()).getName());
        assertEquals(1, lifts.getAdapter().getCount());
        // An adapter given back the list it was made with keeps its items, and the list its own.
        LinkedList<SkiLift> shown = new LinkedList<SkiLift>(List.of(lift, unassigned));
        LiftAdapter adapter = new LiftAdapter(activity, shown, activity.getSettings());
        // Passing back the list the adapter was made with must not empty it; both the adapter and
        // the caller's list keep their two lifts.
        adapter.replaceItems(shown);
        assertEquals(2, adapter.getCount());
        assertEquals(2, shown.size());
        // With the unknown resort selected, the first item is the lift with no resort.
        shadowOf(lifts).performItemClick(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiftViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(unassigned.getId(), view.getLongExtra("localId", 0));
    }

    @Test
    public void menuResetsCountersSendsFeedbackAndOpensScreens() throws Exception {
        start();
        activity.localizationService.getTracker().getCounters().setLength(1234);
        shadowOf(activity).clickMenuItem(ViewIds.menu_resetCounters);
        TestSupport.idle();
        assertEquals(activity.getString(StringResourceIds.reset_counters_title), title(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer of the reset dialog sets the length counter back to 0.
        assertEquals(0, activity.localizationService.getTracker().getCounters().getLength(), 0);

        shadowOf(activity).clickMenuItem(ViewIds.menu_feedback);
        // The positive feedback answer opens an email chooser whose inner intent has type
        // message/rfc822; the negative one opens the store page instead.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).clickMenuItem(ViewIds.menu_feedback);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("market://details?id=com.telbetor.skitrace", shadowOf(activity).getNextStartedActivity().getDataString());

        int[] items = {ViewIds.menu_quickStart, ViewIds.menu_about, ViewIds.menu_settings};
        Class<?>[] screens = {QuickStartActivity.class, AboutActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), nextStarted());
        }
        // A fresh menu is built and prepared to read item visibility; the scenario and exit items
        // are hidden.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(ViewIds.menu_scenario).isVisible());
        assertFalse(menu.findItem(ViewIds.menu_exit).isVisible());
    }

    @Test
    public void freeEditionRefusesToRecordPast50Km() throws Exception {
        // A stored run of 4 × 13,000 m = 52 km is above the free edition's 50 km, so recording is
        // refused.
        savedRun(13_000);
        start();
        tap(ViewIds.StartOrPauseRecording);
        assertEquals(activity.getString(StringResourceIds.free_version_expired_title), title(dialog()));
        assertEquals(RecordingState.IDLE, activity.localizationService.getTracker().getState());
        // Accepting the expiry dialog opens the store page and closes the main screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.telbetor.skitrace", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void welcomeOpensQuickStartAndRemindLaterHoldsTheSignInSuggestion() throws Exception {
        activity = TestSupport.startMain();
        // The positive welcome answer opens Quick Start instead of just closing the dialog.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(QuickStartActivity.class.getName(), nextStarted());
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        // Choosing later on the sign-in suggestion stores a remind date.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(activity.settings.getSuggestedSignInRemindDate());
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        // With the reminder pending, the third start shows no new dialog, so the latest dialog,
        // the one already answered, is no longer showing.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void recordingControlsFollowTheServiceState() throws Exception {
        start();
        View stop = activity.findViewById(ViewIds.StopRecording), lift = activity.findViewById(ViewIds.LiftRecording);
        // Stop and lift controls are disabled while idle, and both become enabled once recording
        // starts.
        assertFalse(stop.isEnabled() || lift.isEnabled());
        tap(ViewIds.StartOrPauseRecording);
        assertTrue(stop.isEnabled() && lift.isEnabled());
        tap(ViewIds.StartOrPauseRecording);
        // While paused, lift recording is disabled.
        assertFalse(lift.isEnabled());
        tap(ViewIds.StopRecording);
        // Declining the stop confirmation leaves the tracker paused.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(RecordingState.PAUSE, activity.localizationService.getTracker().getState());
    }
}
