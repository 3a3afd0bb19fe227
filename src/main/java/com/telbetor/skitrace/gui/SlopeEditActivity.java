/*
 * Edit screen for one recorded slope execution's difficulty, sport and name. onCreate finds the
 * controls and reads the localId extra, onStart fills both spinners and loads the execution, and
 * onBackPressed writes the selections back and saves before leaving. Spinner positions are used
 * directly as difficulty and sport ordinals both when loading and when saving, so the adapter
 * order defines that mapping.
 */
package com.telbetor.skitrace.gui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.ArrayIds;
import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.TraceApp;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.SlopeExecution;

import java.util.ArrayList;
import java.util.Arrays;

public class SlopeEditActivity extends Activity {

	private Spinner typeSpinner;
	private Spinner sportSpinner;
	private TextView nameEdit;
	/**
	 * Id of the edited execution from the intent, 0 when the extra is missing.
	 */
	private long localId;
	private DatabaseManager database;
	/**
	 * Null when loading failed; then nothing is saved on back.
	 */
	private SlopeExecution slope;
	private UserSettings settings;

	@Override
	public void onBackPressed() {
		// Changes are saved only on back navigation, so leaving the screen another way keeps the
		// stored values.
		if (slope != null) {
			slope.setDifficulty(typeSpinner.getSelectedItemPosition());
			// BikeTrace hides the sport spinner, so its position is not written there.
			if (AppUtils.getTraceApp() != TraceApp.BIKETRACE) {
				slope.setSport(sportSpinner.getSelectedItemPosition());
			}
			// Surrounding whitespace is stripped, so a name of only spaces is stored as an empty
			// string.
			slope.setName(nameEdit.getText().toString().trim());
			try {

				// The upload job is scheduled before the save; both run inside the same try, so a
				// failure in either is reported and the screen still closes.
				if (settings.isLoggedInToRemote() && settings.isSlopeExecutionsUploadRequired()) {
					// Create job to upload slope execution
					database.scheduleJobNow(JobType.SLOPE_EXECUTION_SYNCUP, slope.getId());
				}
				database.savePath(slope, true, false, false, false);
			} catch (Exception exception) {
				AppUtils.reportError(exception);
			}
		}
		super.onBackPressed();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_slope_edit);
		typeSpinner = (Spinner) findViewById(ViewIds.SlopeTypeSpinner);
		sportSpinner = (Spinner) findViewById(ViewIds.SlopeSportSpinner);
		nameEdit = (TextView) findViewById(ViewIds.SlopeNameEdit);
		if (AppUtils.getTraceApp() == TraceApp.BIKETRACE) {
			// Remove sport selection UI items for BikeTrace
			findViewById(ViewIds.SportTextView).setVisibility(View.GONE);
			sportSpinner.setVisibility(View.GONE);
		}
		// Read in onCreate so onStart can reload the same execution each time the screen becomes
		// visible.
		localId = getIntent().getLongExtra("localId", 0);
	}

	@Override
	protected void onStart() {
		super.onStart();

		database = DatabaseManager.getInstance(this);
		settings = DatabaseManager.getStats();
		// Adapters are rebuilt on every start, which resets the spinners before the stored values
		// are selected below.
		ArrayAdapter<CharSequence> difficultyAdapter = ArrayAdapter
				.createFromResource(this, ArrayIds.slopeDifficulty,
						android.R.layout.simple_spinner_item);

		difficultyAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		typeSpinner.setAdapter(difficultyAdapter);

		Resources resources = getResources();
		// Copied into an ArrayList because the list returned by Arrays.asList cannot shrink;
		// removing index 3 requires the resource array to have at least four entries.
		ArrayList<String> sportAdapterItems = new ArrayList<String>(
				Arrays.asList(resources.getStringArray(ArrayIds.sport)));

		// The fourth sport entry is not offered when editing
		sportAdapterItems.remove(3);

		ArrayAdapter<String> sportAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sportAdapterItems);

		sportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		sportSpinner.setAdapter(sportAdapter);

		// Load the slope execution
		try {
			// A failed load is reported and leaves slope null, so the controls keep their
			// defaults.
			slope = database.loadSlopeExecution(localId, true);
		} catch (Exception exception) {
			AppUtils.reportError(exception);
		}

		if (slope != null) {
			// Load the slope execution attributes
			typeSpinner.setSelection(slope.getDifficultyOrdinal());
			sportSpinner.setSelection(slope.getSportOrdinal());
			nameEdit.setText(slope.getName());
		}

	}

}
