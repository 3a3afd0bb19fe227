/*
 * Base class for the lift location searches. Subclasses return a Collection of Region from
 * doInBackground, and onPostExecute posts any non-null result to the UI thread for merging into
 * the spinner.
 */
package com.telbetor.skitrace.gui;

import android.os.AsyncTask;

import com.telbetor.skitrace.path.Region;

import java.util.Collection;

abstract class LocationSearchTask extends AsyncTask
{
    final LiftEditActivity activity;

    LocationSearchTask(LiftEditActivity activity)
    {
        this.activity = activity;
    }

    protected void showResults(Collection<Region> results)
    {
        // A null result means the search produced no list, and nothing is posted.
        if (results != null)
        {
            activity.runOnUiThread(new LocationResultsUpdater(this, results));
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        showResults((Collection<Region>) result);
    }
}
