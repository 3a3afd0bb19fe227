/*
 * Day gathers the counters and sport for one day from slope executions, and writes them out as
 * full JSON or as a compact summary. addExecution adds each execution's counters into one shared
 * Counters object and replaces the sport, so the sport ends up as that of the last execution
 * added. The date is kept as text and only parsed to a Date when parseDate is called.
 */
package com.telbetor.skitrace.path;

import com.telbetor.skitrace.Counters;
import com.telbetor.skitrace.Sport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Day {
    private long id;
    private String name;
    private String date;
    private Counters counters = new Counters();
    private Sport sport = Sport.UNKNOWN;

    public synchronized long getId() {
        return id;
    }

    public synchronized void setSportCode(int aCode) {
        sport = Sport.fromValue(aCode);
    }

    public synchronized void setId(long id) {
        this.id = id;
    }

    /**
     * Not synchronized itself; when addExecution calls it, the Day lock is already held.
     */
    public void addCounters(Counters aCounters) {
        counters.add(aCounters);
    }

    void setSport(Sport aSport) {
        sport = aSport;
    }

    /**
     * Counters add up across executions but sport is overwritten, so after a run and then a lift
     * the day reports the lift's sport.
     */
    public synchronized void addExecution(SlopeExecution aSource) {
        addCounters(aSource.getCounters());
        setSport(aSource.getSport());
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setDate(String date) {
        this.date = date;
    }

    public synchronized String getDate() {
        return date;
    }

    /**
     * A new formatter is built on each call, with the US locale fixing how the digits are read; a
     * date not in year-month-day form with dashes throws ParseException.
     */
    public synchronized Date parseDate() throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return format.parse(getDate());
    }

    public synchronized Counters getCounters() {
        return counters;
    }

    /**
     * The code is the enum ordinal, so it follows the declaration order of Sport.
     */
    public synchronized int getSportCode() {
        return sport.ordinal();
    }

    /**
     * Sport goes back to UNKNOWN until an execution's sport is copied in again.
     */
    public synchronized void reset() {
        // counters is reset in place, so a Counters object handed out earlier by getCounters is
        // cleared as well.
        counters.reset();
        sport = Sport.UNKNOWN;
    }

    /**
     * Compact form with one-letter keys: d for the date, s for the sport, c for the compact
     * counters; unlike toJson it has no id, name or version.
     */
    public JSONObject toJsonSummary() throws JSONException {
        JSONObject result =  new JSONObject();
        result.put("d", date);
        // The sport key is left out when the ordinal is 0, so a reader must treat a missing s as
        // 0.
        if (getSportCode() != 0)
            result.put("s", getSportCode());
        if (counters != null)
            result.put("c", counters.toCompactJson());
        return result;

    }

    /**
     * Full form under the named keys below, tagged with version 1.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result =  new JSONObject();
        result.put(JSON_KEY_VERSION, JSON_VERSION_VALUE);
        result.put(JSON_FIELD_ID, id);
        result.put(JSON_FIELD_NAME, name);
        result.put(JSON_FIELD_DATE, date);
        result.put(JSON_FIELD_COUNTERS, counters.toJson());
        result.put(JSON_FIELD_SPORT, getSportCode());
        return result;
    }

    @Override
    public String toString() {
        return "Day["
                + id
                + ",name=" + name
                + ",date=" + date
                + ",counters=" + (counters != null ? counters.toString() : "null")
                + ",sport=" + (sport != null ? sport.toString() : "null")
                + ']';
    }

    private static final String JSON_KEY_VERSION = "version";
    private static final int JSON_VERSION_VALUE = 1;

    private static final String JSON_FIELD_ID = "id";
    private static final String JSON_FIELD_DATE = "date";
    private static final String JSON_FIELD_NAME = "name";
    private static final String JSON_FIELD_COUNTERS = "counters";
    private static final String JSON_FIELD_SPORT = "sport";
}
