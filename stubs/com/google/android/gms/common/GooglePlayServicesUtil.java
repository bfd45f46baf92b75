// Stand-in for Google Play services (not served by any registry here): the availability check.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    /** 0: Play services available. The stand-in always is. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
