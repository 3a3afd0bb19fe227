// Stand-in for Google Play services' UiSettings: remembers which map controls the app turned on;
// both start off. Nothing is shown.
package com.google.android.gms.maps;

public final class UiSettings {

    /**
     * False here; Play services enables it by default.
     */
    private boolean myLocationButtonEnabled;
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
