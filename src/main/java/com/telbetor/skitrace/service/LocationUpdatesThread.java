/*
 * Drives slow polling: while the handler's interval is above one second, it sleeps and then asks
 * the worker for one fresh fix. The first sleep is one second shorter, e.g. interval 5 requests
 * 4000 ms, then 5000 ms. An interrupt ends it after one last request.
 */
package com.telbetor.skitrace.service;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Logger;

class LocationUpdatesThread extends Thread {
    final LocationHandler handler;

    LocationUpdatesThread(LocationHandler handler) {
        this.handler = handler;
    }

    public void run() {
        int firstTime = 1;

        try {
            while (true) {
                long interval;
                if ((interval = handler.getInterval()) <= 1) break;

                AppUtils.sleepWithinRange((interval - firstTime) * 1000, 1000, 30000);
                handler.service.postToWorkerWithData(ServiceEvent.REQUEST_LOCATION_UPDATE, handler.service);
                firstTime = 0;
            }
        } catch (InterruptedException e) {
            Logger.log("LocationProvidersUpdatesThread interrupted");
            handler.service.postToWorkerWithData(ServiceEvent.REQUEST_LOCATION_UPDATE, handler.service);
        }
    }
}
