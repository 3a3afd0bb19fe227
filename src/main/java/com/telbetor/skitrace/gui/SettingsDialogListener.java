package com.telbetor.skitrace.gui;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens the settings screen with request code 1, so its result is applied on return.
 */
class SettingsDialogListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    SettingsDialogListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Request code 1 is what identifies this result when it comes back to the activity.
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 1);
    }
}
