/*
 * Handles confirmation of the resort-name dialog. It sets the region's name from the text field,
 * saves the region locally, and schedules a resort upload job when the user is logged in. It then
 * refreshes the resort spinner and marks the resort as updated on the activity.
 */
package com.telbetor.skitrace.gui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.Region;

import java.io.IOException;

class ResortNameDialogListener implements DialogInterface.OnClickListener
{
    final LiftEditActivity activity;
    private final Region region;
    private final EditText nameField;

    ResortNameDialogListener(LiftEditActivity activity, Region region, EditText nameField)
    {
        this.activity = activity;
        this.region = region;
        this.nameField = nameField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Surrounding whitespace is trimmed, so an input of only spaces becomes an empty name.
        region.setName(nameField.getText().toString().trim());

        try
        {
            // If saving or scheduling throws IOException, the error is reported and neither the
            // refresh nor the resortUpdated flag happens. The region object in memory still
            // carries the new name.
            activity.database.saveResort(region);
            if (activity.settings.isLoggedInToRemote())
            {
                activity.database.scheduleJobNow(JobType.RESORT_SYNCUP, region.getId());
            }
            activity.resortAdapter.notifyDataSetChanged();
            activity.resortUpdated = true;
        }
        catch (IOException ioe)
        {
            AppUtils.reportError(ioe);
        }
    }
}
