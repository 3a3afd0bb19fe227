/*
 * Activity type, with an icon resource for each kind. Settings store it as its ordinal and read it
 * back through fromValue, so the declaration order fixes what each stored number means.
 */
package com.telbetor.skitrace;

public enum Sport {
    UNKNOWN,
    SKI,
    SNOWBOARD,
    BIKE;

    /**
     * Inverse of ordinal(): 0 to 3 follow the declaration order, and any other value gives null.
     * Reordering the constants would change the meaning of values already saved.
     */
    public static final Sport fromValue(int value) {
        switch (value) {
        case 0:
            return UNKNOWN;
        case 1:
            return SKI;
        case 2:
            return SNOWBOARD;
        case 3:
            return BIKE;
        }
        return null;
    }

    /**
     * UNKNOWN falls to the default branch and gets the blank icon.
     */
    public final int getIconResId() {
        switch (this) {
        case SKI:
            return Drawables.ic_ski;
        case SNOWBOARD:
            return Drawables.ic_snowboard;
        case BIKE:
            return Drawables.ic_bike;
        default:
            return Drawables.ic_blank;
        }
    }

    /**
     * Prints, for example, Sport[value=SKI].
     */
    @Override
    public String toString() {
        String label = "";
        switch (this) {
        case UNKNOWN:
            label = "UNKNOWN";
            break;
        case SKI:
            label = "SKI";
            break;
        case SNOWBOARD:
            label = "SNOWBOARD";
            break;
        case BIKE:
            label = "BIKE";
            break;
        }
        return "Sport[value=" + label + "]";
    }
}
