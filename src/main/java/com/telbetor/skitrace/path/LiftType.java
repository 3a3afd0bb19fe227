/*
 * Lists lift kinds, decodes them from stored integer codes and picks a drawable from a lift's kind
 * and number of places. fromCode maps 0 to 7 onto the constants in declaration order, so a code
 * equals its ordinal, and returns null for anything else. getIconResource uses an exact or
 * threshold match on the place count where a dedicated icon exists. Otherwise it falls back to the
 * kind's generic icon, and UNKNOWN gets a blank one.
 */
package com.telbetor.skitrace.path;

import com.telbetor.skitrace.Drawables;

public enum LiftType
{
	UNKNOWN, CARPET_LIFT, PLATTER_LIFT, CHAIRLIFT, DETACHABLE_CHAIRLIFT, HYBRID_LIFT, GONDOLA_LIFT, AERIAL_TRAMWAY;
	
	public static final LiftType fromCode(int code)
	{
		LiftType ret = null;
		switch (code)
		{
			case 0: ret = UNKNOWN; break;
			case 1: ret = CARPET_LIFT; break;
			case 2: ret = PLATTER_LIFT; break;
			case 3: ret = CHAIRLIFT; break;
			case 4: ret = DETACHABLE_CHAIRLIFT; break;
			case 5: ret = HYBRID_LIFT; break;
			case 6: ret = GONDOLA_LIFT; break;
			case 7: ret = AERIAL_TRAMWAY; break;
		}
		return ret;
	}

	public final int getIconResource(int placesNumber)
	{
		int resourceId;
		switch (this)
		{
			case CARPET_LIFT:
				resourceId = Drawables.ic_carpetlift;
				break;
			case PLATTER_LIFT:
				// Only exactly 2 picks the two-place platter; any other count, including 0, gets
				// the plain icon.
				resourceId = ((placesNumber == 2) ? Drawables.ic_platterlift2 : Drawables.ic_platterlift);
				break;
			case CHAIRLIFT:
				// Counts 1 to 4 have their own icons; 0 or more than 4 gets the generic chairlift.
				switch (placesNumber)
				{
					case 1:
						resourceId = Drawables.ic_chairlift1;
						break;
					case 2:
						resourceId = Drawables.ic_chairlift2;
						break;
					case 3:
						resourceId = Drawables.ic_chairlift3;
						break;
					case 4:
						resourceId = Drawables.ic_chairlift4;
						break;
					default:
						resourceId = Drawables.ic_chairlift;
						break;
				}
				break;
			case DETACHABLE_CHAIRLIFT:
				// Only 4, 6 and 8 match; for example 5 or 10 gets the generic detachable icon.
				switch (placesNumber)
				{
					case 4:
						resourceId = Drawables.ic_detach_chairlift4;
						break;
					case 6:
						resourceId = Drawables.ic_detach_chairlift6;
						break;
					case 8:
						resourceId = Drawables.ic_detach_chairlift8;
						break;
					default:
						resourceId = Drawables.ic_detach_chairlift;
						break;
				}
				break;
			case HYBRID_LIFT:
				// For example, 8 places shows the six-place hybrid and 4 the generic one.
				resourceId = ((placesNumber >= 6) ? Drawables.ic_hybridlift6 : Drawables.ic_hybridlift);
				break;
			case GONDOLA_LIFT:
				// Exact 4, 6 and 8 are matched first; other counts go through the thresholds, so
				// 12 gives the ten-place icon and 5 the generic one.
				switch (placesNumber)
				{
					case 4:
						resourceId = Drawables.ic_gondola4;
						break;
					case 6:
						resourceId = Drawables.ic_gondola6;
						break;
					case 8:
						resourceId = Drawables.ic_gondola8;
						break;
					default:
						// Checks run from 30 downward, so each count gets the largest icon it reaches.
						resourceId = placesNumber >= 30 ? Drawables.ic_gondola30 : placesNumber >= 20 ? Drawables.ic_gondola20 : placesNumber >= 10 ? Drawables.ic_gondola10 : Drawables.ic_gondola;
						break;
				}
				break;
			case AERIAL_TRAMWAY:
				// Checks run from 60 downward, so each count gets the largest icon it reaches.
				resourceId = placesNumber >= 60 ? Drawables.ic_tramway60 : placesNumber >= 30 ? Drawables.ic_tramway30 : Drawables.ic_tramway;
				break;
			case UNKNOWN:
			// The default branch also covers any constant not listed above.
			default:
				resourceId = Drawables.ic_blank;
				break;
		}
		return resourceId;
	}
}
