/*
 * Links the main activity to the bound localization service. On connection it copies the service,
 * tracker state, last location and both gateways into the activity's fields, then settles the
 * license, loads days and resorts, picks a day and posts a UI refresh to the UI thread. An
 * activity result that arrived before the service was bound is replayed at the end. On
 * disconnection only the service reference is cleared.
 */
package com.telbetor.skitrace.gui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.PathList;
import com.telbetor.skitrace.service.LocalBinder;

class MainServiceConnection implements ServiceConnection
{
    final MainActivity activity;

    MainServiceConnection(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        LocalBinder binder = (LocalBinder) service;
        activity.localizationService = binder.getService();
        // The activity's handler is registered before reset so the service can post messages to
        // the activity.
        activity.localizationService.connect(activity.uiHandler);
        activity.trackerState = activity.localizationService.reset();
        activity.lastLocation = activity.localizationService.getLastLocation();
        activity.database = activity.localizationService.getGateway();
        activity.globalDatabase = activity.localizationService.getSecondaryGateway();
        activity.settings = DatabaseManager.getStats();
        // The license is created only once and shared with the service; later connections reuse
        // it.
        if (activity.license == null)
        {
            activity.license = new LicenseChecker(activity.settings.isInitialLicenseValid());
            activity.localizationService.setLicense(activity.license);
        }
        // An invalid license is handled at once; a valid one gets a fresh check whose replies go
        // to uiHandler.
        if (!activity.license.isValid())
        {
            activity.checkLicense(activity.license);
        }
        else
        {
            activity.license.performCheck(activity.getApplicationContext(), activity.uiHandler);
        }
        // The sign-in suggestion appears only when the welcome screen was not shown.
        if (!activity.showWelcomeIfNeeded())
        {
            activity.showSignInSuggestionIfNeeded();
        }
        try
        {
            activity.loadDays(false);
            activity.loadAllResorts(false);
            // A previously selected resort wins; otherwise the first of resortsByDistance is loaded.
            if (!activity.resortsByDistance.isEmpty())
            {
                PathList resort;
                if (activity.selectedResort != null)
                {
                    resort = activity.selectedResort;
                }
                else
                {
                    resort = activity.resortsByDistance.get(activity.resortsByDistance.firstKey());
                }
                activity.loadResort(resort);
            }
        }
        catch (Exception e)
        {
            AppUtils.reportError(e);
        }

        Logger.logDebug("Localization service connected");
        // With no day selected, the entry under dayMap's last key fills the stats, and sStarted
        // tells the next day spinner refresh to treat this as a start-up.
        if (!activity.dayMap.isEmpty() && (activity.selectedDay == null))
        {
            // no day selected and we have some days loaded
            try
            {
                activity.updateDayStats(activity.dayMap.get(activity.dayMap.lastKey()));
            }
            catch (Exception e)
            {
                AppUtils.reportError(e);
            }
            activity.sStarted = true;
        }

        // Schedule UI refresh
        activity.runOnUiThread(new ServiceConnectedRunnable(this));
        // A pendingRequestCode of 0 means nothing is waiting; a stored result is handled now that
        // the database and service fields are set, then cleared so it runs once.
        if (activity.pendingRequestCode != 0)
        {
            Logger.log("One pending ActivityResult, running it now");
            activity.handleActivityResult(activity.pendingRequestCode, activity.pendingResultData);
            activity.pendingRequestCode = 0;
            activity.pendingResultData = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Logger.logDebug("Localization service disconnected");
        activity.localizationService = null;
    }
}
