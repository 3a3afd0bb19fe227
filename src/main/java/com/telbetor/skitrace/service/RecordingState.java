/*
 * Tracker states; handleMessage uses UNKNOWN to mean no change.
 */
package com.telbetor.skitrace.service;

public enum RecordingState {
    UNKNOWN,
    IDLE,
    SLOPE_RECORDING,
    LIFT_RECORDING,
    PAUSE,
    LOADING
}
