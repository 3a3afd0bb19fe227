/*
 * Robolectric tests of the settings screen against the "UserPreferences" shared preferences. Each
 * test opens SettingsActivity over a fresh app and drives its radio buttons, check boxes and
 * weight field. It then leaves through pause, stop and destroy and reads back what was stored.
 * Weight is shown in the chosen unit but stored in kilograms, so switching units converts the
 * field in place. One test also checks that an open Facebook session is stored and that server
 * jobs are queued for it.
 */
package com.telbetor.skitrace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.telbetor.skitrace.MeasurementSystem;
import com.telbetor.skitrace.Sport;
import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.service.LocalizationService;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    /**
     * Kept so that leave() can take the same activity through its teardown.
     */
    private ActivityController<SettingsActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        // Clearing the active session makes every test start signed out, which the sign-in warning
        // relies on.
        Session.setActiveSession(null);
    }

    private SettingsActivity open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        return controller.get();
    }

    private void leave() {
        // Changes are written somewhere in this teardown, so prefs() read after it see them.
        controller.pause().stop().destroy();
    }

    private SharedPreferences prefs() {
        // Read straight from the file rather than through UserSettings, so the stored keys and
        // encodings are what gets checked.
        return app.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
    }

    private void click(SettingsActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int jobs(JobType type) {
        // Counts queued jobs of one type; the type column holds the enum ordinal, passed as text.
        return DatabaseManager.getInstance(app).queryJobs("type = ?", new String[] {"" + type.ordinal()}).size();
    }

    @Test
    public void storedValuesAreShownAndChangesSavedOnLeaving() {
        UserSettings stored = new UserSettings(app);
        stored.setWeight(63);
        stored.setInternetConnectionOverWifiOnly(false);
        // Only weight 63 and wifi-only false are stored. The other settings keep their defaults,
        // which show below as ski, metric, male and both boxes checked.
        stored.save();
        SettingsActivity activity = open();
        assertTrue(((RadioButton) activity.findViewById(ViewIds.DefaultSport_Ski)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(ViewIds.MU_MetricSystem)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(ViewIds.Gender_Male)).isChecked());
        // Under the metric default, the stored 63 kg appears as typed text.
        assertEquals("63", text(activity, ViewIds.settings_Weight));
        assertTrue(((CheckBox) activity.findViewById(ViewIds.settings_NotifyWhileRecording)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(ViewIds.settings_AutoDetectRisingPaths)).isChecked());

        click(activity, ViewIds.DefaultSport_Snowboard);
        click(activity, ViewIds.MU_ImperialSystem);
        click(activity, ViewIds.Gender_Female);
        ((EditText) activity.findViewById(ViewIds.settings_Weight)).setText("150");
        // Wifi-only was stored as false, so this click turns it on.
        click(activity, ViewIds.settings_ConnectionOnlyWhenWifiAvailable);
        click(activity, ViewIds.settings_NotifyWhileRecording);
        click(activity, ViewIds.settings_AutoDetectRisingPaths);
        leave();

        assertEquals(Sport.SNOWBOARD.ordinal(), prefs().getInt("Sport", -1));
        assertEquals("imperial", prefs().getString("MeasurementSystem", null));
        assertEquals("female", prefs().getString("Gender", null));
        // 150 lb times about 0.4536 is 68.04, stored as 68 kg.
        assertEquals(68, prefs().getInt("Weight", 0));
        assertTrue(prefs().getBoolean("InternetConnectionOverWifiOnly", false));
        assertFalse(prefs().getBoolean("NotificationDuringRecording", true));
        assertFalse(prefs().getBoolean("AutoDetectRisingPathsEnabled", true));
    }

    @Test
    public void switchingUnitsConvertsWeightAndAutoDetectWarnsWhenNotSignedIn() {
        SettingsActivity activity = open();
        click(activity, ViewIds.MU_ImperialSystem);
        // The default 80 kg times about 2.2046 is 176.37, shown as 176 lb. Switching back, 176 lb
        // is 79.83 kg, shown as 80.
        assertEquals("176", text(activity, ViewIds.settings_Weight));
        assertEquals("lb", text(activity, ViewIds.settings_WeightMU));
        click(activity, ViewIds.MU_MetricSystem);
        assertEquals("80", text(activity, ViewIds.settings_Weight));
        assertEquals("Kg", text(activity, ViewIds.settings_WeightMU));

        // Checked by default: unchecking it warns of nothing, checking it again does.
        click(activity, ViewIds.settings_AutoDetectRisingPaths);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(activity, ViewIds.settings_AutoDetectRisingPaths);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The warning appears because there is no open session, which setUp ensures.
        assertEquals("Sign-in required", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void unreadableWeightIsResetOnSwitchAndSavedAsZero() {
        SettingsActivity activity = open();
        EditText weight = (EditText) activity.findViewById(ViewIds.settings_Weight);
        // An empty field cannot be read as a number, so the unit switch writes 0 instead of
        // converting.
        weight.setText("");
        click(activity, ViewIds.MU_ImperialSystem);
        assertEquals("0", weight.getText().toString());
        weight.setText("heavy");
        leave();
        // Unreadable text on leaving is saved as weight 0, while the earlier unit switch is still
        // stored.
        assertEquals(0, prefs().getInt("Weight", -1));
        assertEquals(MeasurementSystem.IMPERIAL, new UserSettings(app).getMeasurementSystem());
    }

    @Test
    public void openedSessionIsStoredAndSessionCheckAndSignJobsScheduled() throws Exception {
        // The service starts the job runner that sign jobs wake; stopping its thread keeps the
        // queue as the screen left it.
        Robolectric.buildService(LocalizationService.class).create();
        // The runner thread is private, so reflection reads it from the DatabaseManager instance.
        Field runnerField = DatabaseManager.class.getDeclaredField("jobsRunner");
        runnerField.setAccessible(true);
        Thread runner = (Thread) runnerField.get(DatabaseManager.getInstance(app));
        // Interrupting and then joining for up to 10 s ends the runner. The test fails if it is
        // still alive, since a running runner could take the jobs counted below.
        runner.interrupt();
        runner.join(10000);
        assertFalse(runner.isAlive());

        // One hour ahead, so the token is still valid when the screen reads it.
        Date expires = new Date(System.currentTimeMillis() + 3600000L);
        Session.openActiveSessionWithAccessToken(app,
                AccessToken.createFromExistingAccessToken("token-1", expires, null, null, null), null);
        open();
        // Lets session work posted to the main thread finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The token text and its expiry in milliseconds are each stored under their own key.
        assertEquals("token-1", prefs().getString("FacebookAccessTokenData", null));
        assertEquals(expires.getTime(), prefs().getLong("FacebookAccessTokenExpires", 0));
        assertTrue(DatabaseManager.getStats().isFacebookLoggedIn());
        // Opening the screen with a live session queues exactly one job of each type.
        assertEquals(1, jobs(JobType.CHECK_USER_SESSION));
        assertEquals(1, jobs(JobType.REMOTE_SIGN));
    }
}
