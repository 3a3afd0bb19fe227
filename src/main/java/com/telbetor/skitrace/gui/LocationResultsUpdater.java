/*
 * Runs on the UI thread to merge location search results into the lift edit activity's resort
 * spinner. It skips regions whose label is already known, selects a newly added region that
 * matches the lift's current resort, and then enables the edit button only when the lift has a
 * resort.
 */
package com.telbetor.skitrace.gui;

import com.telbetor.skitrace.path.Region;

import java.util.Collection;

/**
 * Although it extends Thread, it is handed to runOnUiThread, so run executes on the UI thread and
 * no new thread is started.
 */
class LocationResultsUpdater extends Thread
{
    final LocationSearchTask task;

    private final Collection<Region> results;

    LocationResultsUpdater(LocationSearchTask task, Collection<Region> results)
    {
        this.task = task;
        this.results = results;
    }

    @Override
    public void run()
    {
        // Uses an empty label when the lift has no resort. No region label then matches it, and
        // the edit button is disabled below.
        String current = task.activity.lift.getResort() != null ? task.activity.lift.getResort().getDisplayLabel() : "";

        for (Region region : results)
        {
            String label = region.getDisplayLabel();

            if (!task.activity.resortsByName.containsKey(label))
            {
                task.activity.resortAdapter.add(region);

                if (current.equals(region.getDisplayLabel()))
                {
                    // resortsByName.size() is read before the put below, so it equals the index
                    // the region just took in the adapter. For example, with 3 regions already
                    // present, the new one is at index 3. This relies on the adapter holding
                    // exactly one item per map entry.
                    task.activity.resortSpinner.setSelection(task.activity.resortsByName.size());
                }

                task.activity.resortsByName.put(label, region);
            }
        }

        task.activity.resortEditButton.setEnabled(!current.equals(""));
    }
}
