/*
 * Shows the quick start help screen from its layout, and in the BikeTrace variant replaces the
 * main features and application tuning texts with their BikeTrace versions; it has no options
 * menu.
 */
package com.telbetor.skitrace.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TraceApp;
import com.telbetor.skitrace.ViewIds;

public class QuickStartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_quick_start);
		// Other variants keep the texts set in the layout.
		if (AppUtils.getTraceApp() == TraceApp.BIKETRACE)  {
			TextView mainFeaturesTextView = (TextView) findViewById(ViewIds.QuickStart_MainFeatures_Content_TextView);
			mainFeaturesTextView.setText(getString(StringResourceIds.quickStartBikeTrace_MainFeatures_Content));
			TextView applicationTuningTextView = (TextView) findViewById(ViewIds.QuickStart_ApplicationTuning_Content_TextView);
			applicationTuningTextView.setText(getString(StringResourceIds.quickStartBikeTrace_ApplicationTuning_Content));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}


}
