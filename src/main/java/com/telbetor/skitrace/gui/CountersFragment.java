/*
 * Inflates the counters page and writes each of its views into fields of the hosting MainActivity,
 * so the activity, not the fragment, updates distance, speed, altitude, calories, duration, the
 * GPS panels and the recording controls. When the activity already holds its localization service,
 * the tracker's current state is applied to the newly bound views at once.
 */
package com.telbetor.skitrace.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.ViewIds;

/**
 * First page of the main screen: binds the activity's counter and recording views, then shows the
 * service's state when it is already connected.
 */
public class CountersFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the pager adds the returned view itself; attaching it here
        // too would add it twice.
        View view = inflater.inflate(LayoutIds.fragment_counters, container, false);
        // The host must be a MainActivity; any other activity throws ClassCastException here.
        MainActivity activity = (MainActivity) getActivity();
        // These fields are replaced on every inflation, so the activity always writes to the
        // current page's views. A view missing from the layout leaves its field null.
        activity.totalDistanceText = (TextView) view.findViewById(ViewIds.Distance);
        activity.totalDistanceLabel = (TextView) view.findViewById(ViewIds.DistanceMU);
        activity.maxSpeedText = (TextView) view.findViewById(ViewIds.MaxSpeed);
        activity.maxSpeedLabel = (TextView) view.findViewById(ViewIds.MaxSpeedMU);
        activity.caloriesText = (TextView) view.findViewById(ViewIds.Calories);
        activity.durationText = (TextView) view.findViewById(ViewIds.Duration);
        activity.caloriesLabel = (TextView) view.findViewById(ViewIds.CaloriesMU);
        activity.speedText = (TextView) view.findViewById(ViewIds.Speed);
        activity.speedLabel = (TextView) view.findViewById(ViewIds.SpeedMU);
        activity.altitudeText = (TextView) view.findViewById(ViewIds.Altitude);
        activity.altitudeLabel = (TextView) view.findViewById(ViewIds.AltitudeMU);
        activity.locationPanel = (LinearLayout) view.findViewById(ViewIds.SecondRow);
        activity.waitingForGpsPanel = (LinearLayout) view.findViewById(ViewIds.WaitingForGps);
        activity.statusIcon = (ImageView) view.findViewById(ViewIds.PathIcon);
        activity.statusText = (TextView) view.findViewById(ViewIds.Path);
        activity.liveProgress = (ProgressBar) view.findViewById(ViewIds.PathProgress);
        activity.startPauseButton = (Button) view.findViewById(ViewIds.StartOrPauseRecording);
        activity.stopButton = (Button) view.findViewById(ViewIds.StopRecording);
        activity.recordToggle = (ToggleButton) view.findViewById(ViewIds.LiftRecording);
        // Null while the service is not bound; the page is then only bound, with no state shown
        // yet.
        if (activity.localizationService != null)
        {
            activity.applyServiceSnapshot(activity.localizationService.getTracker());
        }
        return view;
    }
}
