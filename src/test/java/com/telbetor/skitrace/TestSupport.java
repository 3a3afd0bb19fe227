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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.gui.MainActivity;
import com.telbetor.skitrace.path.TrackPoint;
import com.telbetor.skitrace.service.LocalizationService;

import java.lang.reflect.Field;

/** Test helpers: a fresh application context for the app's static singletons, and GPS fixes. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Clears the singletons a previous test's application left behind, then sets the new context. */
    public static Application freshApp() throws Exception {
        for (String name : new String[] {"instance", "globalInstance", "stats", "daysByName"}) {
            Field field = DatabaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field days = DatabaseManager.class.getDeclaredField("daysById");
        days.setAccessible(true);
        ((java.util.Map<?, ?>) days.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.setContext(app);
        return app;
    }

    /** A GPS fix; metres north of the start point are turned into latitude. */
    public static Location fix(double northMetres, double altitude, long time, float speed) {
        Location location = new Location("gps");
        location.setLatitude(45.0 + northMetres / 111195.0);
        location.setLongitude(6.0);
        location.setAltitude(altitude);
        location.setTime(time);
        location.setSpeed(speed);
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
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent intent = new Intent(app, LocalizationService.class);
        LocalizationService service = Robolectric.buildService(LocalizationService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalizationService.class), service.onBind(intent));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progressRow = activity.findViewById(ViewIds.MainProgressRow);
        long deadline = System.currentTimeMillis() + 20000;
        while (progressRow.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            idle();
            Thread.yield();
        }
        idle();
        return activity;
    }

    /** Runs what the service's worker thread and the main thread have queued, both ways. */
    public static void idle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
