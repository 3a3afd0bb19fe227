/*
 * Kinds of background job. The Job constructor sets each job's mode, network and sign needs from
 * its type, and types it does not list, such as CHECK_USER_SESSION and SOFTWARE_UPDATE_DISPLAY,
 * keep Job's defaults. getTypeOrdinal stores the type as its ordinal, and fromCode turns the
 * number back into the type.
 */
package com.telbetor.skitrace.path;

public enum JobType {
    UNKNOWN,
    RECALCULATE_SLOPES_MAX_SPEED,
    UPDATE_SLOPE_EXECUTIONS_WITH_DAYS,
    RECALCULATE_DAY,
    EVALUATE_GENERIC_PATHS_ALTITUDE,
    UPDATE_SKI_LIFTS_WITH_RESORTS,
    RECALCULATE_RESORT,
    EVALUATE_SKILIFT_RESORT,
    REMOTE_SIGN,
    SKILIFT_SYNCUP,
    RESORT_SYNCUP,
    CHECK_USER_SESSION,
    CHECK_DAYS_AGAINST_SLOPE_EXECUTION_DATE,
    GATEWAY_INFO_REFRESH,
    SOFTWARE_UPDATE_DISPLAY,
    GEOSPOT_RETRIEVE,
    REMOTE_SYNCUP,
    DATABASE_UPGRADE,
    SLOPE_EXECUTION_SYNCUP,
    DAY_SYNCUP;


    /**
     * Codes 0 to 19 follow declaration order, so fromCode(t.ordinal()) gives back t. A new
     * constant needs a matching case here, and reordering the constants would change what stored
     * codes map to. Any other code returns null.
     */
    public static final JobType fromCode(int aCode) {
        switch (aCode) {
            case 0:
                return UNKNOWN;
            case 1:
                return RECALCULATE_SLOPES_MAX_SPEED;
            case 2:
                return UPDATE_SLOPE_EXECUTIONS_WITH_DAYS;
            case 3:
                return RECALCULATE_DAY;
            case 4:
                return EVALUATE_GENERIC_PATHS_ALTITUDE;
            case 5:
                return UPDATE_SKI_LIFTS_WITH_RESORTS;
            case 6:
                return RECALCULATE_RESORT;
            case 7:
                return EVALUATE_SKILIFT_RESORT;
            case 8:
                return REMOTE_SIGN;
            case 9:
                return SKILIFT_SYNCUP;
            case 10:
                return RESORT_SYNCUP;
            case 11:
                return CHECK_USER_SESSION;
            case 12:
                return CHECK_DAYS_AGAINST_SLOPE_EXECUTION_DATE;
            case 13:
                return GATEWAY_INFO_REFRESH;
            case 14:
                return SOFTWARE_UPDATE_DISPLAY;
            case 15:
                return GEOSPOT_RETRIEVE;
            case 16:
                return REMOTE_SYNCUP;
            case 17:
                return DATABASE_UPGRADE;
            case 18:
                return SLOPE_EXECUTION_SYNCUP;
            case 19:
                return DAY_SYNCUP;
            default:
                return null;
        }
    }
}
