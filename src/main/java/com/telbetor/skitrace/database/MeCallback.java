/*
 * Stores the user returned by a Facebook me request in the settings of the JobRunner that owns the
 * launching task.
 */
package com.telbetor.skitrace.database;

import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.model.GraphUser;

class MeCallback implements GraphUserCallback {

	final MeRequestTask task;

	MeCallback(MeRequestTask task) {
		this.task = task;
	}
	
	@Override
	public void onCompleted(GraphUser user, Response response) {
		task.owner.settings.setFacebookUser(user);
	}
}
