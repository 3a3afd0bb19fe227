/*
 * Turns service messages into calls on the main activity: msg.what is mapped to a ServiceEvent by
 * ordinal, and msg.obj is cast to the type that event carries. Location and status messages
 * refresh the screen from a tracker snapshot, path pushes update or remove list items, and reload
 * messages reload data before refreshing the matching widget. Any other event is only logged.
 */
package com.telbetor.skitrace.gui;

import android.os.Handler;
import android.os.Message;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.path.GenericPath;
import com.telbetor.skitrace.server.SoftwareUpdateConfig;
import com.telbetor.skitrace.service.LocationTracker;
import com.telbetor.skitrace.service.ServiceEvent;

class MainMessageHandler extends Handler
{
    final MainActivity activity;

    MainMessageHandler(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        try
        {
            // msg.what must be a valid ServiceEvent ordinal; a failed lookup or an msg.obj of the
            // wrong type ends up in the catch below.
            ServiceEvent command = ServiceEvent.fromOrdinal(msg.what);
            switch (command)
            {
                case LOCATION_INFO:
                case UPDATE_STATUS:
                    activity.applyServiceSnapshot((LocationTracker) msg.obj);
                    break;
                case UNAVAILABLE_GPS:
                    // With no GPS the waiting indicator is shown and the snapshot is cleared by
                    // passing null.
                    activity.showWaitingForGps(true);
                    activity.applyServiceSnapshot(null);
                    break;
                case PUSH_GENERIC_PATH_ADD:
                case PUSH_GENERIC_PATH_UPDATE:
                    activity.updatePathItem((GenericPath) msg.obj, 0L);
                    break;
                case PUSH_GENERIC_PATH_DELETE:
                    activity.removePath((GenericPath) msg.obj);
                    break;
                case NOTIFY_LICENSE_UPDATE:
                    activity.checkLicense((LicenseChecker) msg.obj);
                    break;
                case NOTIFY_SOFTWARE_UPDATE:
                    activity.showUpdateDialog((SoftwareUpdateConfig) msg.obj);
                    break;
                case RELOAD_RESORTS:
                    // Data is reloaded first so the spinner refreshed next shows the new resorts.
                    activity.loadAllResorts(true);
                    activity.refreshResortSpinner(true, false);
                    break;
                case RELOAD_SKILIFTS:
                    // The current resort is reloaded before the lift list is refreshed from it.
                    activity.loadResort(activity.selectedResort);
                    activity.refreshLiftList();
                    break;
                default:
                    Logger.log("Unhandled message " + command);
                    break;
            }
        }
        catch (Exception ex)
        {
            // an error while handling a message is reported, and the next message is handled
            AppUtils.reportError(ex);
        }
    }
}
