// Stand-in for the Facebook SDK's Session: signs nobody in. There is no active session until a
// caller opens one with openActiveSessionWithAccessToken (or sets one with setActiveSession).
package com.facebook;

import android.content.Context;

import java.util.Date;

public class Session {

    /**
     * Told about session state changes.
     */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final SessionState state;
    private final AccessToken accessToken;

    private Session(SessionState state, AccessToken accessToken) {
        this.state = state;
        this.accessToken = accessToken;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    /**
     * Replaces the active session; null clears it.
     */
    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Makes an opened session holding the given token the active one, then calls the callback
     * (if any) with OPENED.
     */
    public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
            StatusCallback callback) {
        Session session = new Session(SessionState.OPENED, accessToken);
        setActiveSession(session);
        if (callback != null) {
            callback.call(session, session.getState(), null);
        }
        return session;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public final boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    /**
     * The token text, or null when the session has no token.
     */
    public final String getAccessToken() {
        return accessToken == null ? null : accessToken.getToken();
    }

    /**
     * The token's expiry date, or null when the session has no token or the token has no expiry.
     */
    public final Date getExpirationDate() {
        Date expires = accessToken == null ? null : accessToken.getExpires();
        return expires == null ? null : new Date(expires.getTime());
    }

    @Override
    public String toString() {
        return "Session{state=" + state + "}";
    }
}
