/*
 * Robolectric tests of the map screen. Each test stores runs and lifts in a fresh database, then
 * opens MapActivity through AppUtils.openMapActivity with a day, a single path or a resort list.
 * It then inspects the GoogleMap held by the screen's fragment. Runs come back as polylines at
 * z-index 1 and lifts at z-index 0, so colors() reads one layer at a time. Further tests check how
 * the camera frames the route, how the map-type menu cycles, and whether markers show at each
 * zoom.
 */
package com.telbetor.skitrace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TestSupport;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.Day;
import com.telbetor.skitrace.path.GenericPath;
import com.telbetor.skitrace.path.PathList;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    private DatabaseManager database;
    private Day day;
    /**
     * One resort shared by every lift a test creates; path() widens it to cover each lift, and the
     * resort-map tests open it on its own.
     */
    private Region resort;

    @Before
    public void setUp() throws Exception {
        database = DatabaseManager.getInstance(TestSupport.freshApp());
        // The cast makes the null argument bind to a String parameter; every run the test stores
        // belongs to this day.
        day = database.getDayByName((String) null);
        resort = new Region(false);
        resort.setName("Top");
        // Stored before any lift is linked to it.
        database.saveResort(resort);
    }

    /** A run (time 0) or a lift (ascending) along the meridian, between two points north of the start. */
    private <T extends GenericPath> T path(T path, double fromNorth, double toNorth) throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three evenly spaced points: i = 0, 1, 2 gives fromNorth, the midpoint and toNorth,
            // so run(0, -200) yields 0, -100 and -200. Altitude is 2000 minus north / 10, which is
            // 2000, 2010 and 2020 for that run, and the times are 0, 1000 and 2000 ms.
            double north = fromNorth + (toNorth - fromNorth) * i / 2;
            path.addPoint(TestSupport.point(north, 2000 - north / 10, 1000L * i, 5f));
        }
        if (path instanceof SkiLift) {
            // A lift first widens the resort to its own extent, and the resort is stored again
            // before the lift is linked to it and saved.
            resort.updateFrom(path);
            database.saveResort(resort);
            ((SkiLift) path).setResort(resort);
        }
        database.savePath(path, true, true, true, false);
        return path;
    }

    private SlopeExecution run(double fromNorth, double toNorth) throws Exception {
        return path(new SlopeExecution(DatabaseManager.getStats(), day), fromNorth, toNorth);
    }

    private SkiLift lift(double fromNorth, double toNorth) throws Exception {
        return path(new SkiLift(false), fromNorth, toNorth);
    }

    /** Opens the map as the app does, from another screen, and lets the camera move. */
    private MapActivity open(Day day, GenericPath path, PathList resorts) {
        // A bare Activity does the starting, so the intent under test is exactly the one
        // openMapActivity builds.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AppUtils.openMapActivity(from, day, path, resorts));
        // The map is built from the intent the caller just started, carrying whatever extras
        // openMapActivity put in it.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Running the main looper's queued work lets the camera move before any test reads its
        // position.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static GoogleMap map(MapActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.map)).getMap();
    }

    /**
     * Keeps the map's polyline order within one layer. The float comparison is exact here because
     * both sides are whole numbers.
     */
    private static List<Integer> colors(MapActivity activity, float zIndex) {
        List<Integer> colors = new ArrayList<Integer>();
        for (Polyline line : map(activity).getPolylines())
            if (line.getZIndex() == zIndex)
                colors.add(line.getColor());
        return colors;
    }

    @Test
    public void dayMapDrawsEachRunAndTheLiftsAround() throws Exception {
        // Both runs belong to the day. The first lift spans -200 to 1000, covering both runs; the
        // second lies some 50000 north and is left off, hence a single dark-gray line.
        run(0, -200);
        run(1000, 800);
        lift(-200, 1000);
        lift(50000, 51000);
        MapActivity activity = open(day, null, null);
        // Opened with a day and no path, the screen takes the day title.
        assertEquals(activity.getString(StringResourceIds.map_title_day), activity.getTitle().toString());
        assertEquals(List.of(Color.BLUE, Color.BLUE), colors(activity, 1));
        assertEquals(List.of(Color.DKGRAY), colors(activity, 0));
        // The first polyline keeps all three points that path() added.
        assertEquals(3, map(activity).getPolylines().get(0).getPoints().size());
    }

    @Test
    public void runMapDrawsItsLine() throws Exception {
        SlopeExecution run = run(0, -200);
        MapActivity activity = open(null, run, null);
        assertEquals(List.of(Color.RED), colors(activity, 1));
        // The run's first point, at 0 north, lands at latitude 45 and longitude 6.
        assertEquals(new LatLng(45.0, 6.0), map(activity).getPolylines().get(0).getPoints().get(0));
    }

    @Test
    public void liftAndResortMapsDrawTheirLiftsWithTheChosenOneMarked() throws Exception {
        // The two lifts overlap between 300 and 600. Opened on one of them, that lift is drawn red
        // and the other dark gray.
        SkiLift chosen = lift(0, 600);
        lift(300, 900);
        assertEquals(List.of(Color.RED, Color.DKGRAY), colors(open(null, chosen, null), 0));
        // Opened on the resort alone, no lift is chosen, so both are gray, and each of the two
        // lifts gets one marker.
        MapActivity activity = open(null, null, new PathList(resort));
        assertEquals(List.of(Color.DKGRAY, Color.DKGRAY), colors(activity, 0));
        assertEquals(2, map(activity).getMarkers().size());
    }

    @Test
    public void cameraFramesTheRouteAndTheLiftsInIt() throws Exception {
        SlopeExecution run = run(0, -200);
        // This lift, from -100 to 400, crosses the run's range of -200 to 0. The frame must
        // therefore reach from the run's south end at -200 to the lift's north end at 400.
        lift(-100, 400);
        GoogleMap map = map(open(null, run, null));
        CameraUpdate update = map.getLastCameraUpdate();
        assertEquals(500, update.getWidth());
        assertEquals(TestSupport.point(-200, 0, 0, 0f).getLatitude(), update.getBounds().southwest.latitude, 1e-9);
        assertEquals(TestSupport.point(400, 0, 0, 0f).getLatitude(), update.getBounds().northeast.latitude, 1e-9);
        // Once the looper idles, the camera target is the frame's centre.
        assertEquals(update.getBounds().getCenter(), map.getCameraPosition().target);
    }

    @Test
    public void menuItemCyclesTerrainSatelliteHybrid() throws Exception {
        MapActivity activity = open(null, run(0, -200), null);
        GoogleMap map = map(activity);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        // Starting from terrain, three clicks go to satellite, then hybrid, then back to terrain.
        int[] expected = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN};
        for (int type : expected) {
            assertTrue(shadowOf(activity).clickMenuItem(ViewIds.toggle_map_type));
            assertEquals(type, map.getMapType());
        }
    }

    @Test
    public void markersShowWhenZoomedInCloseAndHideWhenZoomedOut() throws Exception {
        lift(0, 600);
        MapActivity activity = open(null, null, new PathList(resort));
        GoogleMap map = map(activity);
        Marker marker = map.getMarkers().get(0);
        // Opening on the resort zooms in far enough for the markers to show.
        assertTrue(map.getCameraPosition().zoom >= MapZoomListener.MARKERS_MIN_ZOOM);
        assertTrue(marker.isVisible());
        // A box three degrees on each side, framed in 500 by 500 pixels, zooms out below the
        // marker threshold; once the queued move runs, the marker is hidden.
        LatLngBounds alps = LatLngBounds.builder().include(new LatLng(44, 5)).include(new LatLng(47, 8)).build();
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(alps, 500, 500, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(marker.isVisible());
    }
}
