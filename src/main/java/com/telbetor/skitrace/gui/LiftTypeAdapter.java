/*
 * Spinner adapter that shows each lift type as an icon plus a label. Labels come from a separate
 * array indexed by position. The same row builder serves both the closed spinner and its dropdown.
 */
package com.telbetor.skitrace.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.path.LiftType;

import java.util.ArrayList;
import java.util.List;

public class LiftTypeAdapter extends ArrayAdapter<LiftType>
{
    /**
     * A copy of the types in the order given. Its positions must line up with the indices of
     * labels.
     */
    private ArrayList<LiftType> items = new ArrayList<>();
    private String[] labels;

    public LiftTypeAdapter(Context context, int textViewResourceId, List<LiftType> objects, String[] labels)
    {
        super(context, textViewResourceId, objects);

        this.labels = labels;

        for (LiftType lt : objects)
        {
            items.add(lt);
        }
    }

    /**
     * Reuses convertView when one is given and otherwise inflates lifttype_item. The icon, text
     * and tag are then always overwritten, so a recycled row shows nothing stale.
     */
    public View getRowView(int position, View convertView, ViewGroup parent, boolean dropdown)
    {
        View view = convertView;
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(LayoutIds.lifttype_item, parent, false);
        }

        ImageView iconView = (ImageView) view.findViewById(ViewIds.liftTypeIcon);
        TextView nameView = (TextView) view.findViewById(ViewIds.liftTypeName);

        LiftType lt = items.get(position);
        iconView.setImageResource(lt.getIconResource(0));
        // The label is taken from labels[position], not from the LiftType. A labels array shorter
        // than objects therefore throws ArrayIndexOutOfBoundsException.
        nameView.setText(labels[position]);
        // The tag carries the LiftType, so code that holds only the row view can recover the type.
        view.setTag(lt);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return this.getRowView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return this.getRowView(position, convertView, parent, false);
    }
}
