package com.telbetor.skitrace.gui;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Stops the welcome dialog from showing again and opens the quick start screen.
 */
class QuickStartDialogListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    QuickStartDialogListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.settings.setWelcomeDialogToBeDisplayed(false);
        // Saved before the new screen starts, so the choice persists.
        activity.settings.save();
        activity.startActivity(new Intent(activity, QuickStartActivity.class));
    }
}
