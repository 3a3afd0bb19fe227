/*
 * Closes the main activity when any button of a dialog is clicked, since onClick ignores which
 * button it was.
 */
package com.telbetor.skitrace.gui;

import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    FinishActivityListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
