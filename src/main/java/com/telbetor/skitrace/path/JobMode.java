/*
 * Job CPU mode; fromCode maps codes 0 and 1 in declaration order and returns null for any other
 * code.
 */
package com.telbetor.skitrace.path;

public enum JobMode {
    NORMAL,
    INTENSIVE;
    
    public static final JobMode fromCode(int aCode) {
        switch (aCode) {
            case 0:
                return NORMAL;
            case 1:
                return INTENSIVE;
            default:
                return null;
        }
    }
}
