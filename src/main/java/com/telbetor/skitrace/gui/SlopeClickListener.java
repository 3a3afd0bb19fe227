/*
 * Opens the slope detail screen for a tapped row and waits for a result under request code 3.
 */
package com.telbetor.skitrace.gui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.telbetor.skitrace.path.GenericPath;

class SlopeClickListener implements AdapterView.OnItemClickListener
{
    final MainActivity activity;

    SlopeClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        SlopeAdapter adapter = (SlopeAdapter) parent.getAdapter();
        GenericPath slope = adapter.getItemAt(position);
        // Rows whose path id is 0 are ignored, so tapping them does nothing; any other id is
        // passed on as localId.
        if (slope.getId() != 0L)
        {
            // Let's open the record page for this slope
            Intent intent = new Intent(activity, SlopeViewActivity.class);
            intent.putExtra("localId", slope.getId());
            activity.startActivityForResult(intent, 3);
        }
    }
}
