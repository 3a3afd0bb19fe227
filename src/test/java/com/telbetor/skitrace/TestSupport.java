package com.telbetor.skitrace;

import android.app.Application;
import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.TrackPoint;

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
}
