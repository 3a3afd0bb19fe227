package com.telbetor.skitrace.gui;

import android.view.View;
import android.widget.AdapterView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.PathList;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;

import java.io.IOException;

import org.json.JSONException;

/**
 * Loads and lists the lifts of the resort chosen in the resort spinner. When the resort has a
 * global region but no global lift is listed yet, it asks for that region's download and says so.
 */
class PathDownloadSelectionListener implements AdapterView.OnItemSelectedListener
{
    final MainActivity activity;

    PathDownloadSelectionListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        PathList resort = (PathList) parent.getItemAtPosition(position);
        try
        {
            activity.loadResort(resort);
            activity.refreshPointList();

            Region globalRegion = (resort != null ? resort.findByFlag(true) : null);
            boolean requested = (globalRegion != null && !hasGlobalLift());
            if (requested)
            {
                activity.database.scheduleJob(JobType.GEOSPOT_RETRIEVE, globalRegion.getId(), false);
            }
            // Same rule as the activity's own download status: only signed-in users see it, and 0
            // hides the row when the previous resort had shown it.
            if (activity.settings.isFacebookLoggedIn())
            {
                activity.setStatusMessage(requested ? StringResourceIds.download_requested : 0, true, false);
            }
        }
        catch (IOException | JSONException e)
        {
            AppUtils.reportError(e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    private boolean hasGlobalLift()
    {
        if (activity.pointMap != null)
        {
            for (SkiLift lift : activity.pointMap.values())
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
