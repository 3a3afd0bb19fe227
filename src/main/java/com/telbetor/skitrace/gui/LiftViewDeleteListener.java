/*
 * Deletes the lift shown on the lift view screen once the dialog is confirmed, schedules follow-up
 * jobs, and returns a result flagged ItemDeleted before the screen closes.
 */
package com.telbetor.skitrace.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.path.JobType;

import java.io.IOException;

class LiftViewDeleteListener implements DialogInterface.OnClickListener
{
    final LiftViewActivity activity;

    LiftViewDeleteListener(LiftViewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            // The sync job is scheduled before the deletion, and only while logged in to the
            // remote side.
            if (activity.units.isLoggedInToRemote())
            {
                activity.database.scheduleJobNow(JobType.SKILIFT_SYNCUP, activity.lift.getId());
            }
            activity.database.deletePath(activity.lift);

            // Resort recalculation is skipped when the lift has no resort or its resort id is 0.
            if (activity.lift.getResort() != null && activity.lift.getResort().getId() != 0L)
            {
                activity.database.scheduleJobNow(JobType.RECALCULATE_RESORT, activity.lift.getResort().getId());
            }
        }
        catch (IOException e)
        {
            AppUtils.reportError(e);
        }
        // The result is set and the screen finished even when an IOException cut the steps above
        // short.
        Intent data = new Intent();
        data.putExtra("localId", activity.localId);
        data.putExtra("ItemDeleted", true);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
