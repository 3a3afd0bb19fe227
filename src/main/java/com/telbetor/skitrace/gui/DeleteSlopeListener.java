/*
 * Confirms a slope deletion from a dialog. If the user is logged in and slope executions still
 * need uploading, it schedules a sync job for the slope. It then deletes the slope locally,
 * returns its local id with an ItemDeleted flag as the activity result, and closes the activity.
 */
package com.telbetor.skitrace.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.path.JobType;

import java.io.IOException;

class DeleteSlopeListener implements DialogInterface.OnClickListener
{
    final SlopeViewActivity activity;

    DeleteSlopeListener(SlopeViewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            // An IOException while checking or scheduling is only reported, so the local deletion
            // below still runs.
            if (activity.units.isLoggedInToRemote() && activity.units.isSlopeExecutionsUploadRequired())
            {
                activity.database.scheduleJobNow(JobType.SLOPE_EXECUTION_SYNCUP, activity.slope.getId());
            }
        }
        catch (IOException e)
        {
            AppUtils.reportError(e);
        }
        activity.database.deletePath(activity.slope);

        Intent resultData = new Intent();
        // The caller reads the "localId" and "ItemDeleted" extras from this result intent.
        resultData.putExtra("localId", activity.localId);
        resultData.putExtra("ItemDeleted", true);
        activity.setResult(Activity.RESULT_OK, resultData);
        activity.finish();
    }
}
