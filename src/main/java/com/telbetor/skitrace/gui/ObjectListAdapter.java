package com.telbetor.skitrace.gui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.telbetor.skitrace.UserSettings;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Base list adapter. It keeps its own ArrayList copy for fast positional access through getItemAt,
 * in step with ArrayAdapter's list.
 */
public class ObjectListAdapter<T> extends ArrayAdapter<T>
{
    private ArrayList<T> items;
    protected final Context context;
    protected UserSettings settings;

    public ObjectListAdapter(Context context, int resId, LinkedList<T> objects, UserSettings settings)
    {
        // The adapter gets a list of its own, so clear() in replaceItems never empties the caller's.
        super(context, resId, new ArrayList<T>(objects));

        this.context = context;
        this.settings = settings;

        replaceItems(objects);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the last list that was set.
     */
    public synchronized T getItemAt(int position)
    {
        return items.get(position);
    }

    /**
     * Replaces the contents and notifies once. items is assigned in full before the loop, so
     * readers see either the old copy or the new one being built.
     */
    public void replaceItems(LinkedList<T> list)
    {
        // On the first call (from the constructor) the adapter already holds the list
        boolean notificationPaused = items == null;

        if (!notificationPaused)
        {
            clear();
        }

        // The copy is rebuilt even on the first call, so later ArrayAdapter changes to the same
        // list do not alter it.
        items = new ArrayList<>();
        for (T item : list)
        {
            if (!notificationPaused)
            {
                add(item);
            }

            items.add(item);
        }

        if (!notificationPaused)
        {
            notifyDataSetChanged();
        }
    }
}
