package com.telbetor.skitrace.gui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;

import com.telbetor.skitrace.AppUtils;

/**
 * Hosts the settings fragment and passes layout click handlers and save requests on to it.
 */
public class SettingsActivity extends FragmentActivity {

	private SettingsFragment settingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// After recreation the fragment manager has restored the fragment already; adding it again
		// would create a second copy.
		if (savedInstanceState == null) {
			// Create the settings fragment and add it as the sole content
			// fragment
			settingsFragment = new SettingsFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.add(android.R.id.content, settingsFragment)
					.commit();
		} else {
			// Load the fragment
			settingsFragment = (SettingsFragment) getSupportFragmentManager()
					.findFragmentById(android.R.id.content);
		}

	}

	/**
	 * Forwards the rising path auto detection setting change to the fragment.
	 * 
	 * @param view
	 *            clicked view
	 */
	public void changeAutoDetectRisingPaths(View view) {
		settingsFragment.changeAutoDetectRisingPaths(view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Forwards the measurement system change to the fragment.
	 * 
	 * @param view
	 *            clicked view
	 */
	public void changeMeasurementSystem(View view) {
		settingsFragment.changeMeasurementSystem(view);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Save settings
		settingsFragment.saveSettings();
	}

	/**
	 * Handler for the privacy policy button in the layout.
	 */
	public void openPrivacyPolicy(View view) {
		startActivity(AppUtils.createViewIntent("privacypolicy"));
	}

}
