/*
 * On confirmation, replaces the activity's counters with a new Counters object and hands that same
 * object to the service, so both share it.
 */
package com.telbetor.skitrace.gui;

import android.content.DialogInterface;

import com.telbetor.skitrace.Counters;

class ResetCountersListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    ResetCountersListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.counters = new Counters();
        activity.localizationService.setCounters(activity.counters);
    }
}
