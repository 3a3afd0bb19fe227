/*
 * Handles a pick in the resort spinner: it loads the resort into MainActivity, redraws its lift
 * list, and then checks the liftMap filled by that load. The load must come before hasGlobalLift,
 * which reads that map.
 */
package com.telbetor.skitrace.gui;

import android.view.View;
import android.widget.AdapterView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.PathList;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;

import java.io.IOException;

import org.json.JSONException;

/**
 * Loads and lists the lifts of the resort chosen in the resort spinner. When the resort has a
 * global region but no global lift is listed yet, it asks for that region's download.
 */
class ResortSelectionListener implements AdapterView.OnItemSelectedListener
{
    final MainActivity activity;

    ResortSelectionListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The item may be null; then no global region is looked up and nothing is scheduled.
        PathList resort = (PathList) parent.getItemAtPosition(position);
        try
        {
            activity.loadResort(resort);
            activity.refreshLiftList();

            Region globalRegion = (resort != null ? resort.findByFlag(true) : null);
            // Requests a GEOSPOT_RETRIEVE job when the resort has a global region but none of its
            // listed lifts is global, so selecting such a resort again requests it again.
            if (globalRegion != null && !hasGlobalLift())
            {
                activity.database.scheduleJob(JobType.GEOSPOT_RETRIEVE, globalRegion.getId(), false);
            }
        }
        catch (IOException | JSONException e)
        {
            // A failed load skips the download request; the error is reported, not thrown.
            AppUtils.reportError(e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    private boolean hasGlobalLift()
    {
        // A null liftMap counts as having no global lift.
        if (activity.liftMap != null)
        {
            for (SkiLift lift : activity.liftMap.values())
            {
                if (lift.isGlobal())
                {
                    return true;
                }
            }
        }
        return false;
    }
}
