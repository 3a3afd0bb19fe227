// Stand-in for Google Play services' CameraUpdateFactory: makes camera updates that show given
// bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * An update showing the bounds in a view of width x height pixels, keeping padding pixels
     * free at each edge.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, width, height, padding);
    }
}
