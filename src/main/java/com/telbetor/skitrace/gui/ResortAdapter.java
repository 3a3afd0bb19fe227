/*
 * Spinner adapter for resorts. Each row's title is the resort name, or the locality when the name
 * is null or empty. Its info line is "adminArea - countryCode", the country code alone, or blank.
 * The same row builder serves both the closed spinner and its dropdown.
 */
package com.telbetor.skitrace.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.path.PathList;

import java.util.ArrayList;
import java.util.List;

public class ResortAdapter extends ArrayAdapter<PathList>
{
    /**
     * Filled once in the constructor. Rows read through getItem, which uses the superclass list,
     * so items added later with add() are also shown.
     */
    private ArrayList<PathList> items = new ArrayList<>();
    private UserSettings settings;

    public ResortAdapter(Context context, int textViewResourceId, List<PathList> objects, UserSettings settings)
    {
        super(context, textViewResourceId, objects);

        this.settings = settings;

        for (PathList l : objects)
        {
            items.add(l);
        }
    }

    public View getRowView(int position, View convertView, ViewGroup parent, boolean dropdown)
    {
        // Reuses convertView when available. The title, the info text (including the blank case)
        // and the tag are all set below, so a recycled row keeps no old values.
        View view = convertView;
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(LayoutIds.resort_item, parent, false);
        }

        TextView title = (TextView) view.findViewById(ViewIds.title);
        TextView info = (TextView) view.findViewById(ViewIds.info);

        PathList list = getItem(position);
        // For example, a resort named "" with locality "Zermatt" shows "Zermatt" as its title.
        if (list.getName() != null && !"".equals(list.getName()))
        {
            title.setText(list.getName());
        }
        else
        {
            title.setText(list.getLocality());
        }

        // The admin area is shown only together with a country code: "Valais" and "CH" give
        // "Valais - CH", while an admin area without a country code leaves the info line blank.
        if (list.getCountryCode() != null)
        {
            if (list.getAdminArea() != null)
            {
                info.setText(list.getAdminArea() + " - " + list.getCountryCode());
            }
            else
            {
                info.setText(list.getCountryCode());
            }
        }
        else
        {
            info.setText("");
        }
        // The tag carries the PathList, so a selected row can be mapped back to its resort.
        view.setTag(list);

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
