package com.telbetor.skitrace.gui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

/**
 * Shows the lift markers of the map once the camera is zoomed in to MARKERS_MIN_ZOOM or closer,
 * and hides them again when it zooms out.
 */
class MapZoomListener implements GoogleMap.OnCameraChangeListener
{
    /**
     * Lowest zoom level at which the markers are shown.
     */
    static final float MARKERS_MIN_ZOOM = 14f;

    final MapActivity activity;

    MapZoomListener(MapActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCameraChange(CameraPosition position)
    {
        // E.g. zoom 13.9 hides the markers and 14 shows them.
        boolean visible = position.zoom >= MARKERS_MIN_ZOOM;
        // Every marker is visited on each camera change, even when visibility does not change.
        for (Marker marker : activity.markers)
        {
            marker.setVisible(visible);
        }
    }
}
