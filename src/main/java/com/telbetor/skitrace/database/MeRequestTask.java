/*
 * Builds a me request for its session, passing a MeCallback that points back at this task, and
 * starts it with executeAsync, so run returns before any user arrives.
 */
package com.telbetor.skitrace.database;

import com.facebook.Request;
import com.facebook.Session;

/**
 * Requests the current Facebook user asynchronously.
 */
class MeRequestTask implements Runnable {
	
	final JobRunner owner;
	private final Session session;

	MeRequestTask(JobRunner owner, final Session session) {
		this.owner = owner;
		this.session = session;
	}

	@Override
	public void run() {
        Request request = Request.newMeRequest(session, new MeCallback(this));
        request.executeAsync();
	}
}
