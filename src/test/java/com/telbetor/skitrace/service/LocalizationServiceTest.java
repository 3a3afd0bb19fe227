/*
 * Robolectric tests that drive LocalizationService in two ways: recording commands posted to its
 * worker looper and GPS fixes simulated through the shadow LocationManager. They then check the
 * tracker's state and counters, the stored rows, the notification and the messages sent back to a
 * connected handler. setUp starts the service and reads its private worker looper by reflection.
 * It also connects a main-looper handler that copies every message into received. Each action is
 * followed by idle(). fix() moves one shared clock forward by 10 s per call, so fixes sent one
 * after another are always 10 s apart.
 */
package com.telbetor.skitrace.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telbetor.skitrace.Counters;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.AnnotatedPoint;
import com.telbetor.skitrace.path.GenericPath;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.TrackPoint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizationServiceTest {
    private LocalizationService service;
    private LocationTracker tracker;
    private LocationManager locationManager;
    private Looper worker;
    /**
     * Copies of every message sent to the connected handler, in arrival order; lastReceived
     * searches it.
     */
    private final List<Message> received = new ArrayList<Message>();
    /**
     * Clock for the fixes; fix() adds 10000 ms before each use.
     */
    private long time = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        Application app = TestSupport.freshApp();
        // The field is static, so it keeps its value across tests run in the same JVM; clearing it
        // makes each test begin with no handler.
        LocalizationService.mainHandler = null;
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turns GPS on in the shadow so the service has a provider to listen to; the connect test
        // expects exactly one listener.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = Robolectric.buildService(LocalizationService.class, new Intent(app, LocalizationService.class))
                .create().startCommand(0, 1).get();
        tracker = service.getTracker();
        // workerLooper is private, so reflection is the only way to reach the queue that idle()
        // has to drain.
        Field field = LocalizationService.class.getDeclaredField("workerLooper");
        field.setAccessible(true);
        worker = (Looper) field.get(service);
        service.connect(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is kept
                // rather than the original.
                received.add(Message.obtain(msg));
            }
        });
        // Runs the work queued by connect, so each test starts from a quiet state.
        idle();
    }

    /**
     * Drains the worker first and then the main looper, so anything the worker posts to the main
     * thread is delivered within the same call.
     */
    private void idle() {
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void post(ServiceEvent event) {
        service.postToWorker(event);
        idle();
    }

    /** A fix 10 s after the last one, at 12 m/s; east metres are turned into longitude. */
    private Location fix(double north, double east, double altitude) {
        // Six fixes therefore span 50 s, which is where the 50000 ms duration checks come from.
        time += 10000;
        Location location = TestSupport.fix(north, altitude, time, 12f);
        // Converts metres east to degrees at 78700 m per degree, e.g. east 300 gives 6.0 +
        // 0.00381.
        location.setLongitude(6.0 + east / 78700.0);
        return location;
    }

    private void send(Location location) {
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    /** count fixes from (north, east, altitude), each dNorth metres and dAltitude further. */
    private void ride(double north, double east, double altitude, double dNorth, double dAltitude, int count) {
        // For example, ride(0, 0, 2000, -120, -20, 6) goes from north 0 to -600 while the altitude
        // drops from 2000 to 1900.
        for (int i = 0; i < count; i++)
            send(fix(north + dNorth * i, east, altitude + dAltitude * i));
    }

    /**
     * Returns the latest message with the event's code, or null if there is none; callers then
     * read .obj, which fails on null.
     */
    private Message lastReceived(ServiceEvent event) {
        Message found = null;
        for (Message message : received)
            if (message.what == event.getCode())
                found = message;
        return found;
    }

    @Test
    public void startRecordingRecordsASlopeExecutionOnToday() throws Exception {
        post(ServiceEvent.START_RECORDING);
        ride(0, 0, 2000, -120, -20, 6);

        assertEquals(RecordingState.SLOPE_RECORDING, tracker.getState());
        Counters counters = tracker.getCounters();
        // Five steps of 120 m give about 600 m, so the length passes 500, and six fixes 10 s apart
        // give 50 s.
        assertTrue(counters.getLength() > 500 && counters.getDuration() == 50000);
        assertTrue(counters.getSpeed().getMax() == 12 && counters.getCalories() > 0);
        DatabaseManager database = service.getGateway();
        // Exactly one execution is stored for the day looked up with a null name.
        assertEquals(1, database.retrieveExecutionsOfDay(database.getDayByName((String) null), false).size());
        assertSame(tracker, lastReceived(ServiceEvent.LOCATION_INFO).obj);
        assertSame(tracker, lastReceived(ServiceEvent.UPDATE_STATUS).obj);
        assertTrue(lastReceived(ServiceEvent.PUSH_GENERIC_PATH_ADD).obj instanceof SlopeExecution);
    }

    @Test
    public void pauseRecordingPausesAndResumes() throws Exception {
        post(ServiceEvent.START_RECORDING);
        ride(0, 0, 2000, -120, -20, 6);
        GenericPath run = tracker.getCurrentPath();

        // PAUSE_RECORDING switches between the two states: the first post pauses and the second
        // resumes.
        post(ServiceEvent.PAUSE_RECORDING);
        assertEquals(RecordingState.PAUSE, tracker.getState());
        assertFalse(run.isRecordingOngoing());
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The paused state is shown in the title of the notification with id 1.
        assertTrue(shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE)
                .endsWith(service.getString(StringResourceIds.notify_paused)));

        post(ServiceEvent.PAUSE_RECORDING);
        assertEquals(RecordingState.SLOPE_RECORDING, tracker.getState());
        // Resuming records into a new path object rather than the paused one.
        assertNotSame(run, tracker.getCurrentPath());
    }

    @Test
    public void stopRecordingSavesTheRunAndTheNotificationGoes() throws Exception {
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        post(ServiceEvent.START_RECORDING);
        ride(0, 0, 2000, -120, -20, 6);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(1, shadowOf(notifications).size());
        GenericPath run = tracker.getCurrentPath();

        post(ServiceEvent.STOP_RECORDING);
        assertEquals(RecordingState.IDLE, tracker.getState());
        SlopeExecution saved = service.getGateway().loadSlopeExecution(run.getId(), true);
        // Six fixes were ridden, and the stored run holds 5 segments.
        assertEquals(5, saved.getSegments().size());
        assertEquals(run.getCounters().getLength(), saved.getCounters().getLength(), 0.01);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aRecordedRunAndItsDayGetTheSumOfItsSegmentsCalories() throws Exception {
        post(ServiceEvent.START_RECORDING);
        ride(0, 0, 2000, -120, -20, 6);
        GenericPath run = tracker.getCurrentPath();
        post(ServiceEvent.STOP_RECORDING);
        DatabaseManager database = service.getGateway();
        SlopeExecution saved = database.loadSlopeExecution(run.getId(), true);
        double sum = 0;
        TrackPoint previous = null;
        // Calories are summed over each consecutive pair of stored points, starting with the
        // second point.
        for (TrackPoint point : saved.getSegments()) {
            if (previous != null) sum += SlopeExecution.estimateCalories(previous, point, DatabaseManager.getStats());
            previous = point;
        }
        assertTrue(sum > 0);
        // Both the run and its day must total that sum, to within 1e-6.
        assertEquals(sum, saved.getCounters().getCalories(), 1e-6);
        assertEquals(sum, database.getDayByName((String) null).getCounters().getCalories(), 1e-6);
    }

    @Test
    public void liftRecordingSavesALiftThatIsRecognisedWhenRiddenAgain() throws Exception {
        post(ServiceEvent.START_RECORDING);
        post(ServiceEvent.START_LIFT_RECORDING);
        // The lift climbs from north 0 at 1500 m to north 600 at 1800 m.
        ride(0, 0, 1500, 120, 60, 6);
        post(ServiceEvent.STOP_LIFT_RECORDING);
        // The descent starts 300 m east of the lift's top.
        ride(600, 300, 1800, -120, -60, 6);
        post(ServiceEvent.STOP_RECORDING);
        SkiLift lift = service.getGateway().queryLifts(null, null, null, false).getFirst();
        assertEquals(1, lift.getRepetitions());
        // Its box, widened by a distance, holds the points near it and no others.
        assertTrue(lift.containsNear(TestSupport.point(300, 1650, 0, 4f), 10));
        assertFalse(lift.containsNear(TestSupport.point(3000, 1650, 0, 4f), 10));
        // Bearings are in radians from north; a point 30 m west of the middle of a lift going north
        // is 30 m from it.
        TrackPoint bottom = TestSupport.point(0, 1500, 0, 4f), top = TestSupport.point(600, 1500, 0, 4f);
        assertEquals(0, bottom.bearingTo(top), 1e-9);
        // The first argument is a longitude 30 m west of 6.0, and the latitude is that of north
        // 300, which is the lift's middle.
        assertEquals(30, new TrackPoint(6.0 - 30 / 78700.0, TestSupport.point(300, 0, 0, 0f).getLatitude(), 1500).distanceToSegment(bottom, top), 0.5);

        service.reset();
        post(ServiceEvent.START_RECORDING);
        // Fixes at north -120, 0, 120 and 240 follow the lift upward, so the tracker matches it
        // and its repetition count rises to 2.
        ride(-120, 0, 1440, 120, 60, 4);
        assertEquals(lift.getId(), tracker.getCurrentPath().getId());
        assertEquals(2, service.getGateway().loadSkiLift(lift.getId(), false).getRepetitions());

        // After a reset, a lift recorded in lift mode from the start and finished with the
        // recording still gets its resort looked for.
        post(ServiceEvent.STOP_RECORDING);
        service.reset();
        post(ServiceEvent.START_RECORDING);
        post(ServiceEvent.START_LIFT_RECORDING);
        ride(360, 0, 1680, 120, 60, 6);
        post(ServiceEvent.STOP_RECORDING);
        // Excludes the first lift by id so that only the one just recorded is found.
        long second = service.getGateway().queryLifts("_id <> ?", new String[] { String.valueOf(lift.getId()) }, null, false).getFirst().getId();
        assertEquals(1, service.getGateway().queryJobs("type = ? AND parameter = ?",
                new String[] { String.valueOf(JobType.EVALUATE_SKILIFT_RESORT.ordinal()), String.valueOf(second) }).size());
    }

    @Test
    public void deactivateReloadAndSetCountersReachTheTracker() throws Exception {
        DatabaseManager database = service.getGateway();
        SkiLift lift = new SkiLift(false);
        // A stored lift from north -2000 at 1500 m up to north -1400 at 1800 m, saved before
        // recording starts.
        for (int i = 0; i < 6; i++)
            lift.addPoint(TestSupport.point(-2000 + 120 * i, 1500 + 60 * i, time, 3f));
        database.savePath(lift, true, true, true, false);
        post(ServiceEvent.START_RECORDING);
        ride(0, 0, 2000, -120, -20, 6);
        GenericPath run = (GenericPath) lastReceived(ServiceEvent.PUSH_GENERIC_PATH_ADD).obj;
        // The two lift fixes arrive 610 s after the last fix of the run.
        time += 600000;
        // Two fixes on the lift's first points are enough for the stored lift to become the
        // current path.
        ride(-2000, 0, 1500, 120, 60, 2);
        GenericPath ridden = tracker.getCurrentPath();
        assertEquals(lift.getId(), ridden.getId());

        lift.setName("Chair");
        database.savePath(lift, true, false, false, false);
        service.reloadUserDataForLift(lift.getId());
        SlopeExecution stored = database.loadSlopeExecution(run.getId(), false);
        stored.setName("Valley run");
        database.savePath(stored, true, false, false, false);
        service.reloadUserDataForSlope(run.getId());
        // Names are checked only after the loopers have been drained.
        idle();
        assertEquals("Chair", ridden.getName());
        assertEquals("Valley run", run.getName());

        service.deactivateLift(lift.getId());
        service.deactivateSlope(run.getId());
        Counters counters = new Counters();
        service.setCounters(counters);
        idle();
        assertFalse(ridden.isActive());
        assertFalse(run.isActive());
        assertSame(counters, tracker.getCounters());
    }

    @Test
    public void connectListensToGpsWhenIdleAndDisconnectStops() throws Exception {
        // While no recording is running, connect alone registers one GPS listener.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        ride(0, 0, 2000, 0, 0, 1);
        assertNotNull(tracker.getLastLocation());
        assertSame(tracker, lastReceived(ServiceEvent.LOCATION_INFO).obj);

        post(ServiceEvent.DISCONNECT);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        AnnotatedPoint last = tracker.getLastLocation();
        // After DISCONNECT, a fix no longer reaches the tracker.
        ride(100, 0, 2000, 0, 0, 1);
        assertSame(last, tracker.getLastLocation());
    }

    @Test
    public void inaccurateFarAndTooFastFixesAreDroppedAndReportedAfterTenSeconds() throws Exception {
        post(ServiceEvent.START_RECORDING);
        ride(0, 0, 2000, -120, -20, 2);
        AnnotatedPoint last = tracker.getLastLocation();
        double length = tracker.getCounters().getLength();
        Location blurred = fix(-240, 0, 1960);
        blurred.setAccuracy(25f);
        // The last accepted fix was at north -120. This fix at 25 m accuracy is dropped, as the
        // assertSame below shows, yet the tracker is not yet flagged inaccurate.
        send(blurred);
        assertFalse(tracker.isInaccurate());
        // This fix lies 1000 m beyond the last accepted one, 20 s later.
        send(fix(-1120, 0, 1900));
        assertSame(last, tracker.getLastLocation());
        // This fix is 8880 m away, 30 s after the last accepted one; after it the flag is set and
        // the length has not changed.
        send(fix(-9000, 0, 1000));
        assertSame(last, tracker.getLastLocation());
        assertEquals(length, tracker.getCounters().getLength(), 0);
        assertTrue(tracker.isInaccurate());

        // This fix is 120 m from the last accepted one, 40 s later. It is accepted, which clears
        // the flag and adds to the length.
        send(fix(-240, 0, 1960));
        assertFalse(tracker.isInaccurate());
        assertTrue(tracker.getCounters().getLength() > length);
    }

    @Test
    public void countersStandStillWhilePausedAndSkipTheGap() throws Exception {
        post(ServiceEvent.START_RECORDING);
        ride(0, 0, 2000, -120, -20, 3);
        Counters counters = tracker.getCounters();
        double length = counters.getLength();
        post(ServiceEvent.PAUSE_RECORDING);
        ride(-360, 0, 1940, -120, -20, 3);
        // The paused fixes leave the length unchanged, and the duration stays at the 20 s of two
        // steps.
        assertEquals(length, counters.getLength(), 0);
        assertEquals(20000, counters.getDuration());

        post(ServiceEvent.PAUSE_RECORDING);
        ride(-720, 0, 1880, -120, -20, 3);
        // Only the two resumed steps are counted and the jump back to -720 is not, so both length
        // and duration exactly double.
        assertEquals(2 * length, counters.getLength(), 0.01);
        assertEquals(40000, counters.getDuration());
    }

    @Test
    public void aShortRunBetweenTwoLiftsIsDroppedWithItsCounters() throws Exception {
        post(ServiceEvent.START_RECORDING);
        post(ServiceEvent.START_LIFT_RECORDING);
        ride(0, 0, 1500, 120, 60, 6);
        post(ServiceEvent.STOP_LIFT_RECORDING);
        // Two short fixes eastward at the lift's top form a brief run that does give some length.
        send(fix(600, 40, 1790));
        send(fix(600, 70, 1780));
        assertTrue(tracker.getCounters().getLength() > 0);

        post(ServiceEvent.START_LIFT_RECORDING);
        ride(600, 120, 1780, 120, 60, 4);
        // Once the next lift starts, the counters are at exactly 0 and no slope execution is
        // stored.
        assertEquals(0, tracker.getCounters().getLength(), 0);
        assertEquals(0, service.getGateway().queryExecutions(null, null, null, false).size());
    }
}
