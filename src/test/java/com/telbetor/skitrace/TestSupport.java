package com.telbetor.skitrace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.database.JobRunner;
import com.telbetor.skitrace.gui.MainActivity;
import com.telbetor.skitrace.path.TrackPoint;
import com.telbetor.skitrace.service.LocalizationService;

import java.lang.reflect.Field;
import java.util.List;

/** Test helpers: a fresh application context for the app's static singletons, and GPS fixes. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Clears the singletons a previous test's application left behind, then sets the new context. */
    public static Application freshApp() throws Exception {
        // Job runners of earlier tests' services end at their next wait; jobs an upgrade queued go.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof JobRunner) {
                thread.interrupt();
                // The join gives up after 10 s, so a runner that does not stop cannot hang the
                // test.
                thread.join(10000);
            }
        // These are static fields that outlive the application of an earlier test in the same JVM.
        // A renamed field fails here with NoSuchFieldException.
        Field pending = DatabaseManager.class.getDeclaredField("pendingJobs");
        pending.setAccessible(true);
        ((List<?>) pending.get(null)).clear();
        // Nulled so that nothing built for the previous application is reused.
        for (String name : new String[] {"instance", "globalInstance", "stats", "daysByName"}) {
            Field field = DatabaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field days = DatabaseManager.class.getDeclaredField("daysById");
        days.setAccessible(true);
        ((java.util.Map<?, ?>) days.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        // The new context is set only after the old state is gone.
        AppUtils.setContext(app);
        return app;
    }

    /**
     * Creates the service as the host does; the job runner it starts makes its first pass and is
     * stopped at its wait, so that each further pass is made by runJobs.
     */
    public static LocalizationService startServiceForJobs(Application app) throws Exception {
        Intent intent = new Intent(app, LocalizationService.class);
        // Start flags 0 and start id 1, as on a first start.
        LocalizationService service = Robolectric.buildService(LocalizationService.class, intent).create()
                .startCommand(0, 1).get();
        // The runner's first pass runs here; it is then interrupted at its wait so it does no
        // further passes on its own.
        stopAtWait(jobRunner());
        return service;
    }

    /** One pass of the service's job runner over the jobs due, on a thread of its own. */
    public static void runJobs() throws Exception {
        // A Thread can be started only once, so each further pass runs the same runner as a
        // Runnable on a new thread.
        Thread pass = new Thread(jobRunner());
        pass.start();
        stopAtWait(pass);
    }

    /** Waits until the thread is in the runner's wait between passes, where an interrupt ends run(). */
    private static void stopAtWait(Thread thread) throws Exception {
        // Polls for up to about 10 s (1000 × 10 ms) and interrupts anyway if the wait is never
        // reached.
        for (int i = 0; i < 1000; i++) {
            StackTraceElement[] stack = thread.getStackTrace();
            // Only a wait called directly from a JobRunner frame counts; a wait inside a job does
            // not.
            if (stack.length > 1 && stack[0].getMethodName().equals("wait")
                    && stack[1].getClassName().equals(JobRunner.class.getName()))
                break;
            Thread.sleep(10);
        }
        thread.interrupt();
        thread.join(10000);
    }

    private static JobRunner jobRunner() throws Exception {
        Field field = DatabaseManager.class.getDeclaredField("jobsRunner");
        field.setAccessible(true);
        return (JobRunner) field.get(DatabaseManager.getInstance(null));
    }

    /** A GPS fix; metres north of the start point are turned into latitude. */
    public static Location fix(double northMetres, double altitude, long time, float speed) {
        Location location = new Location("gps");
        // 111195 m is taken as one degree of latitude, so 500 m north gives about 45.0045°.
        location.setLatitude(45.0 + northMetres / 111195.0);
        location.setLongitude(6.0);
        location.setAltitude(altitude);
        location.setTime(time);
        location.setSpeed(speed);
        // Every fix has the same 3 m accuracy and a bearing of 0, due north.
        location.setAccuracy(3f);
        location.setBearing(0f);
        return location;
    }

    public static TrackPoint point(double northMetres, double altitude, long time, float speed) {
        return new TrackPoint(fix(northMetres, altitude, time, speed));
    }

    /** Plays the host: creates the recording service, registers its binder, then runs MainActivity until it is bound. */
    public static MainActivity startMain() throws Exception {
        Application app = freshApp();
        // GPS is enabled before the service is created.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent intent = new Intent(app, LocalizationService.class);
        LocalizationService service = Robolectric.buildService(LocalizationService.class, intent).create().startCommand(0, 1).get();
        // Registering this binder makes the activity's bindService reach this service instance
        // instead of creating another.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalizationService.class), service.onBind(intent));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progressRow = activity.findViewById(ViewIds.MainProgressRow);
        // The wait lasts at most 20 s; after that the activity is returned even if the progress
        // row still shows.
        long deadline = System.currentTimeMillis() + 20000;
        while (progressRow.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            idle();
            // Lets the service's own threads get CPU time between idles.
            Thread.yield();
        }
        idle();
        return activity;
    }

    /** Runs what the service's worker thread and the main thread have queued, both ways. */
    public static void idle() {
        // Three rounds let a message posted from one looper to the other, and the reply to it, be
        // run.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Robolectric's Geocoder answers what a test set on that one instance; the app makes one per lookup. */
    @Implements(Geocoder.class)
    public static class SharedGeocoder {
        /**
         * Must be set before any lookup; while it is null, getFromLocation throws.
         */
        public static List<Address> addresses;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so code that checks for one goes on to make lookups.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns at most maxResults addresses, as a view over the shared list.
            return addresses.subList(0, Math.min(maxResults, addresses.size()));
        }
    }
}
