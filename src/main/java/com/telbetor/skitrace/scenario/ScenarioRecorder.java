/*
 * Writes a scenario file in the line format that ScenarioPlayer reads. Each new recorder appends a
 * dated header and an SPD;10 line. Each location then becomes one GPS line and each supported
 * event its command code. Output is buffered, so lines reach the file only on flush or close.
 */
package com.telbetor.skitrace.scenario;

import android.location.Location;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.service.ServiceEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ScenarioRecorder {
    private BufferedOutputStream output;

    public ScenarioRecorder(File outputFile) throws FileNotFoundException {
        // The file opens in append mode, so a new session adds its header after earlier sessions,
        // and playback runs them back to back.
        output = new BufferedOutputStream(new FileOutputStream(outputFile,true));
        this.writeComment("Recorder started");
        // writeComment adds the # prefix, so the player skips this column header.
        this.writeComment(";Provider;Time;Latitude;Longitude;HasAltitude;Altitude;HasSpeed;Speed;hasBearing;Bearing;hasAccuracy;Accuracy");
        // Recorded scenarios therefore replay ten times faster than they were captured.
        this.writeLine("SPD;10");
    }

    private void writeLine(String line) {
        try {
            output.write(line.getBytes());
            output.write('\n');
        } catch (IOException e) {
            AppUtils.reportError(e);
            Logger.log("Error while recording in scenario recorder: " + line);
        }
    }

    public void flush() {
        try {
            output.flush();
        } catch (IOException e) {
            AppUtils.reportError(e);
            Logger.log("Error while flushing scenario recorder");
        }
    }

    public void recordLocation(Location loc) {
        // The command and its twelve values make the 13 fields that the player requires for a GPS
        // line; the split drops the empty field after the trailing semicolon.
        this.writeLine("GPS;" + loc.getProvider() + ';' + loc.getTime() + ';' + loc.getLatitude() + ';' + loc.getLongitude() + ';' +
                loc.hasAltitude() + ';' + loc.getAltitude() + ';' + loc.hasSpeed() + ';' + loc.getSpeed() + ';' +
                loc.hasBearing() + ';' + loc.getBearing() + ';' + loc.hasAccuracy() + ';' + loc.getAccuracy() + ';');
    }

    public void recordEvent(ServiceEvent event) {
        String code = null;
        // Any other event writes nothing, including PAUSE_RECORDING, so the recorder never writes
        // the player's PSR command.
        switch (event) {
            case START_RECORDING:
                code = "BGR";
                break;
            case STOP_RECORDING:
                code = "EDR";
                break;
            case START_LIFT_RECORDING:
                code = "BLR";
                break;
            case STOP_LIFT_RECORDING:
                code = "ELR";
                break;
        }
        if (code != null)
            this.writeLine(code);
    }

    public void writeComment(String comment) {
        // The leading # makes the player treat this line as a comment.
        this.writeLine("# " + new Date().toString() + " " + comment);

    }

    public void close() {
        try {
            output.close();
        } catch (IOException e) {
            AppUtils.reportError(e);
            Logger.log("Error while closing scenario recorder");
        }
    }
}
