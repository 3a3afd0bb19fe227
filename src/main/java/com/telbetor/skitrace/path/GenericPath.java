/*
 * GenericPath keeps an ordered list of track points. As each point is appended it updates the
 * bounding box, the altitude range, the running counters and the start time. Distance and nearness
 * queries walk each consecutive pair of points as one segment. The point list is stored as a JSON
 * array whose element 0 is a header holding a version and a point count, and it can be
 * gzip-compressed into bytes; toJson wraps that array together with the name, times, bounds,
 * altitude and counters. The geographic center used for address lookup is cached, and every
 * addPoint clears the cache.
 */
package com.telbetor.skitrace.path;

import android.location.Address;
import android.location.Geocoder;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Counters;
import com.telbetor.skitrace.Drawables;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.database.TimedState;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericPath extends TimedState {

    /**
     * Points in insertion order; each consecutive pair is one segment. clearSegments replaces the
     * list with null.
     */
    LinkedList<TrackPoint> segments = new LinkedList<TrackPoint>();
    /**
     * Point last passed to addPoint; null before the first point and right after addPath, so the
     * next addPoint counts no step.
     */
    TrackPoint lastPoint = null;
    protected String name = "";
    /**
     * Time of the first point added through addPoint, or the value set by setStartTime or
     * readJson.
     */
    protected long startTime = 0;
    private BoundingBox bounds = new BoundingBox();
    private RangeDouble altitude = new RangeDouble();
    protected Counters counters = new Counters();
    /**
     * Scratch counters reused for every step in addPoint: length and duration are set fresh on
     * each step, speed goes through addSpeedValue, and the result is added into counters.
     */
    protected Counters lastSegmentCounters = new Counters();

    private boolean recordingOngoing = false;
    private boolean active = true;
    private int pushCount = 0;


    /**
     * Computed lazily by getCenter and reset to null by addPoint.
     */
    private TrackPoint cachedCenter = null;

    private static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();
    private static final DateFormat timeFormat = DateFormat.getTimeInstance();

    /**
     * Returns the middle of the latitude/longitude bounding box of all points, not their average,
     * or null for an empty list; the TrackPoint is built with longitude before latitude and 0 as
     * the third value.
     */
    private static TrackPoint centerOf(LinkedList<TrackPoint> aPoints) {
        if (aPoints.size() > 0) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            Iterator<TrackPoint> iter = aPoints.iterator();
            while (iter.hasNext()) {
                TrackPoint p = iter.next();
                builder.include(new LatLng(p.getLatitude(), p.getLongitude()));
            }
            LatLng middleOfBoundingBox = builder.build().getCenter();
            return new TrackPoint(middleOfBoundingBox.longitude, middleOfBoundingBox.latitude, 0);
        } else
            return null;
    }

    /**
     * Smallest distance from aPoint to any segment. A segment counts only when aPoint is slower
     * than aMinSpeed or its heading is within aMaxHeadingDiff of the segment's start point.
     * Returns positive infinity when there are fewer than two points or no segment counts.
     */
    public synchronized double minDistanceTo(TrackPoint aPoint, double aMaxHeadingDiff, double aMinSpeed) {
        double result = Double.POSITIVE_INFINITY;
        // This local shadows the field, so the scan leaves addPoint's state alone.
        TrackPoint lastPoint = null;
        Iterator<TrackPoint> iter = segments.iterator();
        while (iter.hasNext()) {
            TrackPoint point = iter.next();
            if (lastPoint != null) {
                if (aPoint.getSpeed() < aMinSpeed || aPoint.headingDifference(lastPoint) <= aMaxHeadingDiff) {
                    double distance = aPoint.distanceToSegment(lastPoint, point);
                    if (distance < result)
                        result = distance;
                }
            }
            lastPoint = point;
        }
        return result;
    }


    /**
     * Returns null when there are no segments, because getCenter then returns null.
     */
    public synchronized List<Address> getAddresses(int aMaxAddresses) throws IOException {
        // Also returns null when AppUtils supplies no geocoder; otherwise asks for up to
        // aMaxAddresses results at the cached center.
        LatLng center = (getCenter() != null) ? getCenter().toLatLng() : null;
        Geocoder geocoder = AppUtils.getGeocoder();
        return (center != null && geocoder != null) ? geocoder.getFromLocation(center.latitude, center.longitude, aMaxAddresses) : null;
    }

    public synchronized void setAltitude(RangeDouble value) {
        altitude = value;
    }

    /**
     * Appends a copy of the other path's points through addPoint, so bounds, altitude and counters
     * grow with them. Because lastPoint is cleared first, the gap between this path's last point
     * and the other's first point is not counted as a step.
     */
    public synchronized void addPath(GenericPath other) {
        lastPoint = null;
        Iterator<TrackPoint> iter = other.copySegments().iterator();
        while (iter.hasNext()) {
            addPoint(iter.next());
        }
    }

    public synchronized void setBounds(BoundingBox aBounds) {
        bounds = aBounds;
    }

    /**
     * startTime is taken from the very first point only. Later points update the counters from the
     * step to the previous point, e.g. two points 10 s apart add a duration of 10.
     */
    public synchronized void addPoint(TrackPoint aPoint) {
        segments.add(aPoint);
        bounds.extend(aPoint);
        altitude.extend(aPoint.getAltitude());
        if (lastPoint == null) {
            // After addPath clears lastPoint on a path that already has points, this stays false
            // and startTime is kept.
            if (segments.size() == 1)
                startTime = aPoint.getTime();
        } else {
            // One step from lastPoint to aPoint: the new point's speed, the straight-line length
            // and the elapsed time are folded into the running totals.
            lastSegmentCounters.addSpeedValue(aPoint.getSpeed());
            lastSegmentCounters.setLength(lastPoint.distanceTo(aPoint));
            lastSegmentCounters.setDuration((int) (aPoint.getTime() - lastPoint.getTime()));
            counters.add(lastSegmentCounters);
        }
        lastPoint = aPoint;
        // A new point can move the bounding-box center, so the cached center is dropped.
        cachedCenter = null;
    }

    public synchronized void setName(String aName) {
        name = aName;
    }

    /**
     * Element 0 holds version and pathlength, and points follow at indexes 1 to pathlength. Only
     * version 1 is read; any other version adds nothing. Point i is inserted at index i, so parsed
     * points go in front of any points already held. Bounds, altitude, counters and the center
     * cache are not touched here, unlike in addPoint.
     */
    public synchronized void parseSegments(JSONArray aArray) throws JSONException {
        JSONObject headers = aArray.getJSONObject(0);
        int version = headers.getInt("version");
        switch (version) {
            case 1: {
                int count = headers.getInt("pathlength");
                for (int i = 0; i < count; i++) {
                    TrackPoint point = new TrackPoint();
                    point.fromJSON(aArray.getJSONObject(i + 1));
                    segments.add(i, point);
                }
            }
        }
    }

    /**
     * Fills the fields that toJson writes: id goes into the inherited time field, time is optional
     * and becomes 0 when missing, and points are inserted as parseSegments does.
     */
    public void readJson(JSONObject aObject) throws JSONException {
        time = aObject.getLong("id");
        parseSegments(new JSONArray(aObject.getString(JSON_FIELD_PATH)));
        name = aObject.getString(JSON_FIELD_NAME);
        startTime = aObject.optLong(JSON_FIELD_TIME);
        bounds = new BoundingBox(aObject.getJSONObject(JSON_FIELD_BOUNDING_BOX));
        altitude = new RangeDouble(aObject.getJSONObject(JSON_FIELD_ALTITUDE));
        counters = new Counters(aObject.getJSONObject(JSON_FIELD_COUNTERS));
    }

    /**
     * Reverse of toBytes: gunzip to text, then parse the segment array.
     */
    public synchronized void loadFromBytes(byte[] aPath) throws IOException, JSONException {
        String decompressed = AppUtils.gunzipToString(aPath);
        parseSegments(new JSONArray(decompressed));
    }

    /**
     * Tests only against the bounding box grown by aWithDistance, so it is coarser than
     * isNearPath.
     */
    public synchronized boolean containsNear(TrackPoint aPoint, double aWithDistance) {
        return bounds.contains(aPoint, aWithDistance);
    }

    /**
     * Stops at the first segment near enough. A segment is checked when aPoint is slower than
     * aMinSpeed, when the segment's end point is slower than aMinSpeed, or when the heading
     * differs from the start point by at most aMaxHeadingDiff. The allowed distance is
     * aWithDistance plus the larger of the two accuracies: with aWithDistance 20 and accuracies 5
     * and 12, any distance up to 32 counts.
     */
    public synchronized boolean isNearPath(TrackPoint aPoint, double aWithDistance, double aMaxHeadingDiff, double aMinSpeed) {
        boolean result = false;
        TrackPoint lastPoint = null;
        boolean ignoreHeading = aPoint.getSpeed() < aMinSpeed;
        Iterator<TrackPoint> iter = segments.iterator();
        while (iter.hasNext()) {
            TrackPoint point = iter.next();
            if (lastPoint != null) {
                if (ignoreHeading || point.getSpeed() < aMinSpeed || aPoint.headingDifference(lastPoint) <= aMaxHeadingDiff) {
                    double distance = aPoint.distanceToSegment(lastPoint, point);
                    if (distance <= aWithDistance + Math.max(lastPoint.getAccuracy(), aPoint.getAccuracy())) {
                        result = true;
                        break;
                    }
                }
            }
            lastPoint = point;
        }
        return result;
    }


    /**
     * Distance from aFrom to the first point, or -1 when there are no points.
     */
    public synchronized double distanceFromStart(TrackPoint aFrom) {
        return (segments.size() > 0) ? segments.get(0).distanceTo(aFrom) : -1;
    }

    /**
     * Formats startTime with the device's default date-time or time-only format.
     */
    public synchronized String formatTime(boolean aIncludeDate) {
        return aIncludeDate ? dateTimeFormat.format(startTime) : timeFormat.format(startTime);
    }

    public synchronized void setPushCount(int aCount) {
        pushCount = aCount;

    }

    public synchronized void setStartTime(long time) {
        startTime = time;
    }


    /**
     * Needs at least two points, unlike distanceFromStart, so a path with one point also gives -1.
     */
    public synchronized double distanceFromEnd(TrackPoint aFrom) {
        return segments.size() > 1 ? segments.get(segments.size() - 1).distanceTo(aFrom) : -1;
    }


    public synchronized void setRecordingOngoing(boolean recordingOngoing) {
        this.recordingOngoing = recordingOngoing;
    }

    public synchronized void setActive(boolean aActive) {
        active = aActive;
    }

    public synchronized byte[] toBytes() throws IOException, JSONException {
        return AppUtils.gzipCompress(toJsonSegments().toString());
    }

    /**
     * Writes the layout parseSegments reads: the header at index 0, then point i at index i + 1.
     */
    public synchronized JSONArray toJsonSegments() throws JSONException {
        JSONArray result = new JSONArray();
        JSONObject headers = new JSONObject();
        headers.put("version", 1);
        headers.put("pathlength", segments.size());
        result.put(0, headers);
        for (int i = 0; i < segments.size(); i++) {
            result.put(i + 1, segments.get(i).toJSON());
        }
        return result;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized String getLabel() {
        return name;
    }

    /**
     * True once the path is recognized as a named run or lift.
     */
    public synchronized boolean isIdentified() {
        return name != null && name.length() > 0;
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    /**
     * Uses the time zone at the bounding-box center when the bounds are valid; otherwise
     * formatDate gets a null zone.
     */
    public synchronized String getTimeText() {
        TimeZone timeZone = null;
        if (bounds.isValid()) {
            timeZone = bounds.getCenter().getTimeZone();
        }
        return DatabaseManager.formatDate(startTime, timeZone);
    }

    public synchronized BoundingBox getBounds() {
        return bounds;
    }

    public synchronized Counters getCounters() {
        return counters;
    }

    public synchronized LinkedList<TrackPoint> getSegments() {
        return segments;
    }

    /**
     * The first call after any addPoint recomputes the center from all points.
     */
    public synchronized TrackPoint getCenter() {
        if (cachedCenter == null)
            cachedCenter = centerOf(segments);
        return cachedCenter;
    }

    /**
     * Shallow clone: the list is new, but the TrackPoint objects in it are shared.
     */
    public synchronized LinkedList<TrackPoint> copySegments() {
        return (LinkedList<TrackPoint>) segments.clone();
    }

    public synchronized void clearSegments() {
        segments =  null;
    }

    public synchronized boolean isRecordingOngoing() {
        return recordingOngoing;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized int getPushCount() {
        return pushCount;
    }

    public synchronized RangeDouble getAltitude() {
        return altitude;
    }

    public synchronized int getIconResId() {
        return Drawables.ic_blank;

    }

    @Override
    public String toString() {
        return "GenericPath["
                + time
                + ",name=" + name
                + ",time=" + startTime
                + ",counters=" + counters.toString()
                + ",lastSegmentCounters=" + lastSegmentCounters.toString()
                + ",recordingOngoing=" + recordingOngoing
                + ",active=" + active
                + ",pushCount=" + pushCount
                + ",altitude=" + altitude.toString()
                + ']';
    }

    //
    // JSON serialization support structures
    //
    static final String JSON_FIELD_PATH = "path";
    static final String JSON_FIELD_NAME = "name";
    static final String JSON_FIELD_TIME = "time";
    static final String JSON_FIELD_BOUNDING_BOX = "boundingBox";
    static final String JSON_FIELD_COUNTERS = "counters";
    static final String JSON_FIELD_ALTITUDE = "altitude";

    /**
     * Full form that readJson reads back; the path key holds the header-plus-points array from
     * toJsonSegments.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("version", 1);
        result.put("id", time);
        result.put(JSON_FIELD_PATH, toJsonSegments());
        result.put(JSON_FIELD_NAME, name);
        result.put(JSON_FIELD_TIME, startTime);
        result.put(JSON_FIELD_BOUNDING_BOX, bounds.toJSON());
        result.put(JSON_FIELD_ALTITUDE, altitude.toJson());
        result.put(JSON_FIELD_COUNTERS, counters.toJson());
        return result;
    }

    /**
     * Compact keys: n for the name, only when it is non-empty; c for the compact counters; a for
     * the altitude, which is an empty object when no altitude was set.
     */
    public JSONObject toSummaryJson() throws JSONException {
        JSONObject result = new JSONObject();
        if (name != null && !name.equals(""))
            result.put("n", name);
        if (counters != null)
            result.put("c", counters.toCompactJson());
        result.put("a", altitude.toJsonIfSet());
        return result;
    }

}
