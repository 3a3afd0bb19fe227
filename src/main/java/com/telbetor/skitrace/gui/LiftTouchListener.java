/*
 * On a touch with a lift loaded, it always starts a nearby-resort search in the local database. It
 * also starts an address lookup when the network is usable under the Wi-Fi-only setting, and
 * otherwise shows an offline toast. Returning false leaves the touch unconsumed, so the view still
 * handles it as usual.
 */
package com.telbetor.skitrace.gui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.path.SkiLift;

class LiftTouchListener implements View.OnTouchListener
{
    final LiftEditActivity activity;

    LiftTouchListener(LiftEditActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (activity.lift != null)
        {
            new NearbyResortsTask(activity).execute(new SkiLift[]{activity.lift});

            // Passes the Wi-Fi-only preference, so on mobile data with that preference set the
            // lookup is skipped and the toast is shown.
            if (AppUtils.isNetworkAvailable(activity.settings.isInternetConnectionOverWifiOnly()))
            {
                new AddressLookupTask(activity).execute(new SkiLift[]{activity.lift});
            }
            else
            {
                Toast.makeText(activity, activity.getString(StringResourceIds.offline_location_resolution), Toast.LENGTH_LONG).show();
            }
        }

        return false;
    }
}
