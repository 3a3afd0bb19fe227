/*
 * Builds one list row per slope execution. Each row shows the title, a formatted time, an info
 * line made from difficulty, length, maximum speed and duration, a progress spinner while
 * recording is ongoing, and the slope icon. Items come from the adapter's own copy, which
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
import com.telbetor.skitrace.path.Difficulty;
import com.telbetor.skitrace.path.SlopeExecution;

import java.util.LinkedList;

public class SlopeAdapter extends ObjectListAdapter<SlopeExecution>
{
    public SlopeAdapter(Context context, LinkedList<SlopeExecution> slopes, UserSettings settings)
    {
        super(context, LayoutIds.slope_item, slopes, settings);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so each row starts
        // from the layout's defaults.
        View rowView = inflater.inflate(LayoutIds.slope_item, parent, false);

        ImageView icon = (ImageView) rowView.findViewById(ViewIds.slopeIcon);
        TextView titleView = (TextView) rowView.findViewById(ViewIds.title);
        TextView timeView = (TextView) rowView.findViewById(ViewIds.time);
        TextView infoView = (TextView) rowView.findViewById(ViewIds.info);
        ProgressBar progressBar = (ProgressBar) rowView.findViewById(ViewIds.loading);

        SlopeExecution item = this.getItemAt(position);
        titleView.setText(item.getName());
        timeView.setText(item.formatTime(false));
        // The info line has the form "difficulty - length unit - max speed unit - duration". The
        // difficulty part and its separator are dropped when the difficulty is UNKNOWN. The
        // distance unit is chosen from the length itself, so it can vary from row to row.
        infoView.setText(
                (item.getDifficulty() != Difficulty.UNKNOWN ? item.getDifficultyName() + " - " : "") +
                settings.formatDistance(item.getCounters().getLength()) + " " + settings.getDistanceUnit(item.getCounters().getLength()) +
                " - " + settings.formatSpeed(item.getCounters().getSpeed().getMax()) + " " + settings.getSpeedUnit() +
                " - " + item.getCounters().formatDuration());

        // The progress bar is visible only while this execution is still being recorded.
        progressBar.setVisibility(item.isRecordingOngoing() ? RelativeLayout.VISIBLE : RelativeLayout.GONE);

        icon.setImageResource(item.getIconResId());

        return rowView;
    }
}
