/*
 * Starts the localization service from the task's background thread and returns the first activity
 * passed in, so callers must pass at least one parameter.
 */
package com.telbetor.skitrace.gui;

import android.os.AsyncTask;

class ServiceStartTask extends AsyncTask<MainActivity, Boolean, MainActivity>
{
    final MainActivity activity;

    ServiceStartTask(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected MainActivity doInBackground(MainActivity... params)
    {
        activity.startLocalizationService();
        return params[0];
    }

    @Override
    protected void onPreExecute()
    {
    }
}
