/*
 * Turns each Day into a row from the day_item layout, showing its long-format date and name, plus
 * its distance when the row is a drop-down entry. getView and getDropDownView both delegate to
 * getRowView and differ only in the distance flag. getRowView reads days from a private list that
 * the constructor fills with the given objects, and it formats distances through the UserSettings
 * passed in.
 */
package com.telbetor.skitrace.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.path.Day;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that is used to display a list of days. The day properties get converted to a view using the
 * day_item layout.
 *
 */
public class DayAdapter extends ArrayAdapter<Day> {

	/**
	 * Builds or refills one row for the day at the given position; when showDistance is false the
	 * distance text is left untouched and only its container is hidden.
	 */
	public View getRowView(int position, View convertView, ViewGroup parent, boolean showDistance) {
		View row = convertView;
		// Recycled rows are reused as they are, so every field below must be set on every call or
		// it would keep a value from an earlier day.
		if (row == null) {

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(LayoutIds.day_item, parent, false);

		}

		// Get the controls that have to be updated
		TextView dayText = (TextView) row.findViewById(ViewIds.day);
		TextView distanceText = (TextView) row.findViewById(ViewIds.infoDistance);
		TextView infoText = (TextView) row.findViewById(ViewIds.infoText);
		LinearLayout infoLayout = (LinearLayout) row.findViewById(ViewIds.info);

		// Reads from the adapter's own copy, so position must be a valid index into the list
		// handed to the constructor.
		Day day = items.get(position);
		String formatedDate = "";
		try {
			// A null date shows "Undefined"; otherwise the stored date is parsed and reformatted
			// in the device's long date style.
			formatedDate = day.getDate() != null ? dateFormat.format(day.parseDate()) : "Undefined";
		} catch (ParseException exception) {
			// If parsing fails the error is reported and the row shows an empty date rather than
			// failing.
			AppUtils.reportError(exception);
		}

		// Day text contains the date
		dayText.setText(formatedDate);
		if (showDistance) {
			distanceText.setText(units.formatDistance(day.getCounters().getLength()) + " " + units.getDistanceUnit(day.getCounters().getLength()));
		}
		// Visibility is set both ways because a reused drop-down row could otherwise keep its info
		// block in a closed spinner view.
		infoLayout.setVisibility(showDistance ? View.VISIBLE : View.GONE);
		infoText.setText(day.getName());

		// Store the day in the row for later use
		row.setTag(day);
		return row;
	}

	/**
	 * Drop-down entries are the only rows that show the distance.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getRowView(position, convertView, parent, true);
	}

	/**
	 * Shared by all instances and created once with the default locale's long date style.
	 */
	private static DateFormat dateFormat = DateFormat
			.getDateInstance(DateFormat.LONG);

	private UserSettings units;
	/**
	 * Filled once in the constructor; getRowView reads from this list.
	 */
	private ArrayList<Day> items = new ArrayList<Day>();

	/**
	 * Copies every given day into items in order, in addition to passing the list to ArrayAdapter.
	 */
	public DayAdapter(Context context, int resource, List<Day> objects,	UserSettings units) {
		super(context, resource, objects);
		this.units = units;
		for (Day rowItem : objects) {
			items.add(rowItem);
		}
	}

	/**
	 * Collapsed rows never show the distance.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRowView(position, convertView, parent, false);
	}

}
