/*
 * Finishes the main activity when the dialog this is attached to is cancelled rather than answered
 * with a button.
 */
package com.telbetor.skitrace.gui;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener
{
    final MainActivity activity;

    FinishOnCancelListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        activity.finish();
    }
}
