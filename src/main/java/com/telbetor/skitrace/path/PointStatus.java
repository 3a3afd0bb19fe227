/*
 * Status values that an AnnotatedPoint carries; the constants hold no data.
 */
package com.telbetor.skitrace.path;

public enum PointStatus
{
	RECORDED, 
	INACCURATE_AGAINST_DISTANCE,
	 INNACURATE_AGAINST_NEXT,
	 COLINEAR_WITH_NEIGHTBOORS
}
