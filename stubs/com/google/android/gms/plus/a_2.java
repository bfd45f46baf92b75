// Stand-in for Google Play services (not served by any registry here): the availability check.
package com.google.android.gms.plus;

import android.content.Context;

public final class a_2 {
    /** 0: Play services available. The stand-in always is. */
    public static int a(Context context) {
        return 0;
    }
}
