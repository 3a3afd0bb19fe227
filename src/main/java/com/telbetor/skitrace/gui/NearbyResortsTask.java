/*
 * Looks up resorts near a lift's center in the local database on a background thread. The shared
 * LocationSearchTask merge then adds them to the spinner.
 */
package com.telbetor.skitrace.gui;

import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;

import java.util.Collection;

/**
 * Finds stored resorts within 10000.0 of the first lift's location, in the unit findResortsNear
 * expects.
 */
class NearbyResortsTask extends LocationSearchTask
{
    /**
     * Holds the same activity that is also passed to the superclass constructor.
     */
    final LiftEditActivity activity;

    NearbyResortsTask(LiftEditActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    protected Collection<Region> findNearbyResorts(SkiLift... params)
    {
        // Only the first lift's center is used; callers pass a one-element array.
        return activity.database.findResortsNear(params[0].getCenter(), 10000.0, false);
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        return findNearbyResorts((SkiLift[]) params);
    }
}
