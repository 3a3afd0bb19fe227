/*
 * Job describes one piece of background work: its type, a numeric parameter, a due time in
 * seconds, and what it needs in CPU mode, network, sign-in and UI request. The constructor works
 * out those needs from the type and makes the job due at once. The int-code setters and ordinal
 * getters carry the enums to and from their stored numeric form.
 */
package com.telbetor.skitrace.path;

import com.telbetor.skitrace.AppUtils;

public class Job {
    private long localId;
    private JobType type = JobType.UNKNOWN;
    private long parameter = 0;
    private long time = 0;
    private JobMode mode = JobMode.NORMAL;
    private NetworkMode network = NetworkMode.NO_NETWORK;
    private JobSign sign = JobSign.NO_SIGN;
    private JobStatus status = JobStatus.PENDING;
    private boolean uiRequested = false;

    /**
     * Types not listed here keep the defaults of NORMAL mode, NO_NETWORK and NO_SIGN. For example,
     * RECALCULATE_DAY gets INTENSIVE mode only, while DAY_SYNCUP gets INTENSIVE network and
     * SIGNED_IN. Only GEOSPOT_RETRIEVE and REMOTE_SIGN are marked as UI-requested.
     */
    public Job(JobType aType, long aParameter) {
        type = aType;
        parameter = aParameter;
        switch (type) {
            case RECALCULATE_SLOPES_MAX_SPEED:
            case UPDATE_SLOPE_EXECUTIONS_WITH_DAYS:
            case RECALCULATE_DAY:
            case EVALUATE_GENERIC_PATHS_ALTITUDE:
            case RECALCULATE_RESORT:
            case CHECK_DAYS_AGAINST_SLOPE_EXECUTION_DATE:
                mode = JobMode.INTENSIVE;
                break;
            case SKILIFT_SYNCUP:
            case RESORT_SYNCUP:
            case DAY_SYNCUP:
            case SLOPE_EXECUTION_SYNCUP:
            case REMOTE_SYNCUP:
            case GEOSPOT_RETRIEVE:
            case DATABASE_UPGRADE:
                network = NetworkMode.INTENSIVE; //TODO: Should it be normal?
                sign = JobSign.SIGNED_IN;
                break;
            case GATEWAY_INFO_REFRESH:
                network = NetworkMode.NORMAL;
                break;
            case REMOTE_SIGN:
                network = NetworkMode.NORMAL;
                break;
            case UPDATE_SKI_LIFTS_WITH_RESORTS:
                network = NetworkMode.INTENSIVE;
                break;
            case EVALUATE_SKILIFT_RESORT:
                network = NetworkMode.NORMAL;
                break;
        }
        if (type == JobType.GEOSPOT_RETRIEVE || type == JobType.REMOTE_SIGN) {
            uiRequested = true;
        }
        // The due time is the current clock, so a newly built job is due at once.
        scheduleIn(0); // Jobs scheduled to run asap
    }

    public synchronized long getLocalId() {
        return localId;
    }

    /**
     * JobMode.fromCode returns null for any code other than 0 or 1; the other code setters
     * likewise rely on their enum's fromCode.
     */
    public synchronized void setModeCode(int aCode) {
        mode = JobMode.fromCode(aCode);
    }

    public synchronized void setLocalId(long aLocalId) {
        localId = aLocalId;
    }

    public synchronized void setStatus(JobStatus aStatus) {
        status = aStatus;
    }

    public synchronized JobType getType() {
        return type;
    }

    public synchronized void setNetworkCode(int aCode) {
        network = NetworkMode.fromCode(aCode);
    }

    public synchronized void setTime(long aTime) {
        time = aTime;
    }

    /**
     * Type ordinals equal the codes read by JobType.fromCode, so this value can be stored and read
     * back.
     */
    public synchronized int getTypeOrdinal() {
        return type.ordinal();
    }

    public synchronized void setSignCode(int aCode) {
        sign = JobSign.fromCode(aCode);
    }

    /**
     * Force the job to run after the specified time
     *
     * @param aSecondsDelayed Number of seconds to wait
     */
    public void scheduleIn(long aSecondsDelayed) {

        // Seconds on the AppUtils clock; scheduleIn(60) sets time to now plus 60.
        time = AppUtils.getCurrentTimeSeconds() + aSecondsDelayed;
    }

    public synchronized long getParameter() {
        return parameter;
    }

    public synchronized void setStatusCode(int aCode) {
        status = JobStatus.fromCode(aCode);
    }

    public synchronized long getTime() {
        return time;
    }


    /**
     * @return Number of seconds before the scheduled time
     */
    public long getSleepTime() {
        // Negative once the due time has passed: five seconds after it, this returns -5.
        return time - AppUtils.getCurrentTimeSeconds();
    }

    public synchronized int getModeOrdinal() {
        return mode.ordinal();
    }

    public synchronized NetworkMode getNetwork() {
        return network;
    }

    public synchronized int getNetworkOrdinal() {
        return network.ordinal();
    }

    public synchronized JobSign getSign() {
        return sign;
    }

    public synchronized int getSignOrdinal() {
        return sign.ordinal();
    }

    public synchronized JobStatus getStatus() {
        return status;
    }

    public synchronized int getStatusOrdinal() {
        return status.ordinal();
    }

    public synchronized boolean isUiRequested() {
        return uiRequested;
    }

    @Override
    public String toString() {
        return "Job [mLocalId=" + localId + ", mType=" + type + ", mParameter=" + parameter +
                ", mTime=" + time + ", mSleepTime=" + getSleepTime() + ", mNetwork=" + network +
                ", mSign=" + sign + ", mStatus=" + status + ", mUiRequested=" + uiRequested + "]";
    }

}
