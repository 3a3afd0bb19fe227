package com.telbetor.skitrace.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.TrackPoint;

import java.util.LinkedList;

/**
 * @class LiftViewActivity
 * Activity that allows looking at the statistics collected by a SkiLift instance
 */
public class LiftViewActivity extends Activity
{
  // Flag set when returning from the edit activity
  boolean itemUpdated = false;
  
  // Flag set when the resort is modified on the lift being edited
  boolean resortUpdated = false;
  
  // Database handle 
  private DatabaseManager globalDatabase;
  /**
   * Local database. The global instance above is used only when isGlobal is set.
   */
  DatabaseManager database;

  // Generic user settings (unit system, etc.)
  UserSettings units;
  
  // Path information
  long localId;
  SkiLift lift;

  // Active activity parameters
  private boolean isGlobal;
  
  // Items inside the view window
  private TextView nameView;
  private TextView typeView;
  private TextView durationView;
  private TextView lengthView;
  private TextView altitudeStartView;
  private TextView altitudeEndView;
  private TextView verticalLengthView;
  private TextView placesView;
  private TextView resortView;
  private TextView timeView;

  // Action buttons
  private Button editButton;
  private Button deleteButton;
  private ImageButton mapButton;
  private LinearLayout timeLayout;
  
  /**
   * Delete the current ski lift from the database, but first request confirmation to the user 
   * @param view
   */
  public void deleteLift(View view)
  {
    // Ask the user for confirmation before deleting the lift
    new AlertDialog.Builder(this)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setTitle(getString(StringResourceIds.delete_skilift_title))
      .setMessage(getString(StringResourceIds.delete_generic_path_text1) + lift.getLabel() + getString(StringResourceIds.delete_generic_path_text2))
      .setPositiveButton(StringResourceIds.yes, new LiftViewDeleteListener(this))
      .setNegativeButton(StringResourceIds.no, null)
      .show();
  }
  
  /**
   * Launch the edit activity for the current item
   * @param view The tag of the button that was clicked
   */
  public void editLift(View view)
  {
    // Trigger the activity that will allow editing this lift
    final Intent editIntent = new Intent(this, LiftEditActivity.class);
    // Request code 1 marks the result as coming from the edit screen in onActivityResult.
    editIntent.putExtra("localId", localId);
    startActivityForResult(editIntent, 1);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
   */
  @Override
protected void onActivityResult(final int requestCode, int resultCode, final Intent data)
  {
    // Any return with request code 1 sets itemUpdated, even when the user made no change.
    super.onActivityResult(requestCode, resultCode, data);
    
    switch (requestCode)
    {
      case 1:
        // Marks the item as modified even on cancel; the caller reloads as a precaution.
        itemUpdated = true;
        break;

      default:
        break;
    }

    // Only the edit screen sends extras; data is null when none were set.
    if (data != null)
    {
      final Bundle extras = data.getExtras();
      // Without the key the flag resets to false, so a later return can clear an earlier true.
      resortUpdated = (extras.containsKey("ResortUpdated") ? extras.getBoolean("ResortUpdated") : false);
    }
  }
  
  /*
   * (non-Javadoc)
   * @see android.app.Activity#onBackPressed()
   */
  @Override
public void onBackPressed()
  {
    // A result is set only after an edit return. Otherwise the caller gets the default result with
    // no extras.
    if (itemUpdated)
    {
      final Intent resultIntent = new Intent();
      resultIntent.putExtra("localId", localId);
      resultIntent.putExtra("ItemUpdated", true);
      resultIntent.putExtra("ResortUpdated", resortUpdated);
      setResult(RESULT_OK, resultIntent);
    }
    super.onBackPressed();
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_lift_view);

    // Get handle on widgets from the activity view
    nameView = (TextView) findViewById(ViewIds.LiftName);
    mapButton = (ImageButton) findViewById(ViewIds.LiftDisplayMap);
    typeView = (TextView) findViewById(ViewIds.LiftType);
    durationView = (TextView) findViewById(ViewIds.LiftDuration);
    lengthView = (TextView) findViewById(ViewIds.LiftLength);
    altitudeStartView = (TextView) findViewById(ViewIds.LiftAltitudeStart);
    altitudeEndView = (TextView) findViewById(ViewIds.LiftAltitudeEnd);
    verticalLengthView = (TextView) findViewById(ViewIds.LiftVerticalLength);
    placesView = (TextView) findViewById(ViewIds.LiftPlaces);
    timeView = (TextView) findViewById(ViewIds.LiftTime);
    resortView = (TextView) findViewById(ViewIds.LiftResort);
    editButton = (Button) findViewById(ViewIds.LiftEdit);
    deleteButton = (Button) findViewById(ViewIds.LiftDelete);
    
    // Get path information from the intent
    localId = getIntent().getLongExtra("localId", 0);
    // True means the lift is read from the global database and editing is disabled.
    isGlobal = getIntent().getBooleanExtra("isGlobal", false);
    timeLayout = (LinearLayout) findViewById(ViewIds.LiftTimeLayout);
  }
  
  /*
   * (non-Javadoc)
   * @see android.app.Activity#onStart()
   */
  @Override
protected void onStart()
  {
    super.onStart();

    // Get an instance of the local DB packer class
    database = DatabaseManager.getInstance(this);
    globalDatabase = DatabaseManager.getGlobalInstance(this);

    // Get user season settings
    units = DatabaseManager.getStats();
    
    // Load the track data from the database
    try
    {
      // Re-load the path from the database
      lift = (isGlobal) ? globalDatabase.loadSkiLift(localId, true) : database.loadSkiLift(localId, true);
    }
    catch (Exception exception)
    {
      AppUtils.reportError(exception);
    }

    // Update text fields to match the content of the object
    if (lift != null)
    {
      // Update texts in the activity items
      nameView.setText(lift.getLabel());
      // Re-enabled here because showMap disables it while the map is open.
      mapButton.setEnabled(true);
      typeView.setText(lift.getTypeName());
      durationView.setText(lift.getCounters().formatDuration());
      lengthView.setText(units.formatDistance(lift.getCounters().getLength()) + " " + units.getDistanceUnit(lift.getCounters().getLength()));
      LinkedList<TrackPoint> segments = lift.getSegments();
      // With no segments the altitude fields keep their previous or layout text.
      if (segments != null && segments.size() >= 1)
      {
        double startElevation = segments.getFirst().getAltitude();
        double endElevation = segments.getLast().getAltitude();
        altitudeStartView.setText(units.formatElevation(startElevation) + " " + units.getElevationUnit());
        altitudeEndView.setText(units.formatElevation(endElevation) + " " + units.getElevationUnit());
        // Negative when the lift ends lower than it starts; for example, 1800 m minus 2100 m gives
        // -300.
        verticalLengthView.setText(units.formatElevation(endElevation - startElevation) + " " + units.getElevationUnit());
      }
      placesView.setText(lift.getPlacesNumber() > 0 ? Integer.valueOf(lift.getPlacesNumber()).toString() : "");
      resortView.setText(lift.getResort() != null ? lift.getResort().toString() : "");
      timeView.setText(lift.formatTime(true));
      nameView.setCompoundDrawablesWithIntrinsicBounds(lift.getIconResId(), 0, 0, 0);
      
      // Hide items that have no meaning when browsing a remote item
      timeLayout.setVisibility(isGlobal ? View.GONE : View.VISIBLE);
      // Remote lifts are read-only, so edit and delete are turned off.
      editButton.setEnabled(!isGlobal);
      deleteButton.setEnabled(!isGlobal);
    }
    else
    {
      // Disable buttons if there is no lift information
      editButton.setEnabled(false);
      deleteButton.setEnabled(false);
    }
  }

  /**
   * Request display of a map for this skilift ascent
   * @param view The tag of the button that was clicked
   */
  public void showMap(View view)
  {
    // Try to launch the map activity with the appropriate parameters
    if (AppUtils.openMapActivity(this, null, lift, null))
    {
      // Disable the button until back press
      mapButton.setEnabled(false);
    }
  }
}
