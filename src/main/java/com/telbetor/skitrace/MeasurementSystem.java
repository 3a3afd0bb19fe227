/*
 * The unit system choice, which settings save as "metric" or "imperial".
 */
package com.telbetor.skitrace;

public enum MeasurementSystem {
	METRIC,
	IMPERIAL;
}
