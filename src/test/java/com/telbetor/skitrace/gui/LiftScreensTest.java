/*
 * Robolectric tests for the lift page and the lift edit page, run against a stored chairlift that
 * setUp builds from three points. Each test opens the lift page with the same localId and isGlobal
 * extras the main screen uses. The edit page is opened with the intent the Edit button starts for
 * a result. Edits are committed by pressing Back, and the tests then reload the lift from the
 * database to check what was saved. AsyncTask work runs inline and the main looper is idled, so
 * resort searches and dialog actions finish before assertions. Dialogs are read through
 * ShadowAlertDialog.
 */
package com.telbetor.skitrace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.telbetor.skitrace.Drawables;
import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.Job;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.LiftType;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LiftScreensTest {
    /**
     * Shared by setUp, the helpers and the tests. Each test uses it to store fixtures and to
     * reload what the screens saved.
     */
    private DatabaseManager database;
    /**
     * The stored lift; its id, set by savePath in setUp, is what every screen in this class is
     * opened with.
     */
    private SkiLift lift;

    /** A stored 4-seat chairlift "Eagle", 600 m north and 200 m up from 1500 m. */
    @Before
    public void setUp() throws Exception {
        database = DatabaseManager.getInstance(TestSupport.freshApp());
        lift = new SkiLift(false);
        for (int i = 0; i < 3; i++)
            lift.addPoint(TestSupport.point(300 * i, 1500 + 100 * i, 1000L + 60000L * i, 4f));
        lift.setName("Eagle");
        // The view test shows type code 3 as "Chairlift". The clamping test shows that this type
        // allows up to 8 places, so 4 is in range.
        lift.setType(3);
        lift.setPlacesNumber(4);
        // Saved before any screen opens, so lift.getId() is the id the screens load.
        database.savePath(lift, true, true, true, false);
        // The resort searches run their background part on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Region storeResort(String name) {
        Region resort = new Region(false);
        resort.setName(name);
        resort.setLocality("Village");
        resort.setCountryCode("FR");
        // The resort takes its data from the lift's points. This is what lets
        // resortFoundNearbyIsAttachedOnBack find it as a nearby resort.
        resort.updateFrom(lift);
        // Stored so the resort gets an id that a lift can refer to and tests can compare.
        database.saveResort(resort);
        return resort;
    }

    /** Opened the way the main screen's lift list does (LiftClickListener). */
    private LiftViewActivity openLift() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiftViewActivity.class)
                .putExtra("localId", lift.getId()).putExtra("isGlobal", false);
        return Robolectric.buildActivity(LiftViewActivity.class, intent).setup().get();
    }

    /** Taps Edit on the lift page and opens the edit page it asks for. */
    private LiftEditActivity openEdit() {
        LiftViewActivity view = openLift();
        view.findViewById(ViewIds.LiftEdit).performClick();
        // The edit page is built from the very intent the lift page started, so it gets whatever
        // extras the Edit button puts in.
        Intent intent = shadowOf(view).getNextStartedActivityForResult().intent;
        LiftEditActivity edit = Robolectric.buildActivity(LiftEditActivity.class, intent).setup().get();
        // Runs work posted to the main thread during setup, so the edit fields are filled before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    private static String text(Activity activity, int id) {
        // Casts to TextView, so the id must name a TextView or a subclass such as EditText.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void touchResorts(LiftEditActivity edit) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5, 5) on the resort spinner is enough to start the resort
        // search checked by the resort tests.
        edit.findViewById(ViewIds.LiftResortSpinner).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling delivers the search results posted to the main thread. The background part
        // already ran inline because of the executor set in setUp.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Focus moves from the places field to the name field, which checks the places. */
    private static void leavePlaces(Activity activity) {
        // Order matters: the places field must hold focus first, so that moving focus to the name
        // field makes it lose focus and run its check.
        activity.findViewById(ViewIds.LiftPlacesNbEdit).requestFocus();
        activity.findViewById(ViewIds.LiftNameEdit).requestFocus();
    }

    @Test
    public void liftViewShowsItsFields() throws Exception {
        // The lift is saved again with its resort, so the page can show "Top (FR)" from the
        // resort's name and country code.
        lift.setResort(storeResort("Top"));
        database.savePath(lift, true, false, false, false);
        LiftViewActivity view = openLift();
        assertEquals("Eagle", text(view, ViewIds.LiftName));
        assertEquals("Chairlift", text(view, ViewIds.LiftType));
        assertEquals(lift.getCounters().formatDuration(), text(view, ViewIds.LiftDuration));
        assertEquals(Math.round(lift.getCounters().getLength()) + " m", text(view, ViewIds.LiftLength));
        // Start and end altitudes come from the first and last points, 1500 and 1700 m; the
        // vertical length is their difference, 200 m.
        assertEquals("1500 m", text(view, ViewIds.LiftAltitudeStart));
        assertEquals("1700 m", text(view, ViewIds.LiftAltitudeEnd));
        assertEquals("200 m", text(view, ViewIds.LiftVerticalLength));
        assertEquals("4", text(view, ViewIds.LiftPlaces));
        assertEquals("Top (FR)", text(view, ViewIds.LiftResort));
        assertEquals(lift.formatTime(true), text(view, ViewIds.LiftTime));
    }

    @Test
    public void editChangesTypeNameAndPlacesKeptInRangeAndUnknownHidesPlaces() throws Exception {
        // Signed in, so each edit is queued for upload, whether or not the resort changed.
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
                AccessToken.createFromExistingAccessToken("token", new Date(System.currentTimeMillis() + 3600000L), null, null, null), null);
        // The session's token expires an hour (3600000 ms) after now, so it is still valid for the
        // whole test.
        DatabaseManager.getStats().updateFacebookSession(Session.getActiveSession());
        LiftEditActivity edit = openEdit();
        DatabaseManager.getStats().setRemotelyLoggedIn(true);
        assertEquals("Eagle", text(edit, ViewIds.LiftNameEdit));
        assertEquals("4", text(edit, ViewIds.LiftPlacesNbEdit));
        ((Spinner) edit.findViewById(ViewIds.LiftTypeSpinner)).setSelection(6);
        setText(edit, ViewIds.LiftNameEdit, "Cabin");
        // One place is under a gondola's minimum of 2, so leaving the field raises it to 2.
        setText(edit, ViewIds.LiftPlacesNbEdit, "1");
        leavePlaces(edit);
        // A gondola takes 2 to 100 places.
        assertEquals("2", text(edit, ViewIds.LiftPlacesNbEdit));
        // Back saves the edits; the lift is then reloaded from the database rather than read from
        // the screen.
        edit.onBackPressed();
        SkiLift saved = database.loadSkiLift(lift.getId(), false);
        assertEquals("Gondola", saved.getTypeName());
        assertEquals("Cabin", saved.getName());
        assertEquals(2, saved.getPlacesNumber());
        // Selects jobs by the ordinal of SKILIFT_SYNCUP; the first one must carry this lift's id
        // as its parameter.
        assertEquals(lift.getId(), database.queryJobs("type = ?", new String[] { String.valueOf(JobType.SKILIFT_SYNCUP.ordinal()) }).getFirst().getParameter());
        // Clears the session, so the second edit below runs signed out.
        Session.setActiveSession(null);
        // Each lift gets the icon of the largest size its places reach.
        assertEquals(Drawables.ic_gondola10, LiftType.GONDOLA_LIFT.getIconResource(10));
        // 25 places reach the 20-place size but not the 30-place one, so the 20 icon is chosen.
        assertEquals(Drawables.ic_gondola20, LiftType.GONDOLA_LIFT.getIconResource(25));
        assertEquals(Drawables.ic_gondola30, LiftType.GONDOLA_LIFT.getIconResource(30));
        assertEquals(Drawables.ic_tramway30, LiftType.AERIAL_TRAMWAY.getIconResource(30));
        assertEquals(Drawables.ic_tramway60, LiftType.AERIAL_TRAMWAY.getIconResource(60));

        edit = openEdit();
        ((Spinner) edit.findViewById(ViewIds.LiftTypeSpinner)).setSelection(0);
        leavePlaces(edit);
        assertEquals(View.GONE, edit.findViewById(ViewIds.LiftPlacesNbEdit).getVisibility());
        assertEquals(View.GONE, edit.findViewById(ViewIds.LiftPlacesNbEditLb).getVisibility());
        edit.onBackPressed();
        assertEquals(0, database.loadSkiLift(lift.getId(), false).getPlacesNumber());
    }

    @Test
    public void emptyNameFallsBackToTheGenericLabelAndPlacesAreClampedOnSave() throws Exception {
        LiftEditActivity edit = openEdit();
        // A blank name is stored as no name, so the lift page shows the generic "Lift #" label
        // followed by the lift's time.
        setText(edit, ViewIds.LiftNameEdit, "  ");
        // Above a chairlift's 8 places, and text that is no number, both give the maximum.
        setText(edit, ViewIds.LiftPlacesNbEdit, "12");
        edit.onBackPressed();
        // 12 is above the chairlift maximum, so 8 is saved.
        assertEquals(8, database.loadSkiLift(lift.getId(), false).getPlacesNumber());
        assertEquals("Lift #" + lift.getTime(), text(openLift(), ViewIds.LiftName));

        edit = openEdit();
        // "x" does not parse as a number. After switching to the type at index 2, the saved value
        // is that type's maximum of 2.
        setText(edit, ViewIds.LiftPlacesNbEdit, "x");
        ((Spinner) edit.findViewById(ViewIds.LiftTypeSpinner)).setSelection(2);
        edit.onBackPressed();
        assertEquals(2, database.loadSkiLift(lift.getId(), false).getPlacesNumber());
    }

    @Test
    public void resortFoundNearbyIsAttachedOnBack() throws Exception {
        Region top = storeResort("Top");
        LiftEditActivity edit = openEdit();
        touchResorts(edit);
        Spinner resorts = (Spinner) edit.findViewById(ViewIds.LiftResortSpinner);
        // Only the resort stored by this test is offered, because its area came from this lift's
        // points.
        assertEquals(1, resorts.getCount());
        edit.onBackPressed();
        assertEquals(top.getId(), database.loadSkiLift(lift.getId(), false).getResort().getId());
        // Besides attaching the resort, Back returns a result flagging that the resort changed,
        // for the screen that opened the edit page.
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("ResortUpdated", false));
    }


    @Test
    @Config(shadows = TestSupport.SharedGeocoder.class)
    public void resortFoundByAddressIsStoredAndAttached() throws Exception {
        Address address = new Address(Locale.FRANCE);
        address.setLocality("Hamlet");
        address.setCountryCode("FR");
        // No resort is stored in this test, so the only choice offered is made from this address
        // and labelled "Hamlet (FR)".
        TestSupport.SharedGeocoder.addresses = Collections.singletonList(address);
        LiftEditActivity edit = openEdit();
        touchResorts(edit);
        assertEquals("Hamlet (FR)", ((Spinner) edit.findViewById(ViewIds.LiftResortSpinner)).getSelectedItem().toString());
        edit.onBackPressed();
        Region resort = database.loadSkiLift(lift.getId(), false).getResort();
        assertEquals("Hamlet", resort.getLocality());
        // A non-zero id shows that Back stored the new resort before attaching it.
        assertTrue(resort.getId() != 0);
    }

    @Test
    public void resortIsRenamed() throws Exception {
        lift.setResort(storeResort("Top"));
        database.savePath(lift, true, false, false, false);
        LiftEditActivity edit = openEdit();
        // Renaming is available here because the lift already has a resort.
        assertTrue(edit.findViewById(ViewIds.LiftResortEdit).isEnabled());
        edit.findViewById(ViewIds.LiftResortEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The rename dialog's view is an EditText filled with the current resort name.
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals("Top", name.getText().toString());
        // The surrounding spaces are trimmed, so "Summit" is stored.
        name.setText(" Summit ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the rename posted by the OK button finish before the resort is reloaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Summit", database.getResort(lift.getResort().getId()).getName());
    }

    @Test
    public void deleteAsksThenRemovesTheLiftAndRecalculatesItsResort() throws Exception {
        Region top = storeResort("Top");
        lift.setResort(top);
        database.savePath(lift, true, false, false, false);
        LiftViewActivity view = openLift();
        view.findViewById(ViewIds.LiftDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirmation names the lift being deleted.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Eagle"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(view.isFinishing());
        assertTrue(shadowOf(view).getResultIntent().getBooleanExtra("ItemDeleted", false));
        // The lift is gone, and the resort it belonged to lists no lifts.
        assertNull(database.loadSkiLift(lift.getId(), false));
        assertEquals(0, database.retrieveLiftsOfResort(top, false).size());
        // Nobody is signed in, so only the resort recalculation is queued, not a lift sync.
        Job job = database.queryJobs("", null).getFirst();
        assertEquals(1, database.queryJobs("", null).size());
        assertEquals(JobType.RECALCULATE_RESORT, job.getType());
        assertEquals(top.getId(), job.getParameter());
    }
}
