package com.telbetor.skitrace.gui;

import android.content.DialogInterface;

import com.telbetor.skitrace.AppUtils;

/**
 * Stops the welcome dialog from showing again and redraws the spinners and lists of the main
 * screen.
 */
class RefreshDialogListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    RefreshDialogListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.settings.setWelcomeDialogToBeDisplayed(false);
        activity.settings.save();
        try
        {
            // Same refresh as after the service connects, without changing the selection.
            activity.refreshDaySpinner(false, false);
            activity.refreshRouteList();
            activity.refreshResortSpinner(false, false);
            activity.refreshLiftList();
        }
        catch (Exception e)
        {
            AppUtils.reportError(e);
        }
    }
}
