/*
 * On a dialog click, asks the given LicenseChecker to schedule another check with the argument 10,
 * with replies going to the activity's uiHandler.
 */
package com.telbetor.skitrace.gui;

import android.content.DialogInterface;

class ScheduleUpdateListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    private final LicenseChecker task;

    ScheduleUpdateListener(MainActivity activity, LicenseChecker task)
    {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        task.scheduleCheck(activity.getApplicationContext(), activity.uiHandler, 10L);
    }
}
