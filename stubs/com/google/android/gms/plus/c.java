// Stand-in for Google Play services (not served by any registry here): the +1 client builder.
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.d;

public class c {
    private final com.google.android.gms.common.c callbacks;

    public c(Context context, com.google.android.gms.common.c callbacks, d failureListener) {
        this.callbacks = callbacks;
    }

    public c a() {
        return this;
    }

    public b b() {
        return new b(callbacks);
    }
}
