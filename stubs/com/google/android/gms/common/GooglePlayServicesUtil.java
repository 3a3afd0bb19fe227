// Stand-in for Google Play services' GooglePlayServicesUtil: gives a short plain legal notice.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Map services are not included in this build, so there are no map license notices.";
    }
}
