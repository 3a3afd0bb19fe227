/*
 * Refreshes the main screen's widgets after the service connects, when run on the UI thread, then
 * clears sStarted so the start-up flag only affects this first refresh.
 */
package com.telbetor.skitrace.gui;

import com.telbetor.skitrace.AppUtils;

class ServiceConnectedRunnable implements Runnable
{
    final MainServiceConnection connection;

    ServiceConnectedRunnable(MainServiceConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public void run()
    {
        // An exception in any step is reported and skips the remaining steps, including hiding the
        // progress indicator.
        try
        {
            connection.activity.refreshDaySpinner(false, connection.activity.sStarted);
            connection.activity.updateDayStats(connection.activity.selectedDay);
            connection.activity.refreshRouteList();
            connection.activity.refreshResortSpinner(false, false);
            connection.activity.refreshLiftList();
            connection.activity.setProgressVisible(false);
            connection.activity.sStarted = false;
        }
        catch (Exception e)
        {
            AppUtils.reportError(e);
        }
    }
}
