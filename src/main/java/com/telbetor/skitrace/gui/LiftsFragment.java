/*
 * Inflates the lifts page and stores its resort spinner, map button, download row and lift list in
 * MainActivity's fields, so the activity drives them. When resortsByDistance is already set, it
 * redraws the spinner and then the lift list at once. Any failure there is reported rather than
 * thrown, and the view is returned either way.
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.ViewIds;

/**
 * Third page of the main screen: binds the activity's resort views, then fills them when the
 * resorts are already loaded.
 */
public class LiftsFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the pager attaches the page itself.
        View view = inflater.inflate(LayoutIds.fragment_lifts, container, false);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        activity.resortSpinner = (Spinner) view.findViewById(ViewIds.ResortSpinner);
        activity.mapButton = (ImageButton) view.findViewById(ViewIds.ResortDisplayMap);
        activity.downloadRow = (LinearLayout) view.findViewById(ViewIds.ResortProgressRow);
        activity.downloadProgress = (ProgressBar) view.findViewById(ViewIds.ResortProgressBar);
        activity.downloadStatusText = (TextView) view.findViewById(ViewIds.ResortProgressLabel);
        activity.settingsButton = (ImageButton) view.findViewById(ViewIds.ResortProgressButton);
        activity.liftList = (ListView) view.findViewById(ViewIds.LiftsList);
        // Null until the resorts are loaded; the page is then only bound, and both views stay
        // empty.
        if (activity.resortsByDistance != null)
        {
            try
            {
                activity.refreshResortSpinner(false, false);
                activity.refreshLiftList();
            }
            catch (Exception e)
            {
                AppUtils.reportError(e);
            }
        }
        return view;
    }
}
