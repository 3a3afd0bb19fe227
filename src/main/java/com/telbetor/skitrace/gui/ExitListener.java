package com.telbetor.skitrace.gui;

import android.content.DialogInterface;

/**
 * Opens the app's page in the store, then closes the main activity.
 */
class ExitListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    ExitListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // A missing store only reports an error, so finish still runs.
        RateAppListener.openStorePage(activity);
        activity.finish();
    }
}
