/*
 * Runs the location service's worker-side message loop. Each ServiceEvent received here may change
 * the tracker's recording state, the GPS polling rate, the status notification and background
 * jobs, and the current status is then posted back to the main handler. The polling rate is held
 * as an interval in seconds: 0 means no updates, 1 keeps a listener on every enabled provider, and
 * larger values start a LocationUpdatesThread that periodically requests one fix, which
 * GpsListener unregisters once it arrives before recalculating the rate. Developer editions can
 * replay a recorded scenario instead of live GPS.
 */
package com.telbetor.skitrace.service;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Counters;
import com.telbetor.skitrace.Edition;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.scenario.ScenarioPlayer;
import com.telbetor.skitrace.gui.LicenseChecker;
import com.telbetor.skitrace.path.JobType;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

final class LocationHandler extends Handler {
    final LocalizationService service;
    /**
     * Only applyUpdateInterval writes this; GpsListener and LocationUpdatesThread read it through
     * getInterval.
     */
    private long interval = 0;
    /**
     * Last periodic thread started; it is interrupted whenever the rate changes, which makes it
     * post one final request and end.
     */
    private LocationUpdatesThread updateThread = null;
    private final LocationListener gpsListener = new GpsListener(this);

    public LocationHandler(LocalizationService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    /**
     * Does nothing when the rate is unchanged or no provider is enabled, so with an empty provider
     * set the stored interval stays as it was. For example, going from 1 to 10 unregisters the
     * listener and starts a thread for the 10-second rate.
     */
    private synchronized void applyUpdateInterval(long interval) {
        if (interval != this.interval) {
            if (!service.enabledProviders.isEmpty()) {
                Logger.logDebug("Location providers updates adjusted from " + this.interval + " to " + interval + " seconds");
                if (service.scenarioRecorder != null) {
                    service.scenarioRecorder.writeComment("Refresh time: " + this.interval + " => " + interval);
                }

                // The old mode is stopped before the new one is set up, so both never deliver
                // fixes at once; a new rate of 0 leaves everything stopped.
                service.locationManager.removeUpdates(gpsListener);
                if (updateThread != null) {
                    updateThread.interrupt();
                }

                this.interval = interval;
                if (interval != 0) {
                    if (interval == 1) {
                        requestProviderUpdates();
                    } else {
                        updateThread = new LocationUpdatesThread(this);
                        updateThread.start();
                    }

                }
            }
        }
    }

    /**
     * This writes the service's connected flag, and it only logs when the value actually changes.
     */
    private synchronized void setContinuousUpdate(boolean value) {
        if (service.continuousUpdate != value) {
            service.continuousUpdate = value;
            Logger.log("Continous update changed to " + value);
        }
    }

    private synchronized boolean isContinuousUpdate() {
        return service.continuousUpdate;
    }

    private void startLocationSource() {
        File file = null;
        // Developer builds may replay a recorded GPS scenario from external storage
        if (AppUtils.getEdition(null) == Edition.DEV) {
            // A found scenario is renamed to its disabled name and played under that name, so it
            // replays once. If the disabled name is already taken, the original is played
            // unrenamed.
            File f = new File(Environment.getExternalStorageDirectory() + "/external_sd/SkiTraceDev", "Scenario.csv");
            if (f.exists()) {
                file = new File(Environment.getExternalStorageDirectory() + "/external_sd/SkiTraceDev", "Disabled-Scenario.csv");
                if (!file.exists()) {
                    // The rename result is ignored; if it fails, file does not exist and live GPS
                    // is used.
                    f.renameTo(file);
                } else {
                    file = f;
                }
            } else {
                file = f;
            }
        }

        if ((file != null) && file.exists()) {
            new ScenarioPlayer(file, gpsListener, this).start();
            Logger.logDebug("GPS simulator started");
        } else {
            // If GPS is not enabled, the set stays empty and applyUpdateInterval(1) below has no
            // effect.
            if (service.enabledProviders.isEmpty()) {
                service.addProviderIfEnabled(LocationManager.GPS_PROVIDER);
            }

            applyUpdateInterval(1);
            Logger.logDebug("GPS connected, " + service.enabledProviders.size() + " providers");
        }
    }

    /**
     * Runs after every fix and on several events, so the rate follows the tracker's current
     * refresh time unless continuous mode forces 1.
     */
    final void refreshUpdateInterval() {
        applyUpdateInterval(isContinuousUpdate() ? 1 : service.tracker.getRefreshTime());
    }

    /**
     * Zero minimum time and distance makes each provider deliver as often as it can until
     * removeUpdates. This serves rate 1 and, once per period, slower rates.
     */
    private synchronized void requestProviderUpdates() {
        for (Iterator<String> itr = service.enabledProviders.iterator(); itr.hasNext(); ) {
            service.locationManager.requestLocationUpdates(itr.next(), 0, 0, gpsListener);
        }
    }

    /**
     * LocationUpdatesThread polls this from its own thread, hence synchronized like the writer.
     */
    final synchronized long getInterval() {
        return interval;
    }

    @Override
    public void handleMessage(Message msg) {
        // UNKNOWN means the event leaves the tracker's state alone; any other value is applied
        // after the first switch.
        RecordingState newState = RecordingState.UNKNOWN;
        ServiceEvent event = ServiceEvent.fromOrdinal(msg.what);
        Logger.log("LocationService handleMessage : " + event + " (" + msg.what + ")");

        if (service.scenarioRecorder != null) {
            service.scenarioRecorder.recordEvent(event);
        }

        switch (event) {
            case START_RECORDING:
                Logger.logDebug("start recording");
                // Recording switches to rate 1 directly instead of asking the tracker.
                newState = RecordingState.SLOPE_RECORDING;
                applyUpdateInterval(1);
                break;
            case STOP_RECORDING:
                Logger.logDebug("stop recording");
                newState = RecordingState.IDLE;
                refreshUpdateInterval();
                break;
            // Lift start and stop change only the state, not the rate.
            case START_LIFT_RECORDING:
                Logger.logDebug("start lift recording");
                newState = RecordingState.LIFT_RECORDING;
                break;
            case STOP_LIFT_RECORDING:
                Logger.logDebug("stop lift recording");
                newState = RecordingState.SLOPE_RECORDING;
                break;

            case PAUSE_RECORDING:
                Logger.logDebug("pause recording");
                // Toggles between SLOPE_RECORDING and PAUSE; from any other state newState stays
                // UNKNOWN and nothing changes.
                switch (service.tracker.getState()) {
                    case SLOPE_RECORDING:
                        newState = RecordingState.PAUSE;
                        break;
                    case PAUSE:
                        newState = RecordingState.SLOPE_RECORDING;
                }

                refreshUpdateInterval();
                break;

            case SET_LICENSE:
                service.tracker.setStatusListener((LicenseChecker) msg.obj);
                break;

            case GET_FRESH_DATA:
                if (LocalizationService.mainHandler != null) {
                    service.postToMainWithData(ServiceEvent.LOCATION_INFO, service.tracker);
                }

                break;

            // Live updates start only when the tracker is idle, and continuous mode is on exactly
            // while idle.
            case CONNECT:
                LocalizationService.mainHandler = (Handler) msg.obj;
                if (service.tracker != null) {
                    if (service.tracker.getState() == RecordingState.IDLE) {
                        startLocationSource();
                    }

                    setContinuousUpdate(service.tracker.getState() == RecordingState.IDLE);
                }

                service.ensureSession();
                break;
            // Idle with no client stops updates entirely; while recording, the current rate is
            // kept so tracking goes on.
            case DISCONNECT:
                setContinuousUpdate(false);
                if (service.tracker.getState() == RecordingState.IDLE) {
                    applyUpdateInterval(0);
                }

                LocalizationService.mainHandler = null;
                if (service.scenarioRecorder != null) {
                    service.scenarioRecorder.flush();
                }

                break;
            case DEACTIVATE_LIFT:
            case RELOAD_USER_DATA_FOR_LIFT:
            case DEACTIVATE_SLOPE:
            case RELOAD_USER_DATA_FOR_SLOPE:
                // msg.obj must be a Long here; any other type throws ClassCastException.
                service.tracker.onServiceEvent(event, (Long) msg.obj);
                break;
            case SET_COUNTERS:
                service.tracker.setCounters((Counters) msg.obj);
                break;
            case START_CONTINUOUS_UPDATE:
                setContinuousUpdate(true);
                refreshUpdateInterval();
                break;
            case STOP_CONTINUOUS_UPDATE:
                setContinuousUpdate(false);
                refreshUpdateInterval();
                break;
            case REQUEST_LOCATION_UPDATE:
                // Sent by LocationUpdatesThread once per period; GpsListener removes this
                // registration after the next fix.
                requestProviderUpdates();
                break;
        }

        if (newState != RecordingState.UNKNOWN) {
            if (service.scenarioRecorder != null) {
                service.scenarioRecorder.writeComment("Status: " + newState);
            }

            service.tracker.setState(newState);
        }

        // Sets the status notification; events without a case of their own fall to default and
        // pass 0.
        switch (event) {
            case START_CONTINUOUS_UPDATE:
            case START_RECORDING:
                // check whether gps is on
                if (!((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    service.updateNotification(StringResourceIds.gps_disabled, false);
                } else {
                    service.updateNotification(0, false);
                }

                break;
            case UNKNOWN:
            case DISCONNECT:
                break;
            case CONNECT:
                // When the session is marked synced but its last sync time is 0, connecting
                // schedules geospot retrieval and a remote sync-up.
                if (service.tracker.getSession().isSynced() &&
                        service.tracker.getSession().getLastSyncTime() == 0) {
                    try {
                        service.gateway.scheduleJob(JobType.GEOSPOT_RETRIEVE, 0, false);
                        service.gateway.scheduleJob(JobType.REMOTE_SYNCUP, 0, false);
                    } catch (IOException e) {
                        AppUtils.reportError(e);
                    }
                }

                break;
            case NOFITY_USER_PREFERENCES_UPDATE:
                // check whether gps is on
                if (!((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    service.updateNotification(StringResourceIds.gps_disabled, false);
                } else {
                    service.updateNotification(0, false);
                }

                break;
            case STOP_CONTINUOUS_UPDATE:
                break;
            default:
                service.updateNotification(0, false);
                break;
        }

        // An IOException while scheduling the sign job is reported, and the status post below
        // still goes out.
        if ((event == ServiceEvent.START_RECORDING) || (event == ServiceEvent.STOP_RECORDING)) {
            try {
                if (service.tracker.getSession().isSignRequired()) {
                    service.gateway.scheduleJob(JobType.REMOTE_SIGN, 0, false);
                }

            } catch (IOException e) {
                AppUtils.reportError(e);
            }
        }

        // Every event, whatever its branch, ends with the tracker posted to the main handler as
        // UPDATE_STATUS.
        service.postToMainWithData(ServiceEvent.UPDATE_STATUS, service.tracker);
    }
}
