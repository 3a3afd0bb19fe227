/*
 * Keeps the last verdict in a volatile flag that any thread may read through isValid, while
 * performCheck and destroy share the lazily created service under the object's lock. A check runs
 * at once or is posted after a delay on a handler. Each outcome, including the immediate pass for
 * other packages, goes through notifyResult.
 */
package com.telbetor.skitrace.gui;

import android.content.Context;
import android.os.Handler;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.Edition;
import com.telbetor.skitrace.service.ServiceEvent;

/**
 * Holds the licence validity of the running package; only the PRO edition has a licence to check,
 * through the store's licensing service. Each check ends with NOTIFY_LICENSE_UPDATE posted to the
 * given handler with this checker.
 */
public class LicenseChecker implements LicenseCheckerCallback {
	/**
	 * Volatile because the result callbacks may run on a thread other than the one reading
	 * isValid.
	 */
	private volatile boolean valid;
	/**
	 * Created on the first check of a PRO package and reused until destroy.
	 */
	private com.google.android.vending.licensing.LicenseChecker service = null;
	private Handler handler = null;

	public LicenseChecker(boolean initialValidity) {
		valid = initialValidity;
	}

	public boolean isValid() {
		return valid;
	}

	public synchronized void performCheck(Context context, Handler aHandler) {
		handler = aHandler;
		// Any package other than PRO needs no licence and passes at once.
		if (!AppUtils.getPackageName(Edition.PRO).equals(context.getPackageName())) {
			allow(0);
			return;
		}
		if (service == null)
			service = new com.google.android.vending.licensing.LicenseChecker(context);
		service.checkAccess(this);
	}

	public void scheduleCheck(final Context context, final Handler aHandler, long delaySeconds) {
		// The check later runs on the handler's thread, after the delay in seconds is converted to
		// milliseconds.
		aHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				performCheck(context, aHandler);
			}
		}, delaySeconds * 1000);
	}

	public synchronized void destroy() {
		if (service != null)
			service.onDestroy();
		// Cleared so that a later performCheck builds a fresh service.
		service = null;
	}

	private void notifyResult(boolean isValid) {
		// The flag is set before the message is sent, so a receiver that reads isValid sees the
		// new result.
		valid = isValid;
		if (handler != null)
			handler.obtainMessage(ServiceEvent.NOTIFY_LICENSE_UPDATE.ordinal(), this).sendToTarget();
	}

	@Override
	public void allow(int reason) {
		notifyResult(true);
	}

	@Override
	public void dontAllow(int reason) {
		notifyResult(false);
	}

	/**
	 * An error from the licensing service counts as a denial, just like dontAllow.
	 */
	@Override
	public void applicationError(int errorCode) {
		notifyResult(false);
	}
}
