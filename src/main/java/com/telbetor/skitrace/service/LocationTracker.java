package com.telbetor.skitrace.service;

import android.location.Location;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Counters;
import com.telbetor.skitrace.Logger;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.gui.LicenseChecker;
import com.telbetor.skitrace.path.AnnotatedPoint;
import com.telbetor.skitrace.path.BoundingBox;
import com.telbetor.skitrace.path.GenericPath;
import com.telbetor.skitrace.path.JobType;
import com.telbetor.skitrace.path.PointStatus;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.path.TrackPoint;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.json.JSONException;

public class LocationTracker {
    private static final int FORWARD_WINDOW_SIZE = 2; // nb of recorded points kept in queue on a regular flush
    private static final int QUEUE_SIZE_THRESHOLD = FORWARD_WINDOW_SIZE * 10; // queue size threshold above which automatic flush is performed

    private static final double MINIMUM_PATH_LENGTH = 50d;
    private static final double SKILIFT_DISTANCE_ERROR_MARGIN = 10d;
    private static final double LIFT_DISTANCE_ERROR_MARGIN = 20d;
    private static final double COLLINEAR_ANGLE_THRESHOLD = 0.0872664626;  // approx 5°
    private static final double COLLINEAR_MAX_LENGTH = 200d;

    private static final int INACCURATE_COUNT_THRESHOLD = 60;

    private LocalizationService localization; // service owning this path audit
    private UserSettings settings;

    private DatabaseManager pathStore; // storage for ski paths
    private DatabaseManager liftStore; // storage for ski lifts

    private GenericPath previousPath; // previous recorded path, kept in memory if shorter than minimal threshold
    private GenericPath recordingPath; // current recorded path, with at least one point timestamped one path pushed to database
    private GenericPath currentPath; // current path which new location is likely to refer to, with at least one location point already validated

    private SlopeExecution lastSlope; // last recorded slope loaded from database

    @SuppressWarnings("unchecked")
    private LinkedList<SkiLift>[] nearbyLifts = new LinkedList[2]; // lifts around initial search location used to locate current path, array of size 2: database and Facebook lifts

    private int pushCount = 0;

    private BoundingBox searchArea; // bounding box used for data load
    private double searchRadius = 5000d; // bounding box used for data load, max 1/2 diagonal

    private Counters counters = new Counters(); // counters object holding current stats of path audit
    private AnnotatedPoint lastLocation; // last point received

    private double turnAngleSum; // cumulated turn angle of current part of the path
    private boolean changingPath; // true while changing path from slope to ski lift
    private boolean inaccurate; // true if last point was inaccurate
    private int inaccurateCount = 0; // counter of inaccurate GPS points

    private RecordingState state = RecordingState.IDLE; // current path recording state

    /**
     * Ordered buffer of location points, used temporarily to evaluate each point in the context of its neighbours.
     */
    Vector<AnnotatedPoint> locationQueue = new Vector<AnnotatedPoint>();

    public LocationTracker(LocalizationService service) {
        this.localization = service;
        this.pathStore = service.getGateway();
        this.liftStore = service.getSecondaryGateway();
        this.settings = DatabaseManager.getStats();
    }

    /**
     * Calculates the bearing between two points, angle measured from east, positive towards north
     *
     * @param p1
     * @param p2
     * @return
     */
    public static double bearing(TrackPoint p1, TrackPoint p2) {
        // This is an equirectangular approximation that scales the longitude difference by
        // cos(latitude), so it is only valid for short distances. The result is in radians in (-π,
        // π].
        return Math.atan2((p2.getLatitude() - p1.getLatitude()), Math.cos(p1.getLatitude() * Math.PI / 180)
                * (p2.getLongitude() - p1.getLongitude()));
    }

    /**
     * Look behind the queue to find the last point of status RECORDED
     *
     * @param status the status
     * @param start  the index to start looking from
     * @return the first index with the corresponding status, and correct order, -1 if not found
     */
    private int findRecordedIndex(PointStatus status, int start) {
        // Only the single index start is tested and nothing further back is searched. A negative
        // start, including -1 from an empty queue, returns -1.
        int result = -1;
        if (start >= 0 && locationQueue.elementAt(start).getStatus() == status)
            result = start;
        return result;
    }

    /**
     * Switch recording to a new path, saving the previous recording path or merging it if it's shorter than minimum
     *
     * @param path
     * @return the previous path
     */
    private synchronized GenericPath updateCurrentPath(GenericPath path) {
        if (recordingPath != path) {
            // check if we have path to save from previous one
            if (recordingPath != null && recordingPath.isRecordingOngoing()) {
                // A path of MINIMUM_PATH_LENGTH or more is closed and kept as previousPath; a
                // shorter one is merged into previousPath or dropped, depending on the two path
                // types.
                if (recordingPath.getCounters().getLength() >= MINIMUM_PATH_LENGTH) {
                    // long enough path > save it
                    recordingPath.setRecordingOngoing(false);
                    savePath(recordingPath, true);
                    if (previousPath instanceof SlopeExecution)
                        previousPath.clearSegments();
                    previousPath = recordingPath;
                } else if (previousPath != null) {
                    Logger.log("Path shorther than " + MINIMUM_PATH_LENGTH + " lenght, trying to merge it with previous one...");

                    if (recordingPath instanceof SlopeExecution) {
                        if (previousPath instanceof SlopeExecution) {
                            // ski run, append to previous ski run
                            Logger.log("Last path was a slope, current path is a slope: appending current path to previous one");
                            previousPath.addPath(recordingPath);
                        } else if (previousPath instanceof SkiLift) {
                            // lift, ignore current ski run
                            Logger.log("Last path was a lift, current path is a slope: ignoring current path");
                            // A short slope following a lift is discarded, so its distance,
                            // duration and similar figures are taken back out of the running
                            // counters.
                            counters.subtract(recordingPath.getCounters());
                        }
                    } else if (recordingPath instanceof SkiLift) {
                        // A short auto-detected rising lift is not merged into a previous lift.
                        if (previousPath instanceof SkiLift && !((SkiLift) recordingPath).isAutoDetectedRisingPath()) {
                            // lift, append to previous lift
                            Logger.log("Last path was a lift, current path is a lift: appending current path to previous one");
                            previousPath.addPath(recordingPath);
                        } else if (previousPath instanceof SlopeExecution) {
                            // ski run, append shorter lift to previous ski run
                            Logger.log("Last path was a slope, current path is a lift: appending current path to previous one");
                            previousPath.addPath(recordingPath);
                            // The short lift's counters are added back into the running counters
                            // so they stay in the totals once the lift is appended to the slope.
                            counters.add(recordingPath.getCounters()); // restore counters
                        }
                    }

                    // Whatever the merge outcome, previousPath is closed and saved again, because
                    // it may now include the short path.
                    previousPath.setRecordingOngoing(false);
                    savePath(previousPath, true);
                } else {
                    Logger.log("Path shorther than " + MINIMUM_PATH_LENGTH + " lenght and previous path unavailable...");
                }
            } else
                previousPath = recordingPath;

            recordingPath = path;
        }
        return previousPath;
    }

    /**
     * Projects a new point with altitude from a start point and heading and distance.
     *
     * @param start   the start point
     * @param heading the heading in degrees
     * @param length  the length to project in meters
     * @return the target point
     */
    public static TrackPoint projectPoint(Location start, double heading, double length) {
        double bearing = Math.toRadians(heading);
        //angular distance covered on earth's surface
        double dist = Math.toRadians(length / 1852d / 60d);

        double lat = Math.toRadians(start.getLatitude());
        double lng = Math.toRadians(start.getLongitude());

        double projLat = Math.asin(Math.sin(lat) * Math.cos(dist) +
                Math.cos(lat) * Math.sin(dist) * Math.cos(bearing));
        double projLng = Math.atan2(Math.sin(bearing) * Math.sin(dist) * Math.cos(lat),
                Math.cos(dist) - Math.sin(lat) * Math.sin(projLat)) + lng;

        // The longitude is wrapped back into [-π, π) before converting to degrees; the altitude is
        // copied from start unchanged.
        return new TrackPoint(Math.toDegrees(((projLng + Math.PI) % (2 * Math.PI)) - Math.PI), Math.toDegrees(projLat), start.getAltitude());
    }

    /**
     * Find previous location point with following criteria:
     * <ul>
     * <li>Newly received location new point has better accuracy than previous point: previous point is overriden.</li>
     * <li>Location points for which the distance to previous point is larger than 5km or above 150 km/h are
     * considered inaccurate</li>
     * </ul>
     *
     * @param current
     * @return previous location
     */
    private AnnotatedPoint findBetterLocation(AnnotatedPoint current) {
        AnnotatedPoint previous = null;

        // look for previous valid point behind in array
        int size = locationQueue.size();
        if (size >= 1) {
            TrackPoint p1 = current.getPoint();

            // Only the last queued point is examined; if it is not RECORDED, no previous point is
            // returned and the current point is taken without a check.
            int previousIndex = findRecordedIndex(PointStatus.RECORDED, size - 1);
            if (previousIndex >= 0) {
                previous = locationQueue.elementAt(previousIndex);
                TrackPoint p2 = previous.getPoint();
                double distanceP1P2 = p2.distanceTo(p1);
                long timeP1P2 = p1.getTime() - p2.getTime();
                // The current point is suspect when its uncertainty circle overlaps the previous
                // one, when its accuracy is worse than 10 m, when it lies more than 5 km away, or
                // when it implies more than 41.6666 m/s (about 150 km/h); times are in milliseconds.
                if (distanceP1P2 - (p2.getAccuracy() + p1.getAccuracy()) <= 0 || p1.getAccuracy() > 10
                        || (distanceP1P2 > 5000) || (timeP1P2 != 0 && distanceP1P2 * 1000 / timeP1P2 > 41.6666)) {
                    // The previous point is replaced only if its own uncertainty exceeds the
                    // current accuracy plus the distance between them, meaning the new fix lies
                    // wholly inside the old uncertainty. The replaced point's path is carried over
                    // to the new point.
                    if (previous.getPoint().getAccuracy() > p1.getAccuracy() + distanceP1P2) {
                        Logger.log("Override current location [" + previous.getPoint() + "], better accurrancy with: " + p1);
                        // we have better accuracy, so keep current and remove previous one
                        current.setExecution(previous.getExecution());
                        previous.setStatus(PointStatus.INNACURATE_AGAINST_NEXT);
                        locationQueue.remove(previousIndex);
                    } else {
                        Logger.log("Current location [" + previous.getPoint() + "] inaccurancy, distance was: " + distanceP1P2);
                        current.setStatus(PointStatus.INACCURATE_AGAINST_DISTANCE);
                    }
                }
            }
        }
        return previous;
    }

    /**
     * Push older points in queue to current recording path
     *
     * @param keptPoints number of recorded points kept in queue, or 0 to flush everything
     */
    private void flushQueue(int keptPoints) {
        // ignore last point, which is cropped below
        int last = locationQueue.size() - 1;

        // Since last is negative only when the queue is empty, this branch never runs. Queues of
        // size 0 or 1 return without flushing.
        if (last < 0 && locationQueue.size() > 100) {
            last = locationQueue.size() - 100;
        } else if (locationQueue.size() > 1) {
            // ignore last valid points, which are used in forward window to evaluate previous points
            for (int i = 0; i < keptPoints && last >= 0; ++i) {
                last = findRecordedIndex(PointStatus.RECORDED, last - 1);
            }
        } else
            return;

        if (last >= 0) {
            AnnotatedPoint p1 = null;
            GenericPath transition = null;
            int recordedCount = 0;
            int skippedCount = 0;
            // The points at indices 0 to last-1 are popped from the front in arrival order, and
            // the point at index last stays queued.
            for (int i = 0; i < last; ++i) {
                p1 = locationQueue.remove(0);
                TrackPoint pt = p1.getPoint();

                if (p1.getStatus() == PointStatus.RECORDED) {
                    // Reaching the first point of a different path closes and saves the old
                    // recording path before this point is appended to the new one.
                    if (p1.getExecution() != null && recordingPath != p1.getExecution()) { // detect transition
                        transition = updateCurrentPath(p1.getExecution());

                        Logger.log("Location [" + pt + "] is a path change point: "
                                + (transition != null ? transition.getLabel() : "null") + " to "
                                + (p1.getExecution() != null ? p1.getExecution().getLabel() : "null"));

                        recordedCount = 0;
                        skippedCount = 0;
                    }

                    if (recordingPath != null && recordingPath.isRecordingOngoing()) {
                        Logger.log("Append location [" + pt + "] to path " + recordingPath.getLabel());

                        recordingPath.addPoint(pt);
                    }
                    recordedCount++;
                } else {
                    skippedCount++;
                }
            }

            // save queue to storage
            if (recordingPath != null) {
                int pendingCount = recordingPath.getPushCount() + recordedCount;
                // The path is pushed once at least 10 points are pending, on a full flush, or
                // while a path of sufficient length has no database id. Otherwise the pending
                // count is carried over to the next flush.
                if (keptPoints == 0 || pendingCount >= 10 || recordingPath.getId() == 0L && recordingPath.getCounters().getLength() > MINIMUM_PATH_LENGTH) {
                    Logger.log("Pushing " + pendingCount + " locations to database for path: " + recordingPath + " ("
                            + skippedCount + " skipped)");
                    savePath(recordingPath, false);
                    pendingCount = 0;
                }
                recordingPath.setPushCount(pendingCount);
            }
        }
    }

    /**
     * Save current recorded path to persistency layer
     *
     * @param recordingFinished
     */
    private void savePath(GenericPath rec, boolean recordingFinished) {
        try {
            // Only active local paths with at least two segments are written. Auto-detected rising
            // lifts are never written, and a new path (id 0) must first reach MINIMUM_PATH_LENGTH.
            if (rec != null && rec.getSegments().size() >= 2 && rec.isActive() && !(rec.isRemote())
                    && !(rec instanceof SkiLift && ((SkiLift) rec).isAutoDetectedRisingPath())
                    && (rec.getId() != 0L || (rec.getCounters().getLength() >= MINIMUM_PATH_LENGTH))) {

                boolean isNew = false;

                // This must be read before pathStore.savePath, which may assign the id; it decides
                // between the add and update notifications.
                if (rec.getId() == 0L) {
                    isNew = true;
                }

                pathStore.savePath(rec, false, true, true, recordingFinished);

                if (isNew && rec instanceof SlopeExecution)
                    lastSlope = (SlopeExecution) rec;
                else if (recordingFinished && rec instanceof SkiLift) {
                    // schedule resort evaluation job; the lift joins the nearby lifts once loaded
                    if (nearbyLifts[0] != null) nearbyLifts[0].add((SkiLift) rec);
                    pathStore.scheduleJobNow(JobType.EVALUATE_SKILIFT_RESORT, rec.getId());
                    // upload to server
                    if (settings.isLoggedInToRemote())
                        pathStore.scheduleJobNow(JobType.SKILIFT_SYNCUP, rec.getId());
                } else if (recordingFinished && rec instanceof SlopeExecution) {
                    if (settings.isLoggedInToRemote() && settings.isSlopeExecutionsUploadRequired()) {
                        pathStore.scheduleJobNow(JobType.SLOPE_EXECUTION_SYNCUP, rec.getId());
                    }
                }

                if (isNew)
                    localization.pushGenericPathAdd(rec);
                else {
                    localization.pushGenericPathUpdate(rec);
                }
                localization.updateNotification(0, isNew);
            }
        } catch (Exception e) {
            AppUtils.reportError(e);
        }

    }

    /**
     * Load nearby lifts in the search area.
     *
     * @param currentLocation
     */
    private synchronized void loadNearbyLifts(TrackPoint currentLocation) throws IOException, JSONException {
        // The lifts are reloaded only when the point leaves the current box. The query box is
        // widened by SKILIFT_DISTANCE_ERROR_MARGIN so lifts near the edge are still found.
        if (searchArea == null || !searchArea.contains(currentLocation, 0)) {
            searchArea = new BoundingBox(currentLocation, searchRadius);
            BoundingBox vicinity = new BoundingBox(searchArea, SKILIFT_DISTANCE_ERROR_MARGIN);
            nearbyLifts[0] = pathStore.retrieveLiftsInBounds(vicinity, false);
            if (settings.isFacebookLoggedIn())
                nearbyLifts[1] = liftStore.retrieveLiftsInBounds(vicinity, false);
            else
                nearbyLifts[1] = new LinkedList<SkiLift>();
            Logger.log("Retrieved nb of skilift around ("
                    + currentLocation.getLongitude() + "," + currentLocation.getLatitude()
                    + ") is: " + nearbyLifts[0].size() + "+" + nearbyLifts[1].size());
        }
    }

    /**
     * Evaluate if a point is on a slope / ski lift path.
     *
     * @param current
     * @param previous
     * @throws IOException
     * @throws JSONException
     */
    private void updateOnPath(AnnotatedPoint current, AnnotatedPoint previous) throws IOException, JSONException {
        SkiLift nearestSkiLift = null;
        double nearestDistance;
        TrackPoint pt = current.getPoint();
        double searchRange = LIFT_DISTANCE_ERROR_MARGIN + pt.getAccuracy();

        // check if we do already have a foreground path execution
        if (previous != null && previous.getExecution() != null) {
            // lift path status => pursue
            if (previous.getExecution() instanceof SkiLift) {
                SkiLift currentSkiLift = (SkiLift) previous.getExecution();
                // The point stays on the current lift when it is within the accuracy-widened range
                // of the lift; isNearPath also gets the arguments 45 and 1.2.
                if (currentSkiLift.isActive() && currentSkiLift.containsNear(pt, searchRange)
                        && currentSkiLift.isNearPath(pt, searchRange, 45, 1.2)) {
                    current.setExecution(currentSkiLift);
                    Logger.log("Location [" + pt + "] is still on the path: " + currentSkiLift);
                } else {
                    Logger.log("Location [" + pt + "] is not anymore on the path: " + currentSkiLift);
                }
            }
        }

        // otherwise evaluate if we found a new lift/slope execution
        if (current.getExecution() == null) {
            // find nearest path
            nearestDistance = Double.POSITIVE_INFINITY;
            nearestSkiLift = null;

            // The new-lift search range is narrower than the range for continuing on a lift:
            // LIFT_DISTANCE_ERROR_MARGIN - SKILIFT_DISTANCE_ERROR_MARGIN = 10 m, plus the point
            // accuracy.
            searchRange = LIFT_DISTANCE_ERROR_MARGIN - SKILIFT_DISTANCE_ERROR_MARGIN + pt.getAccuracy();
            loadNearbyLifts(pt);

            for (int i = 0; i < nearbyLifts.length; ++i) {
                for (Iterator<SkiLift> iter = nearbyLifts[i].iterator(); iter.hasNext(); ) {
                    SkiLift check = iter.next();

                    try {
                        if (check.isActive() && check.containsNear(pt, searchRange)) {
                            // Lifts are loaded with no geometry, and their segments are fetched
                            // from the matching store only when a point first comes near them.
                            if (check.getSegments().isEmpty()) {
                                // retrieve proximity paths with integrated result-set
                                Logger.log("Retrieve path for lift " + check.getLabel());
                                if (check.isRemote())
                                    liftStore.loadPath(check);
                                else
                                    pathStore.loadPath(check);
                            }
                            double dist = check.minDistanceTo(pt, 30d, 0);
                            if (dist < nearestDistance) {
                                nearestDistance = dist;
                                if (dist <= searchRange) {
                                    // Each lift that beats the previous nearest distance within
                                    // range gets a repetition and is saved, so several lifts can
                                    // be counted for one point even though only the last is kept.
                                    check.incrementRepetitions();
                                    savePath(check, false);
                                    nearestSkiLift = check;
                                    Logger.log("Location [" + pt + "] is close to the lift: " + check + " (distance is " + dist + ")");
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.reportError(e);
                    }
                }
            }

            if (previous != null && state != RecordingState.IDLE) {
                if (changingPath || nearestSkiLift == null && settings.isLoggedInToRemote() && settings.isAutoDetectRisingPathsEnabled()) {
                    // detect riding up on a lift from the altitude gain
                    double deltaH = pt.getAltitude() - previous.getPoint().getAltitude();
                    double vaError = Math.max(pt.getAccuracy(), previous.getPoint().getAccuracy());

                    // A rising path is entered at 2.5 m/s or more with a height gain larger than
                    // the vertical uncertainty, and it continues while the height loss stays under
                    // 0.5.
                    if (((pt.getSpeed() >= 2.5 && deltaH > vaError)
                            || (changingPath && deltaH > -0.5))) {
                        changingPath = true;
                    } else if (changingPath && deltaH > -vaError) {
                        changingPath = false;

                        // look behind at recent points for an altitude gain
                        for (int i = 2; i < 4 && !changingPath; ++i) {
                            int behindIndex = findRecordedIndex(PointStatus.RECORDED, locationQueue.size() - i);
                            if (behindIndex < 0)
                                break;

                            TrackPoint p2 = locationQueue.elementAt(behindIndex).getPoint();
                            double deltaH2 = pt.getAltitude() - p2.getAltitude();
                            changingPath = deltaH2 > Math.max(vaError, p2.getAccuracy());
                        }
                    } else {
                        changingPath = false; // we're not riding up on a ski lift in cruise speed
                    }
                } else
                    changingPath = false;
            }

            // if we found a new nearest skilift, attach the point to it
            if (nearestSkiLift != null) {
                currentPath = nearestSkiLift;
                current.setExecution(currentPath);
                Logger.log("Location [" + pt + "] is on the path: " + current.getExecution() + " (distance is " + nearestDistance + ")");
            }
        }
    }

    /**
     * Evaluate collinearity between three points and remove middle point if:
     * <ul>
     * <li>It is in the same path than the two others</li>
     * <li>It is close to the two other points</li>
     * <li>The angle is less than minimal threshold</li>
     * </ul>
     *
     * @param current
     */
    private void checkCollinear(AnnotatedPoint current) {
        TrackPoint pt = current.getPoint();

        // evaluate collinearity and disconsider if beneath threshold
        if (locationQueue.size() >= 2) {
            // get last valid point before current point
            int index = findRecordedIndex(PointStatus.RECORDED, locationQueue.size() - 1);
            if (index >= 1) {
                // previous previous point
                int middleIndex = index;
                index = findRecordedIndex(PointStatus.RECORDED, middleIndex - 1);
                if (index >= 0) {
                    AnnotatedPoint a = locationQueue.elementAt(index);
                    AnnotatedPoint b = locationQueue.elementAt(middleIndex);
                    TrackPoint pta = a.getPoint();
                    TrackPoint ptb = b.getPoint();
                    if (a.getExecution() == b.getExecution() && b.getExecution() == current.getExecution()) {
                        // compute azimuth difference
                        turnAngleSum += Math.abs(bearing(pta, ptb) - bearing(ptb, pt));

                        // check if too far from a and c, large enough for turns less than threshold
                        if (turnAngleSum <= COLLINEAR_ANGLE_THRESHOLD) {
                            // The tolerated speed change between neighbours is 5.55555556 for
                            // lifts and 1.38888889 otherwise, which is 20 and 5 km/h if speeds are
                            // in m/s.
                            double speedThreshold = (a.getExecution() instanceof SkiLift ? 5.55555556 : 1.38888889);
                            if (Math.abs(pta.getSpeed() - ptb.getSpeed()) <= speedThreshold
                                    && Math.abs(ptb.getSpeed() - pt.getSpeed()) <= speedThreshold
                                    && a.getPoint().distanceTo(pt) <= COLLINEAR_MAX_LENGTH) {
                                b.setStatus(PointStatus.COLINEAR_WITH_NEIGHTBOORS);
                                Logger.log("Location b [" + ptb + "] skipped since angle between a [" + pta + "] and c ["
                                        + pt + "] = " + turnAngleSum + " (<="
                                        + COLLINEAR_ANGLE_THRESHOLD + ")");
                                // remove colinear point
                                locationQueue.remove(middleIndex);
                            } else {
                                Logger.log("Location b [" + ptb + "] keept for speed/distance check between a [" + pta
                                        + "] and c [" + pt + "] : a-b= "
                                        + Math.abs(a.getPoint().getSpeed() - b.getPoint().getSpeed()) + " b-c= "
                                        + Math.abs(b.getPoint().getSpeed() - pt.getSpeed()) + " (> " + speedThreshold
                                        + ") or a->b=" + a.getPoint().distanceTo(pt) + " (>" + COLLINEAR_MAX_LENGTH + ")");
                                turnAngleSum = 0;
                            }
                        } else {
                            turnAngleSum = 0; // reset angle sum since we passed an angle larger than threshold
                        }
                    } else {
                        // if previous point was on a different path than the last considered point, restart a new sequence
                        Logger.log("Location b [" + ptb + "/" + b.getExecution().getLabel()
                                + "] kept since on different path than a [" + pta + "/" + a.getExecution().getLabel()
                                + "] or c [" + pt + "/" + current.getExecution().getLabel() + "] ");
                    }
                }
            }
        }
    }

    /**
     * Evaluate execution path for each point
     * <ul>
     * <li>Create new paths when none exist, or create a new path when points are too far away from current path.</li>
     * </ul>
     *
     * @param current
     * @param previous
     */
    private boolean updateRecordingPath(AnnotatedPoint current, AnnotatedPoint previous) {
        // evaluate current path status...
        boolean continueCurrentPath = (previous != null && currentPath != null && currentPath.isActive());

        if (continueCurrentPath && currentPath instanceof SlopeExecution) {
            continueCurrentPath = (state == RecordingState.SLOPE_RECORDING && !changingPath);
        } else if (continueCurrentPath && currentPath instanceof SkiLift) { // lift path status
            // An auto-detected rising lift is continued while the rise lasts, even outside
            // LIFT_RECORDING.
            continueCurrentPath = (state == RecordingState.LIFT_RECORDING || changingPath && ((SkiLift) currentPath).isAutoDetectedRisingPath());
        } else
            continueCurrentPath = false;

        // create path if required
        boolean updateCounters = !continueCurrentPath;
        if (!continueCurrentPath) // path changed
        {
            updateCounters = true;
            createPath();
        }

        // always update current path reference
        current.setExecution(currentPath);

        return updateCounters;
    }

    /**
     * Add current location average speed and distance to stats.
     *
     * @param current
     * @param previous
     */
    private void updateSlopeStats(AnnotatedPoint current, AnnotatedPoint previous) {
        if (previous != null && state == RecordingState.SLOPE_RECORDING
                && current.getExecution() != null && current.getExecution() instanceof SlopeExecution) {
            counters.addSpeedReading(current.getPoint().getSpeed());

            // update slope stats
            if (previous != null && (previous.getExecution() == current.getExecution()) && settings != null) {
                counters.addLength(previous.getPoint().distanceTo(current.getPoint()));
                counters.addCalories(SlopeExecution.estimateCalories(previous.getPoint(), current.getPoint(), settings));
                counters.addDuration(current.getPoint().getTime() - previous.getPoint().getTime());
            }
        }
    }

    /**
     * Create new slope execution corresponding to current status.
     */
    private void createPath() {
        // If the state is neither lift nor slope recording and no rise is detected, currentPath is
        // left unchanged.
        if (state == RecordingState.LIFT_RECORDING || changingPath) {
            currentPath = new SkiLift(false);

            // if automaticly started, mark it as auto-detected
            if (state != RecordingState.LIFT_RECORDING) {
                ((SkiLift) currentPath).setAutoDetectedRisingPath(true);
            }
        } else if (state == RecordingState.SLOPE_RECORDING) {
            currentPath = new SlopeExecution(settings, pathStore.getDayByName(null));
        }

        if (currentPath != null)
            currentPath.setRecordingOngoing(true);
    }

    synchronized void reset() {
        nearbyLifts = new LinkedList[2];
        searchArea = null;
        // After a reset the search radius stays at 1000 m instead of the initial 5000 m, and
        // nearbyLifts holds nulls until the next load.
        searchRadius = 1000d;
        System.gc();
    }

    public synchronized void setCounters(Counters counters) {
        this.counters = counters;
    }

    public void setStatusListener(final LicenseChecker statusListener) {
    }

    public void onServiceEvent(ServiceEvent event, Long id) {
        switch (event) {
            case DEACTIVATE_LIFT:
            case RELOAD_USER_DATA_FOR_LIFT:
                if (nearbyLifts != null && nearbyLifts[0] != null) {
                    for (SkiLift lift : nearbyLifts[0]) {
                        // This compares a long with a Long, so the id is unboxed, and a null id
                        // would throw.
                        if (lift.getId() == id) {
                            if (event == ServiceEvent.DEACTIVATE_LIFT)
                                lift.setActive(false);
                            else {
                                try {
                                    DatabaseManager store = lift.isRemote() ? liftStore : pathStore;
                                    store.reloadSkiLift(true, false, false, lift);
                                } catch (Exception e) {
                                    AppUtils.reportError(e);
                                }
                            }
                            break;
                        }
                    }
                }
                break;
            case DEACTIVATE_SLOPE:
            case RELOAD_USER_DATA_FOR_SLOPE:
                try {
                    if (lastSlope != null && lastSlope.getId() == id) {
                        if (event == ServiceEvent.DEACTIVATE_SLOPE)
                            lastSlope.setActive(false);
                        else
                            pathStore.reloadSlopeExecution(true, false, false, lastSlope);
                    }
                } catch (Exception e) {
                    AppUtils.reportError(e);
                }
                break;
        }
    }

    /**
     * @param stateOfRecording the stateOfRecording to set
     */
    public synchronized void setState(RecordingState stateOfRecording) {
        if (state != stateOfRecording) {
            state = stateOfRecording;
            switch (state) {
                case IDLE:
                case PAUSE:
                    // The queue is flushed fully before the path is cleared, so that the pending
                    // points go to the path they belong to.
                    flushQueue(0); // update previous path reference, and save recorded interval to persistency layer
                    updateCurrentPath(null); // clear current path reference
                    break;
                case SLOPE_RECORDING:
                case LIFT_RECORDING:
                    try {
                        createPath();
                    } catch (Exception e) {
                        AppUtils.reportError(e);
                    }
                    break;
            }
        }
    }

    /**
     * @param location the location to process
     * @throws JSONException
     */
    synchronized boolean onLocation(Location location) throws IOException, JSONException {
        boolean updated = false;

        if (AppUtils.isLowMemory()) {
            Logger.logDebug("Low memory condition, reducing memory usage");
            reset();
        }

        if (!location.hasAccuracy()) {
            Logger.logDebug("Location without accuracy info - skipped");
        } else {
            AnnotatedPoint current = new AnnotatedPoint(location, PointStatus.RECORDED);

            Logger.log("New location info received: " + location);

            // find related location (previous received)
            AnnotatedPoint previous = findBetterLocation(current);

            if (current.getStatus() == PointStatus.RECORDED) {
                boolean updateCounters = false;

                // evaluate location validity and update domain obsolescence
                if (state != RecordingState.LIFT_RECORDING)
                    updateOnPath(current, previous);

                if (current.getExecution() == null) {
                    // evaluate current path of current location and create a new one if required
                    updateCounters |= updateRecordingPath(current, previous);
                }

                // update counters
                updateSlopeStats(current, previous);

                // This needs the current point to already carry its path, because collinearity
                // only drops the middle point when all three points share one path.
                if (previous != null)
                    checkCollinear(current);

                // if recording / ready to recording, push point to queue if not filtered
                if ((state == RecordingState.SLOPE_RECORDING || state == RecordingState.LIFT_RECORDING)) {
                    locationQueue.add(current);
                    // The queue is flushed fully when a new path was created, partly (keeping
                    // FORWARD_WINDOW_SIZE recorded points) when it reaches QUEUE_SIZE_THRESHOLD,
                    // and also while the path has no database id yet, so that a new path is stored
                    // early.
                    if (updateCounters || locationQueue.size() >= QUEUE_SIZE_THRESHOLD || // exultimate point in current path, flush all
                            current.getStatus() == PointStatus.RECORDED && current.getExecution().getId() == 0) // first flush for path start
                        flushQueue(updateCounters ? 0 : FORWARD_WINDOW_SIZE); // force flushing
                    Logger.log("Location [" + current.getPoint() + "] added to queue (size is " + locationQueue.size() + ")");
                }
            }

            // parse result, determine status
            boolean success = current.getStatus() == PointStatus.RECORDED;
            if (success) {
                lastLocation = current;
                inaccurate = false;
                updated = true;
            } else {
                updated = false;
                // A rejected point counts as an inaccurate signal only when there is no accepted
                // point yet or the last accepted point is more than 10 s older.
                inaccurate = lastLocation == null || (current.getPoint().getTime() - lastLocation.getPoint().getTime()) > 10000L;
            }

            if (inaccurate) {
                // The warning is logged once every INACCURATE_COUNT_THRESHOLD consecutive
                // inaccurate points, and the count restarts from zero after each warning.
                if (inaccurateCount == INACCURATE_COUNT_THRESHOLD) {
                    Logger.log("Inaccurate GPS signal");
                    inaccurateCount = 0;
                }
                ++inaccurateCount;
            } else if (inaccurateCount > 0) {
                // After an accurate point the count is halved, rounding toward keeping the larger
                // half: 7 becomes 4, then 2, then 1, which is snapped to 0.
                inaccurateCount -= inaccurateCount / 2;
                if (inaccurateCount <= 1)
                    inaccurateCount = 0;
            }
        }
        return updated;
    }

    /**
     * @return the last location
     */
    public synchronized AnnotatedPoint getLastLocation() {
        return lastLocation;
    }

    /**
     * @return the counters
     */
    public synchronized Counters getCounters() {
        return counters;
    }

    /**
     * @return the stateOfRecording
     */
    public synchronized RecordingState getState() {
        return state;
    }

    public synchronized SyncSession getSession() {
        return new SyncSession(settings);
    }

    /**
     * @return the settings
     */
    public synchronized UserSettings getSettings() {
        return settings;
    }

    /**
     * @return the inaccurate
     */
    public synchronized boolean isInaccurate() {
        return inaccurate;
    }

    /**
     * @return the currentPath
     */
    public synchronized GenericPath getCurrentPath() {
        return currentPath;
    }

    public long getRefreshTime() {
        long refreshTimeS = 30L; // default
        switch (state) {
            case LIFT_RECORDING:
                refreshTimeS = 1L;
                Logger.log("getLocationProvidersRefreshTime: skilift recording ongoing, set refresh time to " + refreshTimeS);
                break;
            case SLOPE_RECORDING:
                // On a slope, poll every second while the signal is poor (accuracy worse than 5 m)
                // or the last point has no path yet.
                if (isInaccurate() || lastLocation == null || lastLocation.getPoint().getAccuracy() > 5 || lastLocation.getExecution() == null) {
                    refreshTimeS = 1L;
                    Logger.log("getLocationProvidersRefreshTime: current location is inaccurate, set refresh time to " + refreshTimeS);
                } else if (lastLocation.getExecution() instanceof SlopeExecution) {
                    float speed = lastLocation.getPoint().getSpeed();
                    if (speed < 2)
                        refreshTimeS = 5L;
                    else if (speed < 5)
                        refreshTimeS = 2L;
                    else
                        refreshTimeS = 1L;
                    Logger.log("evaluateRefreshTimeForLocationProviders: we're on a slope, current speed is " + speed + ", set refresh time to " + refreshTimeS);
                } else {
                    double distanceFromStart = lastLocation.getExecution().distanceFromStart(lastLocation.getPoint());
                    if (distanceFromStart <= 200d) {
                        // we're at the beginning, set rate to 1 to accelerate recording
                        refreshTimeS = 1L;
                        Logger.log("evaluateRefreshTimeForLocationProviders: we're on a skilift, close to the beginning, " +
                                "set refresh time to " + refreshTimeS);
                    } else {
                        double distanceToEnd = lastLocation.getExecution().distanceFromEnd(lastLocation.getPoint());
                        if (distanceToEnd <= 200d) {
                            // we're at the end, set rate to 1
                            refreshTimeS = 1L;
                            Logger.log("getLocationProvidersRefreshTime: we're on a skilift, close to the end, set refresh time to " + refreshTimeS);
                        } else {
                            // The time left is the distance beyond the 200 m end zone divided by
                            // the larger of the lift's max recorded speed and the current speed.
                            // For example, 800 m to the end at 4 m/s gives (800 - 200) / 4 = 150
                            // s, which is then capped at 30 s.
                            long estimatedTimeToArrivalS = (long) ((distanceToEnd - 200d) /
                                    Math.max(lastLocation.getExecution().getCounters().getSpeed().getMax().doubleValue(), lastLocation.getPoint().getSpeed()));
                            refreshTimeS = Math.min(estimatedTimeToArrivalS, 30);
                            Logger.log("evaluateRefreshTimeForLocationProviders: we're on a skilift, "
                                    + distanceFromStart + " m from the beginning and "
                                    + distanceToEnd + " m to the end, estimate time to the end is "
                                    + estimatedTimeToArrivalS + " s, set refresh time to " + refreshTimeS);
                        }
                    }
                }
                break;
            case IDLE:
                refreshTimeS = 0L;
                break;
            case PAUSE:
                break;
            case UNKNOWN:
            default:
                refreshTimeS = 1L;
                break;
        }
        // IDLE sets 0 and PAUSE keeps the 30 s default, but this clamp turns IDLE's 0 into 1 s, so
        // no state ever gets a refresh time below 1 s.
        return Math.max(1, refreshTimeS);
    }

    public synchronized void clearSearchArea() {
        searchArea = null;
    }
}
