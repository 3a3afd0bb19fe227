package com.telbetor.skitrace.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.ArrayIds;
import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.LiftType;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * @class LiftEditActivity
 * Allow editing of a ski lift
 */
public class LiftEditActivity extends Activity
{
  // Spinners on the activity view
  private Spinner liftTypeSpinner;
  private EditText nameEdit;
  /**
   * Read and rewritten by validatePlaces, which clamps the value to the range allowed for the
   * selected lift type.
   */
  private EditText placesEdit;
  private TextView placesLabel;
  Spinner resortSpinner;
  ImageButton resortEditButton;

  // The adapters for the various lists
  ArrayAdapter<Region> resortAdapter;
  private LiftTypeAdapter liftTypeAdapter;
  
  // Resort items indexed by name
  HashMap<String, Region> resortsByName = new HashMap<String, Region>(); 

  UserSettings settings;
  /**
   * Database id of the edited lift, taken from the "localId" extra; 0 when the extra is absent.
   */
  private long localId;
  SkiLift lift;

  // Database handles 
  DatabaseManager database;

  /**
   * Gates the resort update in onBackPressed; without it a spinner selection is not written back
   * to the lift.
   */
  boolean resortChanged = false;
  /**
   * Returned to the caller as the "ResortUpdated" extra so it can refresh its resort list.
   */
  boolean resortUpdated = false;

  /**
   * Populate the resort spinner for various functions inside the activity
   */
  private void populateResortSpinner()
  {
    // Prepare list of resorts (start with the one attached to that lift)
    resortsByName.clear();
    // Holds at most the lift's current resort; with no resort the spinner starts empty.
    ArrayList<Region> resortsArray = new ArrayList<Region>();
    Region resort = lift.getResort();
    if (resort != null)
    {
      resortsArray.add(resort);
      resortsByName.put(resort.getDisplayLabel(), resort);
    }

    // Create or update the array adapter that holds the list items
    if (resortAdapter == null)
    {
      // The adapter is built once, so later calls only notify it of changes.
      resortAdapter = new ArrayAdapter<Region>(this, android.R.layout.simple_spinner_item, resortsArray);
      resortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      resortSpinner.setAdapter(resortAdapter);
      // The touch listener is attached only when the adapter is first created, which keeps it from
      // being added twice.
      resortSpinner.setOnTouchListener(new LiftTouchListener(this));
    }
    else
    {
      resortAdapter.clear();
      resortAdapter.addAll(resortsArray);
      resortAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Check that the number of places entered for the ski lift is compatible with the type
   * @return the number of places on that lift
   */
  final int validatePlaces()
  {
    // Make sure the number of places is coherent with the type
    boolean enabled = true;
    // The defaults of 1 apply only until the switch runs; an empty field skips the switch and
    // returns 0.
    int min = 1, max = 1, places = 0;
    String placesString = placesEdit.getText().toString().trim();
    if (!placesString.equals(""))
    {
      // The spinner position is passed as the type code, so the spinner entries must follow the
      // LiftType code order.
      switch (LiftType.fromCode(liftTypeSpinner.getSelectedItemPosition()))
      {
        case CARPET_LIFT:
          min = 1;
          max = 1;
          break;
        case PLATTER_LIFT:
          min = 1;
          max = 2;
          break;
        case CHAIRLIFT:
        case DETACHABLE_CHAIRLIFT:
          min = 1;
          max = 8;
          break;
        case HYBRID_LIFT:
        case GONDOLA_LIFT:
          min = 2;
          max = 100;
          break;
        case AERIAL_TRAMWAY:
          min = 4;
          max = 200;
          break;
        case UNKNOWN:
        default:
          // An unknown type forces max to 0, so the clamp below turns any entry into 0 and the
          // places controls are hidden.
          min = 0;
          max = 0;
          enabled = false;
          break;
      }
      
      try
      {
        places = Integer.parseInt(placesString.trim());
      }
      catch(NumberFormatException exception)
      {
        // Text that does not parse falls back to the maximum for the type, for example 8 for a
        // chairlift.
        places = max;
      }
      
      // Clamp the number of places to the min/max allowed for the type of lift
      if (places != 0 && places < min)
        places = min;
      else if (places > max)
        places = max;
      
      // Update the content window
      placesEdit.setText(places > 0 ? Integer.valueOf(places).toString() : "");
      
      // Enable the places controls
      placesLabel.setVisibility(enabled ? View.VISIBLE : View.GONE);
      placesEdit.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    // Returns 0 when the field is empty or the type is unknown.
    return places;
  }
  
  /**
   * Edit the name of the resort in the active lift
   * @param view The button parent
   */
  public void editResort(View view)
  {
    final EditText editBox = new EditText(this);
    final Region resort = (Region) resortSpinner.getSelectedItem();
    if (resort != null)
    {
      // Unnamed resorts are pre-filled with their locality.
      editBox.setText((resort.hasName() ? resort.getName() : resort.getLocality()));
      editBox.setInputType(InputType.TYPE_CLASS_TEXT);
      new AlertDialog.Builder(this)
          .setTitle(getString(StringResourceIds.lift_edit_resort_name))
          .setView(editBox)
          .setPositiveButton(StringResourceIds.button_confirm, new ResortNameDialogListener(this, resort, editBox))
          .setNegativeButton(StringResourceIds.button_cancel, null)
          .show();
    }
  }
  
  /*
   * (non-Javadoc)
   * @see android.app.Activity#onBackPressed()
   */
  @Override
public void onBackPressed()
  {
    // Edits are written back only if onStart loaded the lift. The result intent is still sent
    // either way.
    if (lift != null)
    {
      // Read user settings from the View
      Region newResort = (Region) resortSpinner.getSelectedItem();
      // The spinner position is stored as the type, matching the code order used in
      // validatePlaces.
      lift.setType(liftTypeSpinner.getSelectedItemPosition());
      lift.setName(nameEdit.getText().toString().trim());
      // Applies the clamp before saving and rewrites the field with the stored value.
      lift.setPlacesNumber(validatePlaces());

      // Set the resort name in the track from the content of the combo box
      try
      {
        // If the resort was modified, we need to update the ski lift
        if (newResort != null && resortChanged)
        {
          // Get the cached instance of the selected resort
          newResort = database.cacheResort(newResort);
          // Compares references, not equality. cacheResort is expected to return one shared
          // instance per resort, so this fails only when a different resort is picked.
          if (lift.getResort() != newResort)
          {
            // Remember the previous resort of the lift
            Region oldResort = lift.getResort();
            
            // Update the new resort from the lift and attach it
            newResort.updateFrom(lift);
            // updateFrom runs before setResort, so the new resort is updated while the lift still
            // points to the old resort.
            lift.setResort(newResort);
            
            // Save the new resort
            database.saveResort(newResort);

            // Schedule a recalculation of the old resort
            if (oldResort != null && oldResort.getId() != 0) database.scheduleJobNow(JobType.RECALCULATE_RESORT, oldResort.getId());
            
            // The list of resorts has changed, inform the caller so it can be updated
            resortUpdated = true;
          }
        }

        // If we are logged in on the site, prepare events to synchronize the lift with the server,
        // whichever of its fields were edited
        if (settings.isLoggedInToRemote())
        {
          // The sync job is keyed on the lift's localId, not the resort id.
          database.scheduleJobNow(JobType.SKILIFT_SYNCUP, localId);
        }

        // Save changes in the local database
        database.savePath(lift, true, false, false, false);
      }
      catch (Exception exception)
      {
        // A failure is reported but back navigation continues, so unsaved edits are dropped.
        AppUtils.reportError(exception);
      }
    }
    
    // Return with the appropriate result code
    Intent resultIntent = new Intent();
    // resortUpdated is true only when a different resort was attached during this session.
    resultIntent.putExtra("ResortUpdated", resortUpdated);
    setResult(RESULT_OK, resultIntent);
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
    setContentView(LayoutIds.activity_lift_edit);

    // Get handles on spinners from the activity view
    liftTypeSpinner = (Spinner)findViewById(ViewIds.LiftTypeSpinner);
    nameEdit = (EditText)findViewById(ViewIds.LiftNameEdit);
    placesLabel = (TextView)findViewById(ViewIds.LiftPlacesNbEditLb);
    placesEdit = (EditText)findViewById(ViewIds.LiftPlacesNbEdit);
    resortSpinner = (Spinner)findViewById(ViewIds.LiftResortSpinner);
    resortEditButton = (ImageButton) findViewById(ViewIds.LiftResortEdit);

    // Listen for resort selection changes
    resortSpinner.setOnItemSelectedListener(new ResortSpinnerListener(this));
    
    // Get the lift identifier from the intent
    localId = getIntent().getLongExtra("localId", 0);
    // Stays disabled until some other handler turns it on.
    resortEditButton.setEnabled(false);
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
    // Refreshed on every start so the login check in onBackPressed uses current settings.
    settings = DatabaseManager.getStats();

    // Create the lift type adapter
    if (liftTypeAdapter == null)
    {
      final List<LiftType> liftTypes = new LinkedList<LiftType>();
      // Each label index becomes a type code, so the string array order must match the LiftType
      // codes.
      final String[] liftTypeLabels = getResources().getStringArray(ArrayIds.skiliftType); 
      for(int index = 0 ; index < liftTypeLabels.length ; index++) liftTypes.add(LiftType.fromCode(index));
      liftTypeAdapter = new LiftTypeAdapter(this, android.R.layout.simple_spinner_item, liftTypes, liftTypeLabels);
      liftTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      liftTypeSpinner.setAdapter(liftTypeAdapter);
    }
    else
    {
      liftTypeAdapter.notifyDataSetChanged();
    }

    // Load the track data from the database
    try
    {
      // Re-load the path from the database
      lift = database.loadSkiLift(localId, true);
    }
    catch (Exception exception)
    {
      // On error lift stays null, so the fields are not filled and onBackPressed skips saving.
      AppUtils.reportError(exception);
    }

    // Update the items in the activity
    if (lift != null)
    {
      // Common listener for lift type and number of places
      LiftFocusListener focusListener = new LiftFocusListener(this);

      // Ski lift standard properties
      liftTypeSpinner.setSelection(lift.getTypeOrdinal());
      liftTypeSpinner.setOnFocusChangeListener(focusListener);
      nameEdit.setText(lift.getName());
      
      // Update the number of places
      placesEdit.setText(lift.getPlacesNumber() > 0 ? Integer.valueOf(lift.getPlacesNumber()).toString() : "");
      // Listeners are set only after the stored values are loaded into the fields.
      placesEdit.setOnFocusChangeListener(focusListener);
      
      // Populate the list of resorts for that path
      populateResortSpinner();
    }
  }
  
}
