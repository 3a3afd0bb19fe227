/*
 * Whether a job needs the user signed in; fromCode maps 0 and 1 in declaration order and returns
 * null for any other code.
 */
package com.telbetor.skitrace.path;

public enum JobSign {
    NO_SIGN,
    SIGNED_IN;
    
    public static final JobSign fromCode(int aCode) {
        switch (aCode) {
            case 0:
                return NO_SIGN;
            case 1:
                return SIGNED_IN;
            default:
                return null;
        } 
    }
}
