/*
 * Robolectric tests of the software update path. A ReplacementServer answers gateway requests with
 * a chosen update level, and the tests check how that answer is stored and which dialog
 * MainActivity shows. The first test runs the whole path through LocalizationService jobs, handing
 * the screen's uiHandler to the service through a private static field. The second test builds
 * each answer directly and presses each level's buttons. After every test the server is stopped
 * and the field is cleared.
 */
package com.telbetor.skitrace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.CrashHandler;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.server.GatewayRequest;
import com.telbetor.skitrace.server.SoftwareUpdateConfig;
import com.telbetor.skitrace.server.UpdateLevel;
import com.telbetor.skitrace.service.LocalizationService;
import com.telbetor.skitrace.stub.ReplacementServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The update level the server announces, from the gateway job to the main screen's dialog. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {
    private Application app;
    private ReplacementServer server;
    /**
     * Set by the first test, or by show(), which replaces it with a new screen on each call.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        server = ReplacementServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The field is static, hence the null target; clearing it drops the last screen's handler.
        mainHandler().set(null, null);
    }

    private static Field mainHandler() throws Exception {
        Field field = LocalizationService.class.getDeclaredField("mainHandler");
        field.setAccessible(true);
        return field;
    }

    private AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Running the looper after each click lets any posted work finish before the caller checks
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void serverUpdateLevelReachesTheUpdateDialog() throws Exception {
        server.level = UpdateLevel.UPDATE_SUGGESTED;
        server.message = "Version two is out";
        // Validity 600 later shows up as the gateway refresh job's sleep, checked as above 500.
        server.validity = 600;
        LocalizationService service = TestSupport.startServiceForJobs(app);
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        mainHandler().set(null, activity.uiHandler); // as the service's CONNECT does for the main screen
        // Even over two passes, the server should see only one request, as asserted below.
        TestSupport.runJobs();
        TestSupport.runJobs();

        assertEquals(1, server.requests.size());
        assertEquals(UpdateLevel.UPDATE_SUGGESTED, SoftwareUpdateConfig.load(app).getUpdateLevel());
        assertEquals(UpdateLevel.UPDATE_SUGGESTED, service.getLicenseInfo().getUpdateLevel());
        assertEquals(600, DatabaseManager.getStats().getGatewayInfoValidity());
        DatabaseManager jobs = service.getGateway();
        assertTrue(jobs.queryJobs("type = ?", new String[] { "" + JobType.GATEWAY_INFO_REFRESH.ordinal() }).get(0).getSleepTime() > 500);
        // A suggested update is shown again in two hours.
        assertTrue(jobs.queryJobs("type = ?", new String[] { "" + JobType.SOFTWARE_UPDATE_DISPLAY.ordinal() }).get(0).getSleepTime() > 7000);

        // The dialog arrives through work posted to the screen's handler, and this idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(StringResourceIds.update_suggested), shadowOf(dialog).getTitle().toString());
        assertEquals("Version two is out", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The positive button finishes the screen and starts a view of the app's store page.
        assertEquals("market://details?id=com.telbetor.skitrace", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The dialog a fresh main screen shows for the server's answer at that level. */
    private AlertDialog show(UpdateLevel level) throws Exception {
        server.level = level;
        // This is the request the gateway job sends, here with empty stats. It is fetched from
        // request.getUrl(), which the server started in setUp answers.
        GatewayRequest request = new GatewayRequest(DatabaseManager.getStats(), new JSONObject(), CrashHandler.getExceptionDir(app, false));
        SoftwareUpdateConfig config = new SoftwareUpdateConfig(AppUtils.fetchUrl(request.getUrl(), request.buildParams()));
        // The reply must pass the check against the request's ID plus one before the config is
        // used.
        assertTrue(config.checkRequestId(request.getRequestId() + 1));
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.showUpdateDialog(config);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateDialogButtonsFollowTheLevel() throws Exception {
        // The manager is created before show() reads DatabaseManager.getStats().
        DatabaseManager.getInstance(app);
        AlertDialog dialog = click(show(UpdateLevel.UPDATE_INFO), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(StringResourceIds.update_info), shadowOf(dialog).getTitle().toString());
        // At the information level, the positive button closes the dialog and the screen stays
        // open.
        assertFalse(dialog.isShowing() || activity.isFinishing());

        dialog = show(UpdateLevel.UPDATE_FORCED_OR_ISOLATED);
        // At this level the negative button reads update_isolate, and pressing it keeps the screen
        // open.
        assertEquals(activity.getString(StringResourceIds.update_isolate), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing() || activity.isFinishing());

        // A forced update's negative button finishes the screen without starting another activity.
        dialog = click(show(UpdateLevel.UPDATE_FORCED), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(StringResourceIds.update_forced), shadowOf(dialog).getTitle().toString());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Cancelling a forced dialog also finishes the new screen that show() created.
        show(UpdateLevel.UPDATE_FORCED).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
