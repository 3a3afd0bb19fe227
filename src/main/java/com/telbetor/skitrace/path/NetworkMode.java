/*
 * Network need of a job, from none through normal to intensive; fromCode maps 0, 1 and 2 in
 * declaration order and returns null for any other code.
 */
package com.telbetor.skitrace.path;

public enum NetworkMode {
    NO_NETWORK,
    NORMAL,
    INTENSIVE;
 
    public static final NetworkMode fromCode(int aCode) {
        switch (aCode) {
            case 0:
                return NO_NETWORK;
            case 1:
                return NORMAL;
            case 2:
                return INTENSIVE;
            default:
                return null;
        }
    }
}
