/*
 * Looks up postal addresses for a lift on a background thread and keeps only those that form a
 * complete Region. LocationSearchTask.onPostExecute then hands the resulting collection to the UI
 * thread, where it is merged into the resort spinner.
 */
package com.telbetor.skitrace.gui;

import android.location.Address;

import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

class AddressLookupTask extends LocationSearchTask
{
    /**
     * Holds the same activity that is also passed to the superclass constructor.
     */
    final LiftEditActivity activity;

    AddressLookupTask(LiftEditActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    protected Collection<Region> geocodeAddresses(SkiLift... params)
    {
        Collection<Region> results = null;
        List<Address> addresses;
        try
        {
            // Only the first element of params is used; callers pass a one-element array.
            addresses = params[0].getAddresses(10);
            if (addresses != null)
            {
                results = new LinkedList<>();
                for (Address address : addresses)
                {
                    Region region = new Region(address);
                    // Incomplete regions are dropped, so the result can be an empty but non-null
                    // list.
                    if (region.isComplete())
                    {
                        results.add(region);
                    }
                }
            }
        }
        catch (IOException e)
        {

        }
        // Stays null when getAddresses returns null or throws IOException, and showResults ignores
        // null.
        return results;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        // execute(new SkiLift[]{...}) on the raw AsyncTask passes that array itself as params, so
        // this cast succeeds.
        return geocodeAddresses((SkiLift[]) params);
    }
}
