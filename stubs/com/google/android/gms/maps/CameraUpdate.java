// Stand-in for Google Play services' CameraUpdate: holds the bounds a camera move should show,
// the view size in pixels and the padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The SDK's CameraUpdate has no getters like these.
     */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPadding() {
        return padding;
    }

    @Override
    public String toString() {
        return "CameraUpdate{bounds=" + bounds + ", width=" + width + ", height=" + height
                + ", padding=" + padding + "}";
    }
}
