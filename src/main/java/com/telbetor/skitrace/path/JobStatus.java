/*
 * Lifecycle and error states of a job; the stored codes 0 to 3 equal the ordinals, and fromCode
 * returns null for any code outside that range.
 */
package com.telbetor.skitrace.path;

public enum JobStatus {
    PENDING,
    RUNNING,
    NETWORK_ERROR,
    OTHER_ERROR;

    public static final JobStatus fromCode(int aCode) {
        switch (aCode) {
            case 0:
                return PENDING;
            case 1:
                return RUNNING;
            case 2:
                return NETWORK_ERROR;
            case 3:
                return OTHER_ERROR;
            default:
                return null;
        }
    }
}
