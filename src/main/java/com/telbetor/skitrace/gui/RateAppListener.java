package com.telbetor.skitrace.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.telbetor.skitrace.AppUtils;

/**
 * Opens the app's page in the store so the user can rate it.
 */
class RateAppListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    RateAppListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        openStorePage(activity);
    }

    /**
     * Views the store page of the running package. A device without a store app is reported, not
     * thrown.
     */
    static void openStorePage(Activity activity)
    {
        // Uses the running package name, so each edition opens its own store page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try
        {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // Without an app that handles market links, the error is reported instead of thrown.
            AppUtils.reportError(e);
        }
    }
}
