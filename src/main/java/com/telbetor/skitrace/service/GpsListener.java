/*
 * Receives Android location callbacks for the location service. Each fix goes to the tracker and
 * the scenario recorder, and the main handler is told when the tracker accepts the fix or reports
 * inaccuracy. After each fix it re-evaluates the polling rate through LocationHandler. Provider
 * and status changes become UNAVAILABLE_GPS events and notification updates.
 */
package com.telbetor.skitrace.service;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.StringResourceIds;

class GpsListener implements LocationListener {
    final LocationHandler handler;

    GpsListener(LocationHandler handler) {
        this.handler = handler;
    }

    public void onLocationChanged(Location location) {
        try {
            if (handler.service.tracker.onLocation(location) ||
                    handler.service.tracker.isInaccurate()) {
                handler.service.postToMainWithData(ServiceEvent.LOCATION_INFO, handler.service.tracker);
            }

            if (handler.service.scenarioRecorder != null) {
                handler.service.scenarioRecorder.recordLocation(location);
            }
        } catch (Exception e) {
            AppUtils.reportError(e);
        }

        // Above one second, a registration serves a single fix and is dropped here;
        // LocationUpdatesThread asks for the next one after its sleep.
        if (handler.getInterval() > 1) {
            handler.service.locationManager.removeUpdates(this);
        }

        handler.refreshUpdateInterval();
    }

    public void onProviderDisabled(String provider) {
        Logger.log("GPS provider disabled");
        handler.service.postToMain(ServiceEvent.UNAVAILABLE_GPS);
        handler.service.updateNotification(StringResourceIds.gps_disabled, false);
    }

    public void onProviderEnabled(String provider) {
        Logger.log("GPS provider enabled");
        // Passes 0 instead of a message id, the same call made when the status becomes AVAILABLE.
        handler.service.updateNotification(0, false);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.log("GPS status changed: " + status);

        // Both outage statuses are handled alike; any other status value is only logged.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                handler.service.postToMain(ServiceEvent.UNAVAILABLE_GPS);
                handler.service.updateNotification(StringResourceIds.gps_not_available, false);
                break;
            case LocationProvider.AVAILABLE:
                handler.service.updateNotification(0, false);
                break;
        }
    }
}
