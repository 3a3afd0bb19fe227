/*
 * Stand-in for the store's licensing service, which can't be had here: it always refuses.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** Reason given with every refusal: the licensing service can't be reached. */
    public static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Answers at once on this thread; the library answers later.
        callback.dontAllow(NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
