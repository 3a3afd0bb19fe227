/*
 * Update severity levels, with UNDEFINED meaning not yet computed and the rest declared from no
 * update to forced.
 */
package com.telbetor.skitrace.server;

public enum UpdateLevel {
    UNDEFINED,
    NO_UPDATE,
    UPDATE_INFO,
    UPDATE_SUGGESTED,
    UPDATE_FORCED_OR_ISOLATED,
    UPDATE_FORCED
}
