/*
 * Drives the main tracking screen. It starts and binds the localization service, and it turns each
 * tracker snapshot into the live counters, the location panel and the state of the record buttons.
 * It also fills the day and resort pickers and the slope and lift lists from a local and a global
 * database. The shared maps dayMap, dayExecutions, resortGroups, resortsByDistance and liftMap are
 * built by loadDays, loadDay, loadAllResorts and loadResort. The refresh methods must run after
 * these loaders, because they only copy those maps into adapters. When a settings, lift or slope
 * screen returns, handleActivityResult uses its request code (1, 2 or 3) to decide which maps and
 * widgets to rebuild. It needs the service to be connected, because it calls the service directly.
 */
package com.telbetor.skitrace.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.CrashHandler;
import com.telbetor.skitrace.Counters;
import com.telbetor.skitrace.Drawables;
import com.telbetor.skitrace.Edition;
import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.MeasurementSystem;
import com.telbetor.skitrace.MenuIds;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TraceApp;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.database.Timestamp2;
import com.telbetor.skitrace.path.AnnotatedPoint;
import com.telbetor.skitrace.path.Day;
import com.telbetor.skitrace.path.GenericPath;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.PathList;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.path.TrackPoint;
import com.telbetor.skitrace.server.SoftwareUpdateConfig;
import com.telbetor.skitrace.server.UpdateLevel;
import com.telbetor.skitrace.service.LocalizationService;
import com.telbetor.skitrace.service.LocationTracker;
import com.telbetor.skitrace.service.RecordingState;
import com.telbetor.skitrace.service.ServiceEvent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * Most fields are package-private so that the listener, adapter and handler helpers, which all
 * receive this activity, can read and change them directly.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Replaced by the tracker's counters on each snapshot. The current instance is also sent to
     * the service as an intent extra when the service is started.
     */
    Counters counters = new Counters();
    /**
     * Null whenever the service is unbound. Every path that sends commands checks this field
     * first, so it doubles as the "connected" flag.
     */
    LocalizationService localizationService;
    private boolean serviceBound;
    private Intent serviceIntent;
    /**
     * The last state applied by updateRecordingUi. It starts as UNKNOWN so that the first snapshot
     * always sets the button text.
     */
    private RecordingState serviceStatus = RecordingState.UNKNOWN;
    RecordingState trackerState;
    AnnotatedPoint lastLocation;
    private LiftAdapter liftAdapter;
    private SlopeAdapter routeAdapter;
    private DayAdapter dayAdapter;
    private ResortAdapter resortAdapter;
    /**
     * Stores only one result that arrived before the service connected. A second early result
     * overwrites the first.
     */
    int pendingRequestCode = 0;
    Intent pendingResultData;
    ToggleButton recordToggle;
    Button startPauseButton, stopButton;
    ProgressBar liveProgress, downloadProgress;
    TextView statusText, downloadStatusText, totalDistanceText, durationText, maxSpeedText, caloriesText,
            totalDistanceLabel, caloriesLabel, maxSpeedLabel,
            dayDistanceText, dayDurationText, dayMaxSpeedText,
            dayDistanceLabel, dayCaloriesLabel, dayMaxSpeedLabel,
            dayCaloriesText, altitudeText, speedText, altitudeLabel, speedLabel;
    View loadingView;
    public LinearLayout dayDetailsRow;
    public ImageButton mapButton, shareButton, showMapButton, settingsButton;
    private LinearLayout mainProgressRow;
    private TextView progressTitle;
    ImageView statusIcon;
    UserSettings settings;
    DatabaseManager database, globalDatabase;
    /**
     * Shared by the update, license and free-limit dialogs as their "go to market" or "update"
     * action.
     */
    public DialogInterface.OnClickListener exitListener = new ExitListener(this);
    GenericPath currentPath = null;
    /**
     * Maps a day's text key to its Day. refreshDaySpinner lists days in the map's key order, and
     * "select last" picks the final key.
     */
    SortedMap<String, Day> dayMap = null;
    /**
     * Executions of the selected day, keyed by local id. It stays null until a day is loaded, and
     * refreshRouteList hides the day controls while it is null.
     */
    private TreeMap<Long, SlopeExecution> dayExecutions = null;
    /**
     * Resort groups keyed by display label. This map decides whether a local region joins an
     * existing group.
     */
    private TreeMap<String, PathList> resortGroups = null;
    /**
     * The same groups ordered for the spinner: by distance to the last known location, or by
     * insertion order without a location, with the unassigned-lifts group at positive infinity.
     */
    TreeMap<Double, PathList> resortsByDistance = null;
    /**
     * Lifts of the selected resort group, keyed by their Timestamp2 key. A result from the lift
     * screen looks up its lift by that key.
     */
    TreeMap<Timestamp2, SkiLift> liftMap = null;
    Spinner daySpinner, resortSpinner;
    Day selectedDay = null;
    ListView liftList, routeList;
    LinearLayout waitingForGpsPanel, locationPanel, downloadRow;
    LicenseChecker license = null;
    /**
     * Starts true, so the first call to setControlsVisible(true) changes nothing and only a call
     * with false hides the controls.
     */
    private boolean controlsVisible = true;
    PathList selectedResort = null;
    private ServiceConnection serviceConnection = new MainServiceConnection(this);
    static boolean sStarted = false;
    Handler uiHandler = new MainMessageHandler(this);
    private MainPagerAdapter pagerAdapter;
    private ViewPager pager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (localizationService != null) { // Service is connected
            handleActivityResult(requestCode, data);
        }
        else {
            Logger.log("Unable to run ActivityResult now, keeping it apart while service not connected");
            pendingRequestCode = requestCode;
            pendingResultData = data;
        }
    }

    /**
     * Request code 1 comes from the settings screen, 2 from the lift view and 3 from the slope
     * view. The try around the whole switch catches and reports every exception, so a failing step
     * leaves the steps after it undone.
     */
    void handleActivityResult(int requestCode, Intent data) {
        Bundle intentExtras;

        try {
            switch (requestCode) {
                case 1:
                    sendServiceCommand(ServiceEvent.NOFITY_USER_PREFERENCES_UPDATE);
                    // The settings may change what resorts are visible, so the resort maps are
                    // rebuilt before the spinner is redrawn and the selected resort's lifts are
                    // reloaded.
                    loadAllResorts(true);
                    refreshResortSpinner(true, false);
                    loadResort(selectedResort); // Refresh matching ski lifts based on new settings
                    refreshLiftList();
                    break;
                case 2:
                    if(data != null) {
                        intentExtras = data.getExtras();
                        if(intentExtras != null) {
                            // An unknown id gives a null lift, and the whole result is then
                            // ignored, including any ResortUpdated flag.
                            SkiLift lift = liftMap.get(new Timestamp2(intentExtras.getLong("localId"), false)); // Key of a local lift

                            if(lift != null) {
                                if(intentExtras.containsKey("ItemDeleted") && intentExtras.getBoolean("ItemDeleted")){
                                    removePath(lift);
                                    // The local list is updated first, and then the service stops
                                    // treating the lift as active.
                                    localizationService.deactivateLift(intentExtras.getLong("localId"));
                                }
                                else if(intentExtras.containsKey("ItemUpdated") && intentExtras.getBoolean("ItemUpdated")) {
                                    updatePathItem(lift, intentExtras.getLong("localId"));
                                    localizationService.reloadUserDataForLift(intentExtras.getLong("localId"));
                                }

                                // This check runs whether or not the lift was deleted or updated,
                                // because the lift screen may also have changed resort data.
                                if(intentExtras.containsKey("ResortUpdated") && intentExtras.getBoolean("ResortUpdated")) {
                                    loadAllResorts(true);
                                    refreshResortSpinner(true, false); // Resort list has changed
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    if(data != null) {
                        intentExtras = data.getExtras();
                        // dayExecutions is null until a day has been loaded, so a slope result is
                        // dropped in that case.
                        if(intentExtras != null && dayExecutions != null) {
                            SlopeExecution execution = dayExecutions.get(intentExtras.getLong("localId"));

                            if(execution != null) {
                                if(intentExtras.containsKey("ItemDeleted") && intentExtras.getBoolean("ItemDeleted")){
                                    // Recalculate day records - Counters must be put back in state, then scheduled for updating
                                    Day currentDay = execution.getDay();
                                    if(currentDay != null) {
                                        // Example: a day with a length of 5000 and a deleted run
                                        // of 800 is saved with 4200 straight away. The scheduled
                                        // job then recalculates the day fully.
                                        currentDay.getCounters().subtract(execution.getCounters());
                                        database.saveDay(currentDay);
                                        database.scheduleJobNow(JobType.RECALCULATE_DAY, currentDay.getId());
                                    }
                                    // removePath runs after the day is saved, so the list that
                                    // refreshRouteList redraws already shows the reduced day
                                    // stats.
                                    removePath(execution);
                                    localizationService.deactivateSlope(intentExtras.getLong("localId"));
                                }
                                else if(intentExtras.containsKey("ItemUpdated") && intentExtras.getBoolean("ItemUpdated")) {
                                    updatePathItem(execution, intentExtras.getLong("localId"));
                                    localizationService.reloadUserDataForSlope(intentExtras.getLong("localId"));
                                }
                            }
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            AppUtils.reportError(e);
        }
    }

    /**
     * All six widgets belong to one page, so a non-null totalDistanceText means the others were
     * found too. Before the page exists, the call does nothing.
     */
    private void updateCounters(Counters currentCounters) {
        if (totalDistanceText != null) {
            totalDistanceText.setText(settings.formatDistance(currentCounters.getLength()));
            totalDistanceLabel.setText(settings.getDistanceUnit(currentCounters.getLength()));
            maxSpeedText.setText(settings.formatSpeed(currentCounters.getSpeed().getMax()));
            // caloriesText shows the rounded calories, for example 123.6 becomes "124", and
            // caloriesLabel is set to the energy unit in applyServiceSnapshot.
            caloriesText.setText(Long.valueOf(Math.round(currentCounters.getCalories())).toString());
            durationText.setText(currentCounters.formatDuration());
        }
    }

    /**
     * Each update level picks a title and one of four message texts, which are wrapped in the
     * shared header and footer and shown as HTML.
     */
    void showUpdateDialog(SoftwareUpdateConfig updateConfig) {
        // Open update dialog if an upgrade is required
        UpdateLevel updateLevel = updateConfig.getUpdateLevel();
        // NO_UPDATE skips the dialog, so titleId 0 is never passed to getString.
        int titleId = 0;
        String message = "";

        if (updateLevel != UpdateLevel.NO_UPDATE) {
            switch (updateLevel) {
                case UPDATE_INFO:
                    titleId = StringResourceIds.update_info;
                    message = updateConfig.getInfoUpdateMessage();
                    break;

                case UPDATE_SUGGESTED:
                    titleId = StringResourceIds.update_suggested;
                    message = updateConfig.getSuggestUpdateMessage();
                    break;

                case UPDATE_FORCED_OR_ISOLATED:
                    titleId = StringResourceIds.update_forced_or_isolated;
                    message = updateConfig.getIsolateOrForceUpdateMessage();
                    break;

                case UPDATE_FORCED:
                    titleId = StringResourceIds.update_forced;
                    message = updateConfig.getForceUpdateMessage();
                    break;
            }

            // Preparation of window to update app
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(titleId))
                    .setMessage(Html.fromHtml(updateConfig.getMessageHeader() + message + updateConfig.getMessageFooter()));

            if (updateLevel == UpdateLevel.UPDATE_FORCED) {
                // For a forced update, dismissing the dialog with the negative button or by
                // cancelling ends the activity, so the app cannot be used without updating.
                builder.setPositiveButton(getString(StringResourceIds.update_update), exitListener);
                builder.setNegativeButton(getString(StringResourceIds.button_exit), new FinishActivityListener(this));
                builder.setOnCancelListener(new FinishOnCancelListener(this));
            } else if (updateLevel == UpdateLevel.UPDATE_INFO) {
                builder.setPositiveButton(getString(StringResourceIds.button_continue), null);
            } else {
                // Suggested or isolated update
                builder.setPositiveButton(getString(StringResourceIds.update_update), exitListener);
                // The isolated level only relabels the negative button. Both levels leave the user
                // free to dismiss the dialog.
                builder.setNegativeButton(getString((updateLevel == UpdateLevel.UPDATE_FORCED_OR_ISOLATED ? StringResourceIds.update_isolate : StringResourceIds.update_cancel)), null);
            }

            builder.show();
        } // else , no update required
    }

    /**
     * Sets dayExecutions before selectedDay, so listeners that read both see the new day's
     * executions.
     */
    void loadDay(Day day) throws IOException, JSONException {
        dayExecutions = database.retrieveExecutionsOfDay(day, false);
        selectedDay = day;
    }
    
    /**
     * currentPath is read by viewCurrentPath through the matching synchronized getter. The pair
     * keeps the read and the write consistent.
     */
    private synchronized void setCurrentPath(GenericPath currentPath) {
        this.currentPath = currentPath;
    }

    /**
     * Adds or refreshes one item after a view activity reports a change. reloadId 0 skips
     * reloading from the database. The order of the flag tests below decides whether the day
     * spinner, the list or both are refreshed.
     */
    void updatePathItem(GenericPath item, long reloadId) throws IOException, JSONException {
        if(item instanceof SlopeExecution) {
            SlopeExecution execution = (SlopeExecution) item;
            boolean rebuildSpinner, refreshList;

            if(reloadId != 0) {
                // The item is reloaded from the database before the flags are computed, so its day
                // text is current.
                database.reloadSlopeExecution(true, true, false, execution);
            }

            rebuildSpinner = (selectedDay != null ? selectedDay.getDate().equals(execution.getTimeText()) : false);
            // The day is matched by the execution's time text, which is the same key used by
            // dayMap and selectedDay.getDate().
            boolean newDay = !dayMap.containsKey(execution.getTimeText());
            // Example traces: for an execution of a brand-new day, refreshList is false. For an
            // execution of the selected day that is not yet listed, it is also false. For an
            // already listed execution of the selected day, it is true with rebuildSpinner true.
            // For an execution of another known day, it is true with rebuildSpinner false, and
            // nothing is redrawn.
            refreshList = !newDay && (!rebuildSpinner || dayExecutions.containsKey(execution.getLocalId()));

            if(newDay) {
                dayMap.put(execution.getTimeText(), execution.getDay());
                // The spinner is rebuilt and jumps to its last entry. The list then starts empty,
                // and the execution is added to it by the next block.
                refreshDaySpinner(true, true);
                dayExecutions = new TreeMap<Long, SlopeExecution>();
                rebuildSpinner = true;
            }

            if(!refreshList) { // Recently recorded execution, update day stats as well
                dayExecutions.put(execution.getLocalId(), execution);
                refreshRouteList();
                // The spinner is only notified and not replaced here, so the day totals shown in
                // its rows are redrawn.
                refreshDaySpinner(false, false);
            }
            else if(rebuildSpinner) { // Execution of the selected day, update the list
                dayExecutions.put(execution.getLocalId(), execution);
                refreshRouteList();
            }
        }
        else if(item instanceof SkiLift) {
            SkiLift lift = (SkiLift) item;

            if(reloadId != 0) {
                database.reloadSkiLift(true, true, false, lift);
            }

            // Put before reloading the resort, but loadResort rebuilds liftMap from the database
            // whenever selectedResort is non-null, so this entry only lasts when no resort is
            // selected.
            liftMap.put(lift.getKey(), lift);
            // A null selectedResort keeps liftMap, so the entry put above is what refreshLiftList
            // then shows.
            loadResort(selectedResort);
            refreshLiftList();
        }
    }

    /**
     * Gives each group a unique double key in resortsByDistance. With a location, the key is the
     * distance to the group's centre. Without one, the key is just past the current last key.
     */
    private void placeByDistance(TrackPoint location, PathList group) {
        double key;

        if(location != null) {
            key = group.getCenter().distanceTo(location);

            // Example: two groups at a distance of 1200.0 get the keys 1200.0 and 1200.1, and a
            // third gets 1200.2. Without the loop, a later group would replace an earlier one in
            // the TreeMap.
            while (resortsByDistance.containsKey(key)) {
                key += 0.1; // Offset to keep the keys unique
            }
        }
        else {
            // Without a location, the groups keep the order in which they are placed: 0.1, 0.2,
            // 0.3, and so on.
            if (resortsByDistance.isEmpty()) {
                key = 0.1; // 1st element
            } else {
                key = resortsByDistance.lastKey() + 0.1; // Last key + 0.1 offset to place at the end
            }
        }

        resortsByDistance.put(key, group);
    }

    /**
     * Rebuilds liftMap from the local or global database, depending on each region. A null group
     * leaves liftMap as it was but still clears selectedResort.
     */
    synchronized void loadResort(PathList group) throws IOException, JSONException {
        if(group != null) {
            // The map is replaced and not cleared, so a caller still iterating the old map is not
            // affected.
            liftMap = new TreeMap<Timestamp2, SkiLift>();

            for(Region resort : group) {
                // Each region's lifts come from the database that owns the region. A group with
                // the same label in both databases merges lifts from both into one map.
                if(!resort.isGlobal()) {
                    for(SkiLift lift : database.retrieveLiftsOfResort(resort, false)) {
                        liftMap.put(lift.getKey(), lift);
                    }
                }
                else {
                    for(SkiLift lift: globalDatabase.retrieveLiftsOfResort(resort, false)) {
                        liftMap.put(lift.getKey(), lift);
                    }
                }
            }
        }

        // This runs even for a null group, so loadResort(null) also clears the selection.
        selectedResort = group;
    }

    /**
     * Commands sent while the service is unbound are dropped without notice. The lifecycle
     * callbacks rely on this being harmless.
     */
    void sendServiceCommand(ServiceEvent event){
        if(localizationService != null){
            localizationService.postToWorker(event);
        }
    }

    /**
     * Works out the enabled state of the three record controls from the tracker state and path,
     * and relabels the start/pause button only when the state changes.
     */
    private void updateRecordingUi(RecordingState status, GenericPath currentPath) {
        int resId = 0;

        if(status == RecordingState.LIFT_RECORDING){
            // Ski lift, enable toggle button
            recordToggle.setEnabled(true);
            recordToggle.setChecked(true);
        } else if(status == RecordingState.SLOPE_RECORDING){
            // Slope, toggle manual lift recording button
            recordToggle.setEnabled(currentPath == null
                    || currentPath instanceof SlopeExecution
                    || currentPath.isRecordingOngoing());
            // The toggle shows checked only for a manually started lift. An auto-detected rising
            // path leaves it unchecked.
            recordToggle.setChecked(currentPath instanceof SkiLift
                    && !((SkiLift) currentPath).isAutoDetectedRisingPath() );
        }
        else { // Pause, loading, unknown, ...
            recordToggle.setEnabled(false);
        }

        // Example: during PAUSE both buttons are enabled, during IDLE only start/pause is enabled,
        // and during LOADING both are disabled.
        startPauseButton.setEnabled(status != RecordingState.LIFT_RECORDING
                                    && status != RecordingState.LOADING);
        stopButton.setEnabled(status != RecordingState.IDLE
                                    && status != RecordingState.LOADING);

        if(localizationService == null || status == RecordingState.UNKNOWN){
            // Disable all recording controls
            startPauseButton.setEnabled(false);
            stopButton.setEnabled(false);
            recordToggle.setEnabled(false);
        }

        // Update button state, if required
        if(status != serviceStatus || status == RecordingState.UNKNOWN) {
            // UNKNOWN matches no case below, so resId stays 0 and the button keeps its previous
            // text.
            Logger.logDebug("new status is " + status + ", path is " + (currentPath != null ? currentPath.getName() : "null"));

            switch (status) {
                case IDLE:
                case LOADING:
                    resId = StringResourceIds.start_tracking;
                    break;
                case SLOPE_RECORDING:
                case LIFT_RECORDING:
                    resId = StringResourceIds.pause_tracking;
                    break;
                case PAUSE:
                    resId = StringResourceIds.resume_tracking;
                    break;
            }

            if (resId != 0) {
                startPauseButton.setText(getString(resId));
            }

            // startOrPauseRecording switches on this stored state, so it must be kept in step with
            // the latest snapshot.
            serviceStatus = status;
        }
    }

    /**
     * The adapter and click listener are created once. Later calls only swap the items, so the
     * list keeps its listener.
     */
    private void showLiftList(LinkedList<SkiLift> lifts) {
        if(liftList != null) {
            if(liftAdapter == null) {
                liftAdapter = new LiftAdapter(this, lifts, settings);
                liftList.setAdapter(liftAdapter);
                liftList.setOnItemClickListener(new LiftClickListener(this));
            }
            else {
                liftAdapter.replaceItems(lifts);
            }

            // The download message depends on whether the listed lifts include global ones, so it
            // is recomputed with every new list.
            updateDownloadStatus();
        }
    }

    void refreshDaySpinner(boolean replaceItems, boolean selectLast) {
        boolean create = (dayAdapter == null);

        if (daySpinner != null) {
            if (create || replaceItems) {
                // The adapter gets a copy of dayMap's values. Adding a day to dayMap therefore
                // needs replaceItems true, and a plain notify only redraws the existing Day
                // objects.
                dayAdapter = new DayAdapter(this, android.R.layout.simple_spinner_item, new LinkedList<Day>(dayMap.values()), settings);
                dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                daySpinner.setAdapter(dayAdapter);
            }
            else {
                dayAdapter.notifyDataSetChanged();
            }

            if(create) {
                daySpinner.setOnItemSelectedListener(new DaySelectionListener(this));
            }

            if (selectLast && !dayMap.isEmpty()) {
                // dayMap.size() - 1 is the last position, because the adapter holds exactly the
                // map's values in key order.
                daySpinner.setSelection(dayMap.size() - 1);
            }

            // Map and share stay disabled while there are no days. Refreshing the spinner
            // re-enables them, which also undoes the disabling done by showDayMap and shareDay.
            showMapButton.setEnabled(!dayMap.isEmpty());
            shareButton.setEnabled(!dayMap.isEmpty());
        }
    }

    /**
     * Does nothing until the day page has been built or while no day is selected.
     */
    void updateDayStats(Day day) {
        Counters dayCounters;

        if(dayDistanceText != null && day != null) {
            dayCounters = day.getCounters();
            dayDistanceText.setText(settings.formatDistance(dayCounters.getLength()));
            dayDistanceLabel.setText(settings.getDistanceUnit(dayCounters.getLength()));
            dayMaxSpeedText.setText(settings.formatSpeed(dayCounters.getSpeed().getMax()));
            dayCaloriesText.setText(Long.valueOf(Math.round(dayCounters.getCalories())).toString());
            dayDurationText.setText(dayCounters.formatDuration());
            dayMaxSpeedLabel.setText(settings.getSpeedUnit());
            dayCaloriesLabel.setText(UserSettings.getEnergyUnit());
        }
    }

    /**
     * Takes a deleted slope or lift out of the in-memory lists and redraws them. The caller
     * updates the database and the service.
     */
    void removePath(GenericPath item) throws IOException, JSONException {
        if(AppUtils.getEdition(license) != Edition.PRO) {
            // In any edition other than PRO, the deleted length is added up in the settings.
            // Example: a length of 1234.6 adds 1235.
            settings.addDeletedPathsLength(Math.round(item.getCounters().getLength()));
            settings.save();
        }

        if(item instanceof SlopeExecution) {
            if(dayExecutions != null) {
                // Only a slope of the loaded day is removed from the list. Deleting a slope of
                // another day leaves the list unchanged.
                if (dayExecutions.containsKey(item.getLocalId())) {
                    dayExecutions.remove(item.getLocalId());
                    refreshRouteList();
                }
            }
        }
        else if(item instanceof SkiLift) {
            // The removal is undone as soon as loadResort refills liftMap from the database while
            // a resort is selected.
            liftMap.remove(item.getKey());
            loadResort(selectedResort);
            refreshLiftList();
        }
    }

    /**
     * Lists resorts in resortsByDistance order, nearest first and unknown last. Like the day spinner,
     * it replaces the adapter only when asked or on first use.
     */
    final void refreshResortSpinner(boolean replaceItems, boolean selectFirstItem) {
        // The adapter is copied from resortsByDistance, so loadAllResorts must run before this
        // call.
        boolean create = (resortAdapter == null);

        if (resortSpinner != null) {
            if(create || replaceItems) {
                resortAdapter = new ResortAdapter(this, android.R.layout.simple_spinner_item, new LinkedList<PathList>(resortsByDistance.values()), settings);
                resortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                resortSpinner.setAdapter(resortAdapter);
            }
            else {
                resortAdapter.notifyDataSetChanged();
            }

            updateDownloadStatus();

            if(create) {
                resortSpinner.setOnItemSelectedListener(new ResortSelectionListener(this));
            }

            // With selectFirstItem, position 0 is the nearest group, or the first one placed when
            // no location is known.
            if (selectFirstItem && resortGroups != null && !resortGroups.isEmpty()) {
                resortSpinner.setSelection(0);
            }
            else if(selectedResort != null && resortAdapter != null && resortAdapter.getPosition(selectedResort) >= 0) {
                resortSpinner.setSelection(resortAdapter.getPosition(selectedResort));
            }
        }
    }

    /**
     * With refresh false, an already loaded map is reused. The first call always reads the days.
     */
    final synchronized void loadDays(boolean refresh) {
        if (dayMap == null || refresh) {
            dayMap = database.retrieveDays();
        }
    }

    /**
     * Rebuilds both resort maps from scratch after clearing both databases' resort caches, so
     * changed settings or downloads show up. With refresh false, maps that are already built are
     * kept.
     */
    synchronized final void loadAllResorts(boolean refresh) throws IOException, JSONException {
        if(resortGroups == null || refresh) {
            globalDatabase.clearResortCache();
            database.clearResortCache();

            resortGroups = new TreeMap<String, PathList>();
            resortsByDistance = new TreeMap<Double, PathList>();

            // A null location makes placeByDistance order the groups by insertion instead of by
            // distance.
            TrackPoint location = settings.getLastKnownLocation();
            PathList group;

            // Global resorts are listed only while the user is signed in, according to the
            // settings.
            if(settings.isFacebookLoggedIn()){
                // Global resorts, placed by distance to last known location
                for(Region resort: globalDatabase.retrieveResorts().values()) {
                    group = new PathList(resort);
                    resortGroups.put(resort.getDisplayLabel(), group);
                    placeByDistance(location, group);
                }
            }

            // Append local resorts to list (second or global and local resorts)
            for(Region resort: database.retrieveResorts().values()) {
                String key = resort.getDisplayLabel();

                // A local region whose label matches a group joins that group and does not add a
                // second spinner entry. Its group keeps the position it got from the first region.
                if(resortGroups.containsKey(key)) {
                    resortGroups.get(key).add(resort);
                }
                else {
                    group = new PathList(resort);
                    resortGroups.put(key, group);
                    placeByDistance(location, group);
                }
            }

            // Add a special collection for ski lifts that are not assigned to any resort
            if(!database.retrieveLiftsOfResort((Region) null, false).isEmpty()) {
                Region unknownRegion = new Region(false);
                unknownRegion.setName(getString(StringResourceIds.resort_unknown));

                group = new PathList(unknownRegion);
                // The group is keyed by a fixed label, and its infinite distance keeps it after
                // every real resort in the spinner.
                resortGroups.put("no-value", group);
                resortsByDistance.put(Double.POSITIVE_INFINITY, group);
            }
        }
    }

    /**
     * Exactly one of the two panels is visible at a time.
     */
    final void showWaitingForGps(boolean waiting) {
        waitingForGpsPanel.setVisibility(waiting ? View.VISIBLE : View.GONE);
        locationPanel.setVisibility(!waiting ? View.VISIBLE : View.GONE);
    }

    /**
     * PRO and DEV editions are never limited. Other editions may start recording only while the
     * database's total length is at most 50000, so a total of exactly 50000 still passes.
     */
    private boolean isWithinFreeLimit() {
        boolean withinLimit = true;
        Edition edition = AppUtils.getEdition(license);

        if(edition != Edition.PRO && edition != Edition.DEV) {
            try {
                database.sumSkiLifts("", null).add(database.sumSlopeExecutions("", null));
                // Any database error counts as being over the limit, so recording is refused
                // instead of allowed.
                withinLimit = (database.getTotalLength() <= 50000);
            } catch (Exception e) {
                AppUtils.reportError(e);
                withinLimit = false; // Something must be wrong...
            }
        }

        return(withinLimit);
    }

    /**
     * Returns whether the dialog was shown, so callers can hold back other prompts while it is
     * open.
     */
    final boolean showWelcomeIfNeeded() {
        boolean planToDisplay = false;

        if(settings != null && settings.isWelcomeDialogToBeDisplayed()) {
            planToDisplay = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(StringResourceIds.welcome_dialog_title))
                    .setMessage(getString(StringResourceIds.welcome_dialog_text))
                    .setPositiveButton(StringResourceIds.welcome_dialog_show_quick_start, new QuickStartDialogListener(this))
                    .setNegativeButton(StringResourceIds.welcome_dialog_go_to_the_app, new RefreshDialogListener(this));

            builder.show();
        }

        return(planToDisplay);
    }

    final boolean showSignInSuggestionIfNeeded() {
        boolean planToDisplay = false;

        if(settings != null && !settings.isFacebookLoggedIn()) {

            // Never reminded, or the remind delay has elapsed since the last reminder date
            if (settings.getSuggestedSignInRemindDate() == null
                    || Math.abs(AppUtils.elapsedSeconds(settings.getSuggestedSignInRemindDate(), new Date())) >= (AppUtils.getEdition((LicenseChecker) null) == Edition.PRO ? 3600 * 24 * 5 : 3600 * 24)) {
                planToDisplay = true;
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(StringResourceIds.suggested_sign_in_title))
                        .setMessage(getString(StringResourceIds.suggested_sign_in_text))
                        .setPositiveButton(StringResourceIds.suggested_sign_in_access, new SettingsDialogListener(this))
                        .setNegativeButton(StringResourceIds.button_remind_me_later, new DateDialogListener(this))
                        .show();
            }
        }

        return(planToDisplay);
    }

    /**
     * Shows the download row in one of two modes. Signed in, a progress row appears while a
     * flagged resort has no global lifts yet. Signed out, a sign-in prompt with a settings button
     * appears.
     */
    private void updateDownloadStatus() {
        if(settings != null && resortGroups != null){
            if(settings.isFacebookLoggedIn()) {
                boolean downloadRequested = false;

                // The message shows only when the selected group has a flagged region and liftMap
                // holds no global lift. Any global lift cancels it.
                if(liftMap != null && selectedResort != null && selectedResort.findByFlag(true) != null) {
                    downloadRequested = true;

                    for(SkiLift lift: liftMap.values()) {
                        if(lift.isGlobal()) { // This is a global item
                            downloadRequested = false;

                            break;
                        }
                    }
                }

                // Passing 0 hides the row, so the message disappears once global lifts are
                // present.
                setStatusMessage(downloadRequested ? StringResourceIds.download_requested : 0, true, false);
            }
            else {
                // The prompt wording depends on whether any resorts exist yet.
                setStatusMessage(resortGroups.isEmpty() ? StringResourceIds.facebook_login_required : StringResourceIds.facebook_login_required_additional, false, true);
            }
        }
    }

    /**
     * Fills the slope list of the selected day and hides the day controls while no day is loaded.
     */
    final void refreshRouteList() {
        if(routeList != null && loadingView != null) {
            if(dayExecutions != null) {
                if (routeAdapter == null) {
                    // The list gets a copy of dayExecutions' values, so later changes to the map
                    // only appear after the next refresh.
                    routeAdapter = new SlopeAdapter(this, new LinkedList<SlopeExecution>(dayExecutions.values()), settings);
                    routeList.setAdapter(routeAdapter);
                    routeList.setOnItemClickListener(new SlopeClickListener(this));
                } else {
                    routeAdapter.replaceItems(new LinkedList<SlopeExecution>(dayExecutions.values()));
                }
            }

            setControlsVisible(dayExecutions != null);
            loadingView.setVisibility(View.GONE); // Hide the loading view
        }

        // Day stats may have changed too
        updateDayStats(selectedDay);
    }

    /**
     * The service is started before it is bound, so it keeps running as a started service after
     * onStop unbinds it.
     */
    final void startLocalizationService() {
        Logger.logDebug("Binding localization service...");

        serviceIntent = new Intent(this, LocalizationService.class);
        serviceIntent.putExtra("counters", counters);
        startService(serviceIntent);

        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        // The flag is set as soon as the bind is requested, before the connection arrives. onStop
        // uses it to know that unbindService must be called.
        serviceBound = true;
    }

    /**
     * Loads the selected resort's lifts on first use, while liftMap is still null. Without a
     * selected resort and without a map, the call does nothing.
     */
    final void refreshLiftList() throws IOException, JSONException {
        if(liftMap == null && selectedResort != null){
            loadResort(selectedResort);
        }

        if(liftMap != null) {
            showLiftList(new LinkedList<SkiLift>(liftMap.values()));
        }
    }

    private synchronized GenericPath getCurrentPath() {
        return currentPath;
    }

    /**
     * A resId of 0 hides the row and leaves the old text in place. Progress and settings
     * visibility are set either way.
     */
    protected void setStatusMessage(int resId, boolean showProgress, boolean showSettings) {
        if(resId != 0) {
            // The download message changes to its offline variant when no suitable network is
            // available, taking the wifi-only setting into account.
            if(resId == StringResourceIds.download_requested && !AppUtils.isNetworkAvailable(settings.isInternetConnectionOverWifiOnly())){
                resId = StringResourceIds.download_requested_but_offline;
            }

            downloadStatusText.setText(getString(resId));
        }

        downloadProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        downloadRow.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
        settingsButton.setVisibility((showSettings ? View.VISIBLE : View.GONE));
    }

    /**
     * Shows a blocking dialog for an invalid license, unless the activity is finishing, and stores
     * the validity in the settings.
     */
    protected void checkLicense(LicenseChecker checker){
        boolean isValid = checker.isValid();

        if(!isValid){
            // Failed authorization
            Logger.logDebug("License is invalid");

            if(!isFinishing()) {
                AlertDialog.Builder licenseAlert = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(StringResourceIds.invalid_license_title))
                        .setMessage(getString((AppUtils.getTraceApp() == TraceApp.SKITRACE ? StringResourceIds.invalid_license_text_skitrace : StringResourceIds.invalid_license_text_biketrace)))
                        .setPositiveButton(getString(StringResourceIds.go_to_market), this.exitListener)
                        .setNegativeButton(getString(StringResourceIds.invalid_license_retry), new ScheduleUpdateListener(this, checker));

                licenseAlert.show();
                AppUtils.reportError(new Exception("Invalid license"));
            }
        }

        // The settings are saved only when the validity changed, so repeated checks with the same
        // outcome do not write.
        if(isValid != settings.isInitialLicenseValid()) {
            settings.setInitialLicenseValidity(isValid);
            settings.save();
        }
    }

    /**
     * Applies one tracker snapshot to the screen: the counters, the live speed and altitude, the
     * current path and the record controls. A null tracker leaves the screen unchanged.
     */
    void applyServiceSnapshot(LocationTracker aTracker){
        // Updates the ui
        boolean updateLocation = true;

        if(aTracker != null){
            counters = aTracker.getCounters();
            updateCounters(counters);
            maxSpeedLabel.setText(settings.getSpeedUnit());
            caloriesLabel.setText(UserSettings.getEnergyUnit());

            if(aTracker.getLastLocation() != null){
                TrackPoint lastPoint = aTracker.getLastLocation().getPoint();

                // Below 5.0 of accuracy, the fix is taken to be good enough to show.
                if(lastPoint != null && lastPoint.getAccuracy() < 5.0) {
                    speedText.setText(settings.formatSpeed(lastPoint.getSpeed()));
                    speedLabel.setText(settings.getSpeedUnit());
                    altitudeText.setText(settings.formatElevation(lastPoint.getAltitude()));
                    altitudeLabel.setText(settings.getElevationUnit());
                }
                else {
                    // Accuracy not enough to use location
                    updateLocation = false;
                }

                // With a last location the location panel is shown, and without one the panel
                // waiting for GPS.
                showWaitingForGps(false);
            }
            else {
                showWaitingForGps(true);
                updateLocation = false;
            }

            GenericPath path = aTracker.getCurrentPath();

            // Only an identified path shows its icon and name. An unidentified one shows a blank
            // icon and "---".
            if(path != null && path.isIdentified()){
                statusIcon.setImageResource(path.getIconResId());
                statusText.setText(path.getName());
            }
            else {
                statusIcon.setImageResource(Drawables.ic_blank);
                statusText.setText("---");
            }

            liveProgress.setVisibility((path != null && path.isRecordingOngoing() && path.isIdentified() ? View.VISIBLE : View.GONE));
            // The controls are updated before the current path is stored, and they use the path
            // passed in.
            updateRecordingUi(aTracker.getState(), path);

            setCurrentPath(path);

            if(!updateLocation){
                speedText.setText("---");
                speedLabel.setText("");
            }
        }
    }

    /**
     * The progress row is shown from onCreate until the service is bound. Other callers can toggle
     * it too.
     */
    protected void setProgressVisible(boolean visible){
        mainProgressRow.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    /**
     * Only a real change touches the views. All four views must exist at that point, because the
     * loop dereferences each one.
     */
    public void setControlsVisible(boolean isVisible){
        if(this.controlsVisible != isVisible){
            View[] items = new View[] { daySpinner, showMapButton, dayDetailsRow, shareButton };

            for(View item : items) {
                item.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }

            this.controlsVisible = isVisible;
        }
    }

    public synchronized UserSettings getSettings() {
        return settings;
    }

    /**
     * The toggle's new checked state chooses between starting and stopping a manual lift.
     * Start/pause stays disabled until the next snapshot re-enables it.
     */
    public void liftRecording(View view) {
        if(localizationService != null){
            startPauseButton.setEnabled(false);
            statusText.setText("");
            liveProgress.setVisibility(View.VISIBLE);
            localizationService.postToWorker((recordToggle.isChecked() ? ServiceEvent.START_LIFT_RECORDING : ServiceEvent.STOP_LIFT_RECORDING));
        }
        else
            Logger.logDebug("Service is null, action skipped (liftRecording)");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The crash handler and the shared context are set up before the layout is inflated, so
        // any failure while building the views is already covered.
        CrashHandler.install(getApplication());
        AppUtils.setContext(this);

        setContentView(LayoutIds.activity_main);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(ViewIds.pager);
        // A limit of 3 keeps every page alive, so the widget fields that the pages set stay valid
        // while the user swipes.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(pagerAdapter);

        mainProgressRow = (LinearLayout) findViewById(ViewIds.MainProgressRow);
        progressTitle = (TextView) findViewById(ViewIds.MainProgressTitle);
        progressTitle.setText(getString(AppUtils.getTraceApp() == TraceApp.SKITRACE ? StringResourceIds.app_name_skitrace : StringResourceIds.app_name_biketrace));

        // While unbound, the progress row covers the screen until the service connection arrives.
        if(!serviceBound) {
            setProgressVisible(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.activity_main, menu);
        return true;
    }

    @Override
    protected void onDestroy(){
        // The license checker is released before the activity is destroyed.
        if(license != null){
            license.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Settings use request code 1, which handleActivityResult answers by reloading resorts and
        // lifts.
        if(id == ViewIds.menu_settings){
            if(this.getSettings() != null) {
                startActivityForResult(new Intent(this, SettingsActivity.class), 1);
            }
        }
        else if (id == ViewIds.menu_resetCounters) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(StringResourceIds.reset_counters_title))
                    .setMessage(getString(StringResourceIds.reset_counters_text))
                    .setPositiveButton(StringResourceIds.yes, new ResetCountersListener(this))
                    .setNegativeButton(StringResourceIds.no, null);

            builder.show();
        }
        else if(id == ViewIds.menu_quickStart){
            startActivity(new Intent(this, QuickStartActivity.class));
        }
        else if(id == ViewIds.menu_feedback){
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(StringResourceIds.feedback_title))
                    .setMessage(getString((AppUtils.getTraceApp() == TraceApp.SKITRACE ? StringResourceIds.feedback_text_skitrace : StringResourceIds.feedback_text_biketrace)))
                    .setPositiveButton(StringResourceIds.feedback_report, new SendFeedbackListener(this))
                    .setNegativeButton(StringResourceIds.feedback_rate, new RateAppListener(this));

            builder.show();
        }
        else if(id == ViewIds.menu_about){
            startActivity(new Intent(this, AboutActivity.class));
        }
        else if(AppUtils.getEdition(license) == Edition.DEV){
            if (id == ViewIds.menu_exit) {
                // Exit app (development only)
                if(serviceStatus != RecordingState.IDLE) {
                    this.sendServiceCommand(ServiceEvent.STOP_RECORDING);
                }

                System.runFinalizersOnExit(true);
                System.exit(0);
            }
            else if (id == ViewIds.menu_scenario) {
                // Enable / disable scenario file
                File scenario = new File(Environment.getExternalStorageDirectory() + "/external_sd/SkiTraceDev", "Scenario.csv");
                File disabledScenario = new File(Environment.getExternalStorageDirectory() + "/external_sd/SkiTraceDev", "Disabled-Scenario.csv");

                // The file is toggled by renaming it. When both files or neither file exists, the
                // toggle refuses and shows a toast.
                if(!scenario.exists() && disabledScenario.exists()){
                    disabledScenario.renameTo(scenario);
                }
                else if(scenario.exists() && !disabledScenario.exists()){
                    scenario.renameTo(disabledScenario);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Unable to toggle scenario", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Every item counts as handled, including ids that match no branch.
        return true;
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Stop getting continuous update broadcasts
        sendServiceCommand(ServiceEvent.STOP_CONTINUOUS_UPDATE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // The menu is rebuilt each time it opens, so the scenario title follows whether the
        // scenario file currently exists.
        if(AppUtils.getEdition(license) != Edition.DEV){
            // Menu commands used in development mode only
            menu.findItem(ViewIds.menu_scenario).setVisible(false);
            menu.findItem(ViewIds.menu_exit).setVisible(false);
        }
        else {
            // Development edition, update menu text
            File scenario = new File(Environment.getExternalStorageDirectory() + "/external_sd/SkiTraceDev", "Scenario.csv");
            menu.findItem(ViewIds.menu_scenario).setTitle(getString(scenario.exists() ? StringResourceIds.menu_scenario_turn_off : StringResourceIds.menu_scenario_turn_on));
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Start getting continuous update broadcasts
        sendServiceCommand(ServiceEvent.START_CONTINUOUS_UPDATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // No new start task is launched while a previous load is still reported as in progress.
        if(serviceStatus != RecordingState.LOADING) {
            new ServiceStartTask(this).execute(this, this, this);
        }
    }

    @Override
    protected void onStop() {
        // DISCONNECT must be sent before the field is cleared, because sendServiceCommand does
        // nothing once localizationService is null.
        if(serviceBound) {
            sendServiceCommand(ServiceEvent.DISCONNECT);
            unbindService(serviceConnection);

            // Clearing the field makes every command and action method skip the service until the
            // next bind.
            localizationService = null;
            serviceBound = false;
        }

        super.onStop();
    }

    public void openSettings(View view) {
        startActivityForResult(new Intent(this, SettingsActivity.class), 1);
    }

    /**
     * The share button is disabled before sharing, so a second tap cannot start a second share.
     * Sharing does nothing while no day is selected.
     */
    public void shareDay(View view) {
        try {
            if(selectedDay != null) {
                shareButton.setEnabled(false);
                AppUtils.shareResult(this, selectedDay.toJsonSummary(), true, settings);
            }
        } catch (JSONException | UnsupportedEncodingException | PackageManager.NameNotFoundException e) {
            AppUtils.reportError(e);
        }
    }

    public void showDayMap(View view) {
        // Both map buttons are disabled only when the map activity actually opened.
        if(AppUtils.openMapActivity(this, selectedDay, null, null)) {
            showMapButton.setEnabled(false);
            mapButton.setEnabled(false);
        }
    }

    public void showNextPage(View view){
        if(pager != null){
            // The page index wraps around the three pages. Example: from page 2 it goes to (2 + 1)
            // % 3 = 0.
            pager.setCurrentItem( (pager.getCurrentItem() + 1) % 3, true);
        }
    }

    public void showResortMap(View view) {
        // This passes the selected resort group instead of a day. A null selectedResort is passed
        // through unchanged.
        if(AppUtils.openMapActivity(this, null, null, selectedResort)) {
            showMapButton.setEnabled(false);
            mapButton.setEnabled(false);
        }
    }

    /**
     * Sends the command that fits the last applied state and then disables the button until the
     * next snapshot relabels and re-enables it.
     */
    public void startOrPauseRecording(View view) {
        if(localizationService != null) {
            switch (serviceStatus) {
                case IDLE:
                    // Check if the "Free" edition distance limit has been reached
                    if(!isWithinFreeLimit()) {
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getString(StringResourceIds.free_version_expired_title))
                                .setMessage(getString(StringResourceIds.free_version_expired_text1) + (settings.getMeasurementSystem() == MeasurementSystem.METRIC ? "50 Km" : "30 mi") + getString(AppUtils.getTraceApp() == TraceApp.SKITRACE ? StringResourceIds.free_version_expired_text2_skitrace : StringResourceIds.free_version_expired_text2_biketrace))
                                .setPositiveButton(getString(StringResourceIds.go_to_market), exitListener)
                                .setNegativeButton(getString(StringResourceIds.continue_without_tracking), null)
                                .show();

                        return;
                    }

                    sendServiceCommand(ServiceEvent.START_RECORDING);
                    break;
                case SLOPE_RECORDING:
                case PAUSE:
                    // SLOPE_RECORDING and PAUSE both send the same pause command, and the
                    // service's reply decides the next state.
                    sendServiceCommand(ServiceEvent.PAUSE_RECORDING);
                    break;
                case LIFT_RECORDING:
                    return; // Not applicable when recording a lift
                default:
                    break; // No command (Loading, Unknown, ...)
            }

            if (startPauseButton != null) { // Do only if the button actually exists
                // This line is also reached for LOADING and UNKNOWN, so the button is disabled
                // even when no command was sent.
                startPauseButton.setEnabled(false);
            }
        }
        else{
            Logger.logDebug("Service is null, action skipped (startOrPauseRecording)");
        }
    }

    public void stopRecording(View view) {
        // Stopping always asks for confirmation first. The StopRecordingListener sends the command
        // only if the user confirms.
        if(localizationService != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(StringResourceIds.stop_tracking_title))
                    .setMessage(getString(StringResourceIds.stop_tracking_text))
                    .setPositiveButton(StringResourceIds.yes, new StopRecordingListener(this))
                    .setNegativeButton(StringResourceIds.no, null);

            builder.show();
        }
        else
            Logger.logDebug("Service is null, action skipped (stopRecording)");
    }

    public void viewCurrentPath(View view) {
        GenericPath item = getCurrentPath();
        Intent intent;

        // A local id of 0 or less means the path is not stored yet, so there is nothing to open.
        if(item != null && item.getLocalId() > 0) {
            if(item instanceof SkiLift) {
                intent = new Intent(this, LiftViewActivity.class);
                intent.putExtra("localId", item.getLocalId());
                // The lift screen also gets the global flag, so it can tell which database holds
                // the lift.
                intent.putExtra("isGlobal", item.isGlobal());
                startActivityForResult(intent, 2);
            } else if(item instanceof SlopeExecution) {
                intent = new Intent(this, SlopeViewActivity.class);
                intent.putExtra("localId", item.getLocalId());
                // Slopes use request code 3, whose result updates or removes the entry in
                // dayExecutions.
                startActivityForResult(intent, 3);
            }
        }
    }
}
