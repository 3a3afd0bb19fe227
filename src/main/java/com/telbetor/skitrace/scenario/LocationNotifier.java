/*
 * Hands one replayed location to the player's listener, running on whichever thread owns the
 * handler that it is posted to.
 */
package com.telbetor.skitrace.scenario;

import android.location.Location;

class LocationNotifier implements Runnable {

    final ScenarioPlayer player;
    private final Location location;

    LocationNotifier(ScenarioPlayer player, Location location) {
        this.player = player;
        this.location = location;
    }

    @Override
    public void run() {
        player.listener.onLocationChanged(location);
    }

}
