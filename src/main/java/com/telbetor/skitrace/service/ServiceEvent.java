/*
 * Names the messages that pass between LocalizationService, its worker handler and the main
 * handler. Each event travels as its ordinal in Message.what and is turned back with fromOrdinal.
 * Because codes are ordinals, inserting or reordering constants shifts the codes after that point,
 * and UNKNOWN is code 0, the value of an unset what.
 */
package com.telbetor.skitrace.service;

import java.util.EnumSet;

public enum ServiceEvent {

	UNKNOWN,

	LOCATION_INFO,
    UPDATE_STATUS,
    UNAVAILABLE_GPS,
    START_RECORDING,
    STOP_RECORDING,

    GET_FRESH_DATA,		  

    CONNECT,
    DISCONNECT,
    
    START_LIFT_RECORDING,
    STOP_LIFT_RECORDING,
    
    PAUSE_RECORDING,
    
    PUSH_GENERIC_PATH_ADD,
    PUSH_GENERIC_PATH_UPDATE,
    PUSH_GENERIC_PATH_DELETE,
    
    DEACTIVATE_LIFT, 
	RELOAD_USER_DATA_FOR_LIFT,
	
    DEACTIVATE_SLOPE, 
	RELOAD_USER_DATA_FOR_SLOPE,
	
	SET_COUNTERS,
	
	REQUEST_LOCATION_UPDATE,
	START_CONTINUOUS_UPDATE,
	STOP_CONTINUOUS_UPDATE,

	NOTIFY_LICENSE_UPDATE,
	NOFITY_USER_PREFERENCES_UPDATE,	
	NOTIFY_SOFTWARE_UPDATE,
	SET_LICENSE,

	RELOAD_SKILIFTS,
	RELOAD_RESORTS,
	;

	private static ServiceEvent[] valuesByOrdinal = null;
	public static final ServiceEvent fromOrdinal(int ordinal) { 
		if(valuesByOrdinal==null) {
			// EnumSet iterates in declaration order, so index i holds the constant whose ordinal
			// is i.
			EnumSet<ServiceEvent> values = EnumSet.allOf(ServiceEvent.class);

			valuesByOrdinal = new ServiceEvent[values.size()];
			int i = 0;
			for(ServiceEvent value : values) {
				valuesByOrdinal[i++] = value; 
			}
		}

		// An ordinal outside the declared range throws ArrayIndexOutOfBoundsException.
		return valuesByOrdinal[ordinal];
	}

	
	public int getCode() {
		return this.ordinal(); 
	}
	
}
