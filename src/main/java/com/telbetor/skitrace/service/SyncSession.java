package com.telbetor.skitrace.service;

import com.telbetor.skitrace.UserSettings;

/**
 * The user's sign-in and sync state with the app's server, read from the user settings.
 */
public class SyncSession {
	private final UserSettings settings;

	/**
	 * Package-private, so only code in the service package creates a session.
	 */
	SyncSession(UserSettings settings) {
		this.settings = settings;
	}

	/**
	 * Signed in both to Facebook and to the server.
	 */
	public boolean isSynced() {
		return settings.isLoggedInToRemote();
	}

	/**
	 * The version of the last global database download; 0 means never synced.
	 */
	public long getLastSyncTime() {
		return settings.getGlobalDatabaseVersion();
	}

	/**
	 * A server sign-in is due while the Facebook and server login states disagree.
	 */
	public boolean isSignRequired() {
		// This is true in both directions, so being signed in to the server without Facebook also
		// counts as due.
		return settings.isFacebookLoggedIn() != settings.isRemotelyLoggedIn();
	}
}
