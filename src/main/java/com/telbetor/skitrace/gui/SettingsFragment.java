/*
 * Settings screen for sport, units, gender, weight, Wi-Fi-only connection, recording notifications
 * and auto-detection of rising paths. onStart binds the widgets and fills them from the shared
 * UserSettings. changeMeasurementSystem converts the weight field whenever the unit radio changes,
 * and saveSettings writes every value back, storing weight in kilograms. Facebook session events
 * arrive through SessionCallbackAdapter or the check in onResume, and they schedule session-check
 * and sign-in jobs. The settings object, the job manager and all widgets are set only in onStart,
 * and only when an activity is attached, so the handlers depend on that having happened.
 */
package com.telbetor.skitrace.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Gender;
import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.MeasurementSystem;
import com.telbetor.skitrace.Sport;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TraceApp;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.JobType;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import java.io.IOException;

public class SettingsFragment extends Fragment
{
    private View rootView;
    private SettingsActivity activity;
    private UserSettings settings;
    /**
     * Schedules background jobs; set in onStart from DatabaseManager.getInstance.
     */
    private DatabaseManager syncManager;

    private RadioButton skiRadio, snowboardRadio;
    private RadioButton metricRadio, imperialRadio;
    private RadioButton maleRadio, femaleRadio;
    private EditText weightField;
    private TextView weightUnitLabel;
    private CheckBox wifiOnlyCheckBox;
    private CheckBox notifyWhileRecordingCheckBox;
    private CheckBox autoDetectCheckBox;

    private UiLifecycleHelper facebookHelper;
    /**
     * Created with the fragment, so it exists before onCreate hands it to the UiLifecycleHelper.
     */
    private Session.StatusCallback sessionCallback = new SessionCallbackAdapter(this);
    /**
     * Becomes true after a session state change has been handled.
     */
    private boolean sessionChecked = false;

    /**
     * Always schedules a user-session check first, then colours the auto-detect checkbox black for
     * an open session and gray otherwise. A remote sign-in job is scheduled only when
     * updateFacebookSession returns true. An IOException from either scheduling call is reported,
     * and the steps after the failing call are skipped.
     */
    final void onSessionStateChanged(Session session, SessionState state, Exception exception)
    {
        try
        {
            syncManager.scheduleJobNow(JobType.CHECK_USER_SESSION, 0l);
            autoDetectCheckBox.setTextColor(session.isOpened() ? Color.BLACK : Color.GRAY);
            sessionChecked = true;
            if (settings.updateFacebookSession(session))
            {
                syncManager.scheduleJobNow(JobType.REMOTE_SIGN, 0l);
            }
        }
        catch (IOException e)
        {
            AppUtils.reportError(e);
        }
    }

    public void saveSettings()
    {
        int weight;
        try
        {
            weight = Integer.parseInt(weightField.getText().toString());
        }
        catch (NumberFormatException e)
        {
            // Empty or non-numeric input saves a weight of 0.
            weight = 0;
        }

        // The ski app takes the sport from the radios. Any other app always saves BIKE, matching
        // onStart, which hides the sport choice for BIKETRACE.
        if (AppUtils.getTraceApp() == TraceApp.SKITRACE)
        {
            settings.setSport(skiRadio.isChecked() ? Sport.SKI : Sport.SNOWBOARD);
        }
        else
        {
            settings.setSport(Sport.BIKE);
        }
        // Saves FEMALE whenever the male radio is not checked, including when neither radio is
        // checked.
        settings.setGender(maleRadio.isChecked() ? Gender.MALE : Gender.FEMALE);
        // The field holds weight in the current system's unit, which changeMeasurementSystem has
        // already stored in settings. Imperial values are converted to kilograms and rounded to
        // the nearest whole number, so a converted 69.85 is stored as 70.
        settings.setWeight(settings.getMeasurementSystem() == MeasurementSystem.METRIC ? weight : (int) Math.round(UserSettings.lbToKg(weight)));
        settings.setInternetConnectionOverWifiOnly(wifiOnlyCheckBox.isChecked());
        settings.setNotificationDuringRecording(notifyWhileRecordingCheckBox.isChecked());
        settings.setAutoDetectRisingPathsEnabled(autoDetectCheckBox.isChecked());
        settings.save();
    }

    public void changeAutoDetectRisingPaths(View v)
    {
        //If not logged into the remote service, show a login-required warning dialog
        if (autoDetectCheckBox.isChecked() && !settings.isLoggedInToRemote() && !isRemoving() && getView() != null)
        {
            // The dialog only warns the user: the checkbox stays checked, and its value is saved
            // later by saveSettings. The null button listener just dismisses the dialog.
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(StringResourceIds.settings_loginRequiredTitle))
                    .setMessage(getString(StringResourceIds.settings_loginRequiredContent))
                    .setPositiveButton(getString(StringResourceIds.settings_continue), null)
                    .show();
        }
    }

    public void changeMeasurementSystem(View v)
    {
        // Updates the stored system immediately, so that getWeightUnit below and a later
        // saveSettings both see the new unit.
        settings.setMeasurementSystem(metricRadio.isChecked() ? MeasurementSystem.METRIC : MeasurementSystem.IMPERIAL);

        int weight = 0;
        try
        {
            // Treats the field as holding the previous unit and converts it toward the newly
            // checked system. For example, switching to metric with 154 in the field stores the
            // rounded kilogram value.
            weight = Integer.parseInt(weightField.getText().toString());
            if (metricRadio.isChecked())
            {
                weight = (int) Math.round(UserSettings.lbToKg(weight));
            }
            else
            {
                weight = (int) Math.round(UserSettings.kgToLb(weight));
            }
        }
        catch (NumberFormatException e)
        {
        }
        // If parsing fails, the field is reset to 0.
        weightField.setText(Integer.valueOf(weight).toString());
        weightUnitLabel.setText(settings.getWeightUnit());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the Facebook helper so that a login flow started from this
        // fragment can complete.
        facebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a SettingsActivity.
        this.activity = (SettingsActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The helper delivers session changes to sessionCallback. It needs every lifecycle call
        // forwarded below: create, resume, pause, activity result, save state and destroy.
        facebookHelper = new UiLifecycleHelper(getActivity(), sessionCallback);
        facebookHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(LayoutIds.fragment_settings, container, false);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        facebookHelper.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Cleared on detach, so a later onStart skips binding until the fragment is attached
        // again.
        this.activity = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        facebookHelper.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Handles a session that is already open or closed right away; sessions in any other state
        // are handled only through the callback.
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed()))
        {
            onSessionStateChanged(session, session.getState(), null);
        }
        facebookHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        facebookHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Without an attached activity nothing is bound, and settings, syncManager and all widgets
        // stay null.
        if (activity != null)
        {
            syncManager = DatabaseManager.getInstance(activity);
            settings = DatabaseManager.getStats();

            skiRadio = (RadioButton) rootView.findViewById(ViewIds.DefaultSport_Ski);
            snowboardRadio = (RadioButton) rootView.findViewById(ViewIds.DefaultSport_Snowboard);

            metricRadio = (RadioButton) rootView.findViewById(ViewIds.MU_MetricSystem);
            imperialRadio = (RadioButton) rootView.findViewById(ViewIds.MU_ImperialSystem);

            maleRadio = (RadioButton) rootView.findViewById(ViewIds.Gender_Male);
            femaleRadio = (RadioButton) rootView.findViewById(ViewIds.Gender_Female);

            weightField = (EditText) rootView.findViewById(ViewIds.settings_Weight);
            weightUnitLabel = (TextView) rootView.findViewById(ViewIds.settings_WeightMU);

            wifiOnlyCheckBox = (CheckBox) rootView.findViewById(ViewIds.settings_ConnectionOnlyWhenWifiAvailable);

            notifyWhileRecordingCheckBox = (CheckBox) rootView.findViewById(ViewIds.settings_NotifyWhileRecording);

            autoDetectCheckBox = (CheckBox) rootView.findViewById(ViewIds.settings_AutoDetectRisingPaths);

            if (AppUtils.getTraceApp() == TraceApp.BIKETRACE)
            {
                // Hides the sport choice in the bike app, where saveSettings stores BIKE
                // regardless of the radios.
                rootView.findViewById(ViewIds.DefaultSportTextView).setVisibility(RelativeLayout.GONE);
                rootView.findViewById(ViewIds.DefaultSportRadioGroup).setVisibility(RelativeLayout.GONE);
            }

            LoginButton button = (LoginButton) rootView.findViewById(ViewIds.settings_FacebookLoginButton);
            // Lets login results reach this fragment's onActivityResult, and from there the
            // Facebook helper.
            button.setFragment(this);

            skiRadio.setChecked(settings.getSport() == Sport.SKI);
            snowboardRadio.setChecked(settings.getSport() == Sport.SNOWBOARD);

            metricRadio.setChecked(settings.getMeasurementSystem() == MeasurementSystem.METRIC);
            imperialRadio.setChecked(settings.getMeasurementSystem() == MeasurementSystem.IMPERIAL);

            maleRadio.setChecked(settings.getGender() == Gender.MALE);
            femaleRadio.setChecked(settings.getGender() == Gender.FEMALE);

            // saveSettings later reads this field back in the current system's unit.
            weightField.setText(Integer.valueOf(settings.getDisplayWeight()).toString());
            weightUnitLabel.setText(settings.getWeightUnit());

            wifiOnlyCheckBox.setChecked(settings.isInternetConnectionOverWifiOnly());
            notifyWhileRecordingCheckBox.setChecked(settings.isNotificationDuringRecording());
            autoDetectCheckBox.setChecked(settings.isAutoDetectRisingPathsEnabled());

            // Shows gray when the user is not logged in. onSessionStateChanged later recolours it
            // based on whether the session is open.
            autoDetectCheckBox.setTextColor(settings.isLoggedInToRemote() ? Color.BLACK : Color.GRAY);
        }
    }
}
