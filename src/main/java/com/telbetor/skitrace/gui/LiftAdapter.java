/*
 * Builds one list row per ski lift. Each row shows the lift's name, a description that depends on
 * the user settings, a progress spinner while recording is ongoing, the lift icon, and a marker
 * icon for lifts that are not local. Items come from the adapter's own copy, which
 * ObjectListAdapter fills.
 */
package com.telbetor.skitrace.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.path.SkiLift;

import java.util.LinkedList;

public class LiftAdapter extends ObjectListAdapter<SkiLift>
{
    public LiftAdapter(Context context, LinkedList<SkiLift> lifts, UserSettings settings)
    {
        super(context, LayoutIds.lift_item, lifts, settings);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so no recycled view
        // can carry over visibility state.
        View rowView = inflater.inflate(LayoutIds.lift_item, parent, false);

        ImageView icon = (ImageView) rowView.findViewById(ViewIds.liftIcon);
        TextView titleView = (TextView) rowView.findViewById(ViewIds.title);
        TextView infoView = (TextView) rowView.findViewById(ViewIds.info);
        ProgressBar progressBar = (ProgressBar) rowView.findViewById(ViewIds.loading);
        ImageView localIcon = (ImageView) rowView.findViewById(ViewIds.localIcon);

        // Reads the synchronized item copy that replaceItems keeps, not the ArrayAdapter's
        // internal list.
        SkiLift item = this.getItemAt(position);
        titleView.setText(item.getName());
        infoView.setText(item.describe(settings));

        progressBar.setVisibility(item.isRecordingOngoing() ? RelativeLayout.VISIBLE : RelativeLayout.GONE);

        icon.setImageResource(item.getIconResId());
        // Inverted on purpose: localIcon is hidden for local lifts and shown for all others.
        localIcon.setVisibility(item.isLocal() ? RelativeLayout.GONE : RelativeLayout.VISIBLE);

        return rowView;
    }
}
