/*
 * Mirrors the resort spinner's selection into the lift edit activity. Any selection marks the
 * resort as changed and enables the edit button, and losing the selection clears both.
 */
package com.telbetor.skitrace.gui;

import android.view.View;
import android.widget.AdapterView;

class ResortSpinnerListener implements AdapterView.OnItemSelectedListener
{
    final LiftEditActivity activity;

    ResortSpinnerListener(LiftEditActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Also runs for selections made in code, such as setSelection in LocationResultsUpdater,
        // which then count as changes too.
        activity.resortChanged = true;
        activity.resortEditButton.setEnabled(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        activity.resortChanged = false;
        activity.resortEditButton.setEnabled(false);
    }
}
