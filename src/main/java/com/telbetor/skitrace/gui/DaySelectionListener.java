/*
 * Loads the day picked in the day spinner into MainActivity and then redraws its route list, so
 * the list reflects the new day.
 */
package com.telbetor.skitrace.gui;

import android.view.View;
import android.widget.AdapterView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.path.Day;

import java.io.IOException;

import org.json.JSONException;

/**
 * Loads the executions of the day chosen in the day spinner and lists them.
 */
class DaySelectionListener implements AdapterView.OnItemSelectedListener
{
    final MainActivity activity;

    DaySelectionListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The spinner's adapter must hold Day items, or this cast fails.
        Day day = (Day) parent.getItemAtPosition(position);
        try
        {
            activity.loadDay(day);
            activity.refreshRouteList();
        }
        catch (IOException | JSONException e)
        {
            // When the load fails the list is not refreshed; the error is reported, not thrown.
            AppUtils.reportError(e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
