/*
 * Binder returned from onBind so clients in the same process can call the running
 * LocalizationService directly.
 */
package com.telbetor.skitrace.service;

import android.os.Binder;

public class LocalBinder extends Binder {
	final LocalizationService service;
	
	public LocalBinder(LocalizationService service) {
		this.service = service;
	}

	public LocalizationService getService() {
		return service;
	}
}
