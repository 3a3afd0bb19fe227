/*
 * Forwards each Facebook session status callback to SettingsFragment.onSessionStateChanged, the
 * same method onResume calls directly.
 */
package com.telbetor.skitrace.gui;

import com.facebook.Session;
import com.facebook.SessionState;

class SessionCallbackAdapter implements Session.StatusCallback
{
    final SettingsFragment fragment;

    SessionCallbackAdapter(SettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception)
    {
        fragment.onSessionStateChanged(session, state, exception);
    }
}
