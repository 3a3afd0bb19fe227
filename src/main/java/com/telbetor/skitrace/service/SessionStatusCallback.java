/*
 * Session status callback that, for any state or exception, schedules an immediate
 * CHECK_USER_SESSION job on the service's gateway and reports the error if scheduling fails.
 */
package com.telbetor.skitrace.service;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.path.JobType;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.IOException;

class SessionStatusCallback implements Session.StatusCallback {

	final LocalizationService service;
	
	SessionStatusCallback(LocalizationService service) {
		this.service = service;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		try {
			// submit check job immediately
			service.gateway.scheduleJobNow(JobType.CHECK_USER_SESSION, 0); 
		} catch (IOException e) {
			AppUtils.reportError(e);
		}
	}

}
