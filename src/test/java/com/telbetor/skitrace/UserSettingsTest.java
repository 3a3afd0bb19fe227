/*
 * Checks UserSettings against the SharedPreferences file named UserPreferences. Values set and
 * saved must come back in a new instance, and distance and speed must format correctly in metric
 * and imperial. Calories must not change with the unit system, and preferences from an older
 * version must be migrated on load. Each test takes a fresh application from TestSupport.freshApp.
 */
package com.telbetor.skitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    /**
     * Opens the same file the settings write, so a test can check the stored form directly.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void preferencesAreSavedAndReloaded() {
        UserSettings settings = new UserSettings(app);
        // A first start keeps the defaults of the fields loaded after the new device id.
        assertEquals(12 * 60 * 60, settings.getGatewayInfoValidity());
        assertTrue(settings.isAutoDetectRisingPathsEnabled());
        settings.setMeasurementSystem(MeasurementSystem.IMPERIAL);
        settings.setGender(Gender.FEMALE);
        settings.setWeight(63);
        settings.setSport(Sport.SNOWBOARD);
        settings.setInternetConnectionOverWifiOnly(true);
        settings.save();
        // The measurement system is stored by its lowercase name, not by its ordinal.
        assertEquals("imperial", prefs().getString("MeasurementSystem", null));

        UserSettings reloaded = new UserSettings(app);
        assertEquals(MeasurementSystem.IMPERIAL, reloaded.getMeasurementSystem());
        assertEquals(Gender.FEMALE, reloaded.getGender());
        assertEquals(63, reloaded.getWeight());
        // The weight stays 63 kg internally but displays as 139 in imperial, since 63 × 2.2046 ≈
        // 138.9 is rounded rather than truncated.
        assertEquals(139, reloaded.getDisplayWeight());
        assertEquals(Sport.SNOWBOARD, reloaded.getSport());
        assertEquals(true, reloaded.isInternetConnectionOverWifiOnly());
        // The device id made on first start is saved and reused, not made again.
        assertEquals(settings.getDeviceId(), reloaded.getDeviceId());
    }

    @Test
    public void distanceAndSpeedAreFormattedInBothSystems() {
        UserSettings settings = new UserSettings(app);
        assertEquals(MeasurementSystem.METRIC, settings.getMeasurementSystem());
        // 2500 m switches to kilometres with two decimals (2.50 Km), while 500 m stays in metres.
        assertEquals("2.50 Km", settings.formatDistance(2500) + " " + settings.getDistanceUnit(2500));
        assertEquals("500 m", settings.formatDistance(500) + " " + settings.getDistanceUnit(500));
        // 10 m/s × 3.6 gives 36 Km/h.
        assertEquals("36 Km/h", settings.formatSpeed(10) + " " + settings.getSpeedUnit());

        settings.setMeasurementSystem(MeasurementSystem.IMPERIAL);
        // 500 m / 0.3048 ≈ 1640.4 ft, shown as 1640, and 3218.688 m is exactly 2 miles.
        assertEquals("1640 ft", settings.formatDistance(500) + " " + settings.getDistanceUnit(500));
        assertEquals("2.00 mi", settings.formatDistance(3218.688) + " " + settings.getDistanceUnit(3218.688));
        // 10 m/s × 2.2369 ≈ 22.4 mph, shown as 22.
        assertEquals("22 mph", settings.formatSpeed(10) + " " + settings.getSpeedUnit());
    }

    @Test
    public void caloriesUseTheWeightInKilogramsWhateverTheUnits() {
        UserSettings settings = new UserSettings(app);
        settings.setWeight(80);
        // The two points are 100 m apart going south and 10 m lower, one hour apart, both at 5
        // m/s.
        com.telbetor.skitrace.path.TrackPoint a = TestSupport.point(0, 2000, 0, 5f);
        com.telbetor.skitrace.path.TrackPoint b = TestSupport.point(-100, 1990, 3600000, 5f);
        double metric = com.telbetor.skitrace.path.SlopeExecution.estimateCalories(a, b, settings);
        settings.setMeasurementSystem(MeasurementSystem.IMPERIAL);
        assertEquals(metric, com.telbetor.skitrace.path.SlopeExecution.estimateCalories(a, b, settings), 0.001);
        // Over that hour the result is 5 × 80 kg = 400 in either system, so the weight is used in
        // kilograms whatever the display units.
        assertEquals(5 * 80, metric, 0.001);
    }

    @Test
    public void olderPreferencesAreMigratedWhenLoaded() {
        // Writes a version-1 file by hand, with sport code 0 and a TrackingLength key.
        prefs().edit().putInt("Version", 1).putInt("Sport", 0).putLong("TrackingLength", 5).commit();
        UserSettings settings = new UserSettings(app);
        assertEquals(Sport.SKI, settings.getSport());
        // Loading rewrites the file at version 4 and drops TrackingLength, and sport code 0 reads
        // back as SKI.
        assertEquals(4, prefs().getInt("Version", 0));
        assertFalse(prefs().contains("TrackingLength"));
    }
}
