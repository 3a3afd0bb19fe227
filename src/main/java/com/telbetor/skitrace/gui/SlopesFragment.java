/*
 * Inflates the slopes page and hands each of its views to the hosting MainActivity by assigning
 * the activity's public fields. After that, the activity fills and updates the spinner, the day
 * stats and the route list through those fields. If the activity already holds its day map when
 * the view is created, the page is filled at once. Otherwise the views stay as inflated here.
 */
package com.telbetor.skitrace.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.ViewIds;

/**
 * Second page of the main screen: binds the activity's day views, then fills them when the days
 * are already loaded.
 */
public class SlopesFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(LayoutIds.fragment_slopes, container, false);
        // The cast ties this fragment to MainActivity, so any other host fails here with a
        // ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        // Every view is rebound each time the page's view is created, so after a recreation the
        // activity's fields point at the new views rather than the old ones.
        activity.daySpinner = (Spinner) view.findViewById(ViewIds.SlopesDaySpinner);
        activity.showMapButton = (ImageButton) view.findViewById(ViewIds.SlopesDayDisplayMap);
        activity.shareButton = (ImageButton) view.findViewById(ViewIds.SlopesDayShare);
        activity.dayDetailsRow = (LinearLayout) view.findViewById(ViewIds.SlopesDayDetails);
        activity.routeList = (ListView) view.findViewById(ViewIds.SlopesList);
        activity.loadingView = view.findViewById(ViewIds.slopesLoading);
        activity.dayDistanceText = (TextView) view.findViewById(ViewIds.DayDistance);
        activity.dayDistanceLabel = (TextView) view.findViewById(ViewIds.DayDistanceMU);
        activity.dayMaxSpeedText = (TextView) view.findViewById(ViewIds.DayMaxSpeed);
        activity.dayMaxSpeedLabel = (TextView) view.findViewById(ViewIds.DayMaxSpeedMU);
        activity.dayCaloriesText = (TextView) view.findViewById(ViewIds.DayCalories);
        activity.dayDurationText = (TextView) view.findViewById(ViewIds.DayDuration);
        activity.dayCaloriesLabel = (TextView) view.findViewById(ViewIds.DayCaloriesMU);
        // A non-null dayMap is taken as the days being loaded, and only then are the freshly bound
        // views filled.
        if (activity.dayMap != null)
        {
            // The second argument is true only while no day has been selected yet.
            activity.refreshDaySpinner(false, activity.selectedDay == null);
            activity.updateDayStats(activity.selectedDay);
            activity.refreshRouteList();
        }
        return view;
    }
}
