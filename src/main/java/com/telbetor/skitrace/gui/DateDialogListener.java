package com.telbetor.skitrace.gui;

import android.content.DialogInterface;

import java.util.Date;

/**
 * Stores now as the sign-in reminder date, so the suggestion waits for the remind delay.
 */
class DateDialogListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    DateDialogListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.settings.setSuggestedSignInRemindDate(new Date());
        // Saved at once, so the date persists beyond this dialog.
        activity.settings.save();
    }
}
