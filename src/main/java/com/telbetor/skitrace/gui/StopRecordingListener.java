/*
 * On confirmation, disables the stop, start/pause and record controls and then asks the service to
 * stop recording.
 */
package com.telbetor.skitrace.gui;

import android.content.DialogInterface;

import com.telbetor.skitrace.service.ServiceEvent;

class StopRecordingListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    StopRecordingListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The controls are disabled first so they cannot be pressed again after the stop request
        // has been sent.
        activity.stopButton.setEnabled(false);
        activity.startPauseButton.setEnabled(false);
        activity.recordToggle.setEnabled(false);
        activity.sendServiceCommand(ServiceEvent.STOP_RECORDING);
    }
}
