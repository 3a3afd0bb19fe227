// Stand-in for Google Play services' GoogleMap: draws nothing, but keeps what the app adds
// (lines, markers, map type, camera) so a test can read what the screen would show.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    /** Width in pixels of the whole world at zoom 0. */
    private static final double WORLD_PIXELS = 256.0;

    /**
     * Told each time the camera moves.
     */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final UiSettings uiSettings = new UiSettings();
    /**
     * The real GoogleMap has no getters for these lists or for the last camera update. They exist
     * here for tests.
     */
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), MIN_ZOOM);
    private CameraUpdate lastCameraUpdate;
    private OnCameraChangeListener onCameraChangeListener;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        polylines.clear();
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Like the real map, which animates after this call returns: the move is posted to the main
     * looper, where the camera goes to the middle of the update's bounds, with a zoom at which the
     * bounds' larger span fits the update's view size less padding, and the listener is told.
     */
    public void animateCamera(final CameraUpdate update) {
        lastCameraUpdate = update;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cameraPosition = CameraPosition.fromLatLngZoom(update.getBounds().getCenter(), zoomFor(update));
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(cameraPosition);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /**
     * The lines added so far, oldest first.
     */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /**
     * The markers added so far, oldest first.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * The update last given to animateCamera, or null.
     */
    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }

    /**
     * Treats latitude and longitude degrees alike: at zoom z the world's 360 degrees are
     * 256 * 2^z pixels wide.
     */
    private static float zoomFor(CameraUpdate update) {
        LatLngBounds bounds = update.getBounds();
        double latitudeSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double longitudeSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (longitudeSpan < 0) {
            longitudeSpan += 360.0;
        }
        double width = Math.max(1, update.getWidth() - 2 * update.getPadding());
        double height = Math.max(1, update.getHeight() - 2 * update.getPadding());
        double zoom = MAX_ZOOM;
        if (longitudeSpan > 0) {
            zoom = Math.min(zoom, log2(width * 360.0 / (WORLD_PIXELS * longitudeSpan)));
        }
        if (latitudeSpan > 0) {
            // The real map uses the Mercator projection, where a degree of latitude takes more
            // pixels the farther it lies from the equator.
            zoom = Math.min(zoom, log2(height * 360.0 / (WORLD_PIXELS * latitudeSpan)));
        }
        return (float) Math.max(MIN_ZOOM, zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
