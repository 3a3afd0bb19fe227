// Stand-in for the Facebook SDK's SessionState: only the states the app compares against.
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED,
    CLOSED_LOGIN_FAILED
}
