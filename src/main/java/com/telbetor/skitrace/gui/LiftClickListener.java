/*
 * Opens the lift detail screen for a tapped list row, passing the lift's id as localId and whether
 * it is global as isGlobal, and waits for a result under request code 2.
 */
package com.telbetor.skitrace.gui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.telbetor.skitrace.path.SkiLift;

class LiftClickListener implements AdapterView.OnItemClickListener
{
    final MainActivity activity;

    LiftClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(activity, LiftViewActivity.class);
        // The cast requires the list's adapter to be a LiftAdapter, and position indexes that
        // adapter's items.
        LiftAdapter adapter = (LiftAdapter) parent.getAdapter();
        SkiLift lift = adapter.getItemAt(position);
        intent.putExtra("localId", lift.getId());
        intent.putExtra("isGlobal", lift.isGlobal());
        activity.startActivityForResult(intent, 2);

    }
}
