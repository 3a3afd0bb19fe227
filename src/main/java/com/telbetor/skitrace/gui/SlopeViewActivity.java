/*
 * Detail screen for one slope execution, reloaded from the database on every start and shown as
 * name, icon, difficulty, sport, duration, distance, altitudes, top speed, calories and time. Its
 * buttons open SlopeEditActivity, confirm deletion, share a JSON summary or open the map. An edit
 * sets slopeEdited through onActivityResult, and onBackPressed then returns RESULT_OK with the id
 * so the caller can refresh its item.
 */
package com.telbetor.skitrace.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TraceApp;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.path.TrackPoint;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import org.json.JSONException;

/**
 * Display slope information item in detail.
 * 
 */
public class SlopeViewActivity extends Activity {

	private ProgressBar recordingProgress;
	private TextView nameText;
	private TextView typeText;
	private TextView sportText;
	private TextView durationText;
	private TextView lengthText;
	private TextView altitudeStartText;
	private TextView altitudeEndText;
	private TextView verticalLengthText;
	private TextView maxSpeedText;
	private TextView caloriesText;
	private TextView timeText;
	private Button editButton;
	private Button deleteButton;
	private ImageButton shareButton;
	private ImageButton displayMapButton;
	/**
	 * Id read from the intent in onCreate, 0 if missing; used for loading, editing and the result
	 * intent.
	 */
	long localId;
	UserSettings units;
	DatabaseManager database;
	SlopeExecution slope;
	/**
	 * Set once an edit screen returns and never cleared, so any later back press reports the
	 * update.
	 */
	boolean slopeEdited = false;

	/**
	 * Asks for confirmation before deleting; the message is built from the two text resources
	 * around the slope name, so slope must have loaded, which onStart ensures by disabling this
	 * button when it did not.
	 */
	public void deleteSlope(View view) {

		// Only the yes button acts, through DeleteSlopeListener; no just closes the dialog.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(
						getString(AppUtils.getTraceApp() == TraceApp.SKITRACE ? StringResourceIds.delete_slope_title
								: StringResourceIds.delete_trail_title))
				.setMessage(
						getString(StringResourceIds.delete_generic_path_text1)
								+ slope.getName()
								+ getString(StringResourceIds.delete_generic_path_text2))
				.setPositiveButton(StringResourceIds.yes, new DeleteSlopeListener(this))
				.setNegativeButton(StringResourceIds.no, null).show();
	}
	
	/**
	 * Passes the same id to the edit screen and waits for it to finish.
	 */
	public void editSlope(View view) {
		Intent intent = new Intent(this, SlopeEditActivity.class);
		intent.putExtra("localId", localId);
		startActivityForResult(intent, RESULT_FIRST_USER);
	}

	/**
	 * RESULT_FIRST_USER serves as the request code here, and the result code is ignored, so any
	 * return from the edit screen counts as an edit.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_FIRST_USER:
			// Slope edited so the change is reported back to the caller
			slopeEdited = true;
			break;
		}
	}

	
	
	/**
	 * Without an edit no result is set, so the caller gets the default cancelled result.
	 */
	@Override
	public void onBackPressed() {
		if (slopeEdited) {
			Intent intent = new Intent();
			// Activity finished ok, return the data
			intent.putExtra("localId", localId); // Set slope id
			intent.putExtra("ItemUpdated", true); // Indicate item was updated
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_slope_view);
		nameText = (TextView) findViewById(ViewIds.SlopeName);
		shareButton = (ImageButton) findViewById(ViewIds.SlopesDayShare);
		displayMapButton = (ImageButton) findViewById(ViewIds.SlopeDisplayMap);
		recordingProgress = (ProgressBar) findViewById(ViewIds.SlopeRecordingProgress);
		typeText = (TextView) findViewById(ViewIds.SlopeType);
		sportText = (TextView) findViewById(ViewIds.SlopeSport);
		durationText = (TextView) findViewById(ViewIds.SlopeDuration);
		lengthText = (TextView) findViewById(ViewIds.SlopeLength);
		altitudeStartText = (TextView) findViewById(ViewIds.SlopeAltitudeStart);
		altitudeEndText = (TextView) findViewById(ViewIds.SlopeAltitudeEnd);
		verticalLengthText = (TextView) findViewById(ViewIds.SlopeVerticalLength);
		maxSpeedText = (TextView) findViewById(ViewIds.SlopeMaxSpeed);
		caloriesText = (TextView) findViewById(ViewIds.SlopeCalories);
		timeText = (TextView) findViewById(ViewIds.SlopeTime);
		editButton = (Button) findViewById(ViewIds.SlopeEdit);
		deleteButton = (Button) findViewById(ViewIds.SlopeDelete);
		// Stored before onStart, which uses it to load the execution.
		localId = getIntent().getLongExtra("localId", 0);
		// In BikeTrace the whole sport row is hidden, not just its value.
		if (AppUtils.getTraceApp() == TraceApp.BIKETRACE) {
			// Hide sport information for BikeTrace
			findViewById(ViewIds.SportType).setVisibility(View.GONE);
		}
	}

	/**
	 * Runs again after returning from the edit screen, so the display picks up any saved changes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		database = DatabaseManager.getInstance(this);
		units = DatabaseManager.getStats();
		try {
			// A load failure is reported and leaves slope null, which takes the disabled-button
			// branch below.
			slope = database.loadSlopeExecution(localId, true);
		} catch (Exception exception) {
			AppUtils.reportError(exception);
		}
		// Only the map and share buttons are enabled here, because they may have been disabled by
		// a previous share or map launch.
		if (slope != null) {
			// Get values for view
			nameText.setText(slope.getName());
			// Enable buttons
			displayMapButton.setEnabled(true);
			shareButton.setEnabled(true);

			typeText.setText(slope.getDifficultyName());
			sportText.setText(slope.getSportName());
			durationText.setText(slope.getCounters().formatDuration());
			lengthText.setText(units.formatDistance(slope.getCounters()
					.getLength())
					+ " "
					+ units.getDistanceUnit(slope.getCounters().getLength()));
			LinkedList<TrackPoint> points = slope.getSegments();
			// Altitudes come from the first and last track points; without points these texts keep
			// their previous or layout values.
			if (points != null && points.size() >= 1) {
				double altitudeStart = points.getFirst().getAltitude();
				double altitudeEnd = points.getLast().getAltitude();
				altitudeStartText.setText(units.formatElevation(altitudeStart)
						+ " " + units.getElevationUnit());
				altitudeEndText.setText(units.formatElevation(altitudeEnd) + " "
						+ units.getElevationUnit());
				// Drop is start minus end, so starting at 2000 and ending at 1500 shows 500, an
				// ascent shows a negative value, and a single point shows 0.
				verticalLengthText.setText(units.formatElevation(altitudeStart
						- altitudeEnd)
						+ " "
						+ units.getElevationUnit());
			}
			// The maximum speed must be present; a null maximum would throw here.
			maxSpeedText.setText(units.formatSpeed(slope.getCounters()
					.getSpeed().getMax().doubleValue())
					+ " "
					+ units.getSpeedUnit());
			// Calories are rounded to the nearest whole number, for example 123.6 shows 124.
			caloriesText.setText(Long.valueOf(
					Math.round(slope.getCounters().getCalories())).toString()
					+ " " + UserSettings.getEnergyUnit());
			timeText.setText(slope.formatTime(true));
			// The progress indicator is shown only while the execution is still being recorded.
			recordingProgress
					.setVisibility(slope.isRecordingOngoing() ? View.VISIBLE
							: View.GONE);

			// Set icon before slope name
			nameText.setCompoundDrawablesWithIntrinsicBounds(
					slope.getIconResId(), 0, 0, 0);
		} else {
			// With no execution loaded, every action button is disabled because each one needs
			// slope.
			editButton.setEnabled(false);
			deleteButton.setEnabled(false);
			displayMapButton.setEnabled(false);
			shareButton.setEnabled(false);
		}
	}

	/**
	 * Does nothing when no execution is loaded; encoding, JSON and package lookup errors are
	 * reported instead of thrown.
	 */
	public void shareSlope(View view) {
		// Get execution as json array.
		try {
			if (slope != null) {
				// Disabled before sharing to prevent repeated taps; onStart re-enables it when the
				// screen returns with a loaded execution.
				shareButton.setEnabled(false);
				AppUtils.shareResult(this, slope.toSummaryJson(), false, units);
			}
		} catch (JSONException | UnsupportedEncodingException
				| PackageManager.NameNotFoundException exception) {
			AppUtils.reportError(exception);
		}
	}

	/**
	 * Opens the map for this execution only, with no day or lift.
	 */
	public void showMap(View view) {
		// The button is disabled only when the map was actually opened, and onStart enables it
		// again afterwards.
		if (AppUtils.openMapActivity(this, null, slope, null)) {
			displayMapButton.setEnabled(false);
		}
	}

}
