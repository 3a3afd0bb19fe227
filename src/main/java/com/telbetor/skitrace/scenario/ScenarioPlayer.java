/*
 * Replays a scenario text file on its own thread, one semicolon-separated command per line. Each
 * GPS line becomes a Location moved to today's date. The player sleeps for the recorded gap,
 * divided by the speed factor, and then posts the Location to the handler, where a
 * LocationNotifier passes it to the listener. Recording commands go to the same handler as
 * messages. SPD and SKP lines change the pacing or skip lines. Playback ends at end of file, on
 * SPD;0, or on interruption.
 */
package com.telbetor.skitrace.scenario;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.service.ServiceEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

public class ScenarioPlayer extends Thread {
    private BufferedReader reader;
    LocationListener listener;
    /**
     * Zero means no GPS line has been emitted yet, so the first location is sent without waiting.
     */
    private long lastTimestamp = 0;
    /**
     * The gaps between recorded timestamps are divided by this value, so 1 replays in real time;
     * SPD lines change it.
     */
    private int speedFactor = 1;
    /**
     * Counts the command lines still to drop after an SKP line; blank lines and # lines don't
     * count.
     */
    private int skipCount = 0;
    /**
     * Gets both the posted LocationNotifier runnables and the event messages, so the two kinds
     * arrive in file order.
     */
    private Handler handler;

    public ScenarioPlayer(File inputScenario, LocationListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        // A null or missing file leaves reader null, and then run only logs and returns.
        if (inputScenario != null && inputScenario.exists()) {
            try {
                this.reader = new BufferedReader(new FileReader(inputScenario));
            } catch (FileNotFoundException e) {
                AppUtils.reportError(e);
            }
        }
    }

    private void emitLocation(String provider, long fakeTimestamp, double longitude, double latitude, double altitude, float speed, float bearing, float accuracy) throws InterruptedException {
        Location loc = new Location(provider);

        // emulate timing
        if (lastTimestamp == 0)
            lastTimestamp = fakeTimestamp;
        else {
            // Example: timestamps 10000 and 12000 at speed factor 10 give a 200 ms sleep. Integer
            // division turns a 5 ms gap into 0, and a backwards timestamp gives a negative wait,
            // so neither of those sleeps.
            long wait = (fakeTimestamp - lastTimestamp) / speedFactor;
            if (wait > 0)
                sleep(wait);
            lastTimestamp = fakeTimestamp;
        }
        // set data
        loc.setTime(fakeTimestamp);
        loc.setLongitude(longitude);
        loc.setLatitude(latitude);
        loc.setAltitude(altitude);
        loc.setSpeed(speed);
        loc.setBearing(bearing);
        loc.setAccuracy(accuracy);

        // send to notifier
        handler.post(new LocationNotifier(this, loc));
    }

    @Override
    public void run() {
        if (reader == null) {
            Logger.log("Invalid input scenario");
            return;
        }

        Looper.prepare();
        try {
            // read lines
            String line;
            while ((line = reader.readLine()) != null) {
                // skip empty ones and comments
                if (line.length() == 0 || line.startsWith("#")) continue;

                // skip a number of times if necessary
                if (skipCount > 0) {
                    skipCount--;
                    continue;
                }

                // split by semicolon
                String[] items = line.split(";");
                // A line made only of semicolons splits into an empty array, which this check
                // skips.
                if (items.length == 0 || items[0] == null) continue;

                String cmd = items[0];
                ServiceEvent eventToSend = null;

                // it's a location
                if (cmd.equals("GPS") && items.length == 13) {
                    Calendar currentTime = Calendar.getInstance();
                    Calendar fakeTime = Calendar.getInstance();
                    // Field 2 holds the recorded epoch milliseconds.
                    fakeTime.setTimeInMillis(Long.parseLong(items[2]));
                    // set the compatible values
                    for (int field : new int[] {Calendar.DAY_OF_MONTH, Calendar.MONTH,Calendar.YEAR}) {
                        // Only the date becomes today's and the recorded time of day is kept, so a
                        // point recorded at 10:15 on another day replays as 10:15 today.
                        fakeTime.set(field, currentTime.get(field));
                    }

                    // Longitude comes from field 4 and latitude from field 3. The has-flags in
                    // fields 5, 7, 9 and 11 are never read.
                    emitLocation(items[1], fakeTime.getTimeInMillis(),
                            Double.parseDouble(items[4]), Double.parseDouble(items[3]), Double.parseDouble(items[6]),
                            Float.parseFloat(items[8]), Float.parseFloat(items[10]), Float.parseFloat(items[12]));
                }

                else if (cmd.equals("BGR")) {
                    eventToSend = ServiceEvent.START_RECORDING;
                }

                else if (cmd.equals("PSR")) {
                    eventToSend = ServiceEvent.PAUSE_RECORDING;
                }
                else if (cmd.equals("EDR")) {
                    eventToSend = ServiceEvent.STOP_RECORDING;
                }

                else if (cmd.equals("BLR")) {
                    eventToSend = ServiceEvent.START_LIFT_RECORDING;
                }
                else if (cmd.equals("ELR")) {
                    eventToSend = ServiceEvent.STOP_LIFT_RECORDING;
                }

                else if (cmd.equals("SPD") && items.length == 2) {
                    speedFactor = Integer.parseInt(items[1]);
                    // Stopping here also keeps a zero divisor out of emitLocation.
                    if (speedFactor == 0) {
                        Logger.log("Speed set to 0, exit scenario");
                        break;
                    }
                }

                else if (cmd.equals("SKP") && items.length == 2) {
                    // The count covers the lines after this one; for example, SKP;3 drops the next
                    // three command lines.
                    skipCount = Integer.parseInt(items[1]);
                }

                else Logger.log("Unknown command in scenario: " + cmd);

                // send command if necessary
                if (eventToSend != null) Message.obtain(handler, eventToSend.getCode(), null).sendToTarget();
            }
        } catch (InterruptedException e) {
        } catch (IOException e) {
            AppUtils.reportError(e);
        }
    }
}
