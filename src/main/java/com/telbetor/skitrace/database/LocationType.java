package com.telbetor.skitrace.database;

/**
 * Kinds of location: unknown, resort, or ski lift.
 */
public enum LocationType {
		
		// Loc: unknown
		UNKNOWN, 
		
		// Loc: resorts
		RESORT,
		
		// Loc: ski lifts
		SKILIFT,
	}
