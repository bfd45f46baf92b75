// Stand-in for Google Play services (not served by any registry here): the +1 client. It talks to
// no server; connecting and disconnecting only report to the callbacks.
package com.google.android.gms.plus;

import com.google.android.gms.common.c;

public class b {
    private final c callbacks;
    private boolean connected;

    b(c callbacks) {
        this.callbacks = callbacks;
    }

    /** connect */
    public void a() {
        connected = true;
        callbacks.a(null);
    }

    /** disconnect */
    public void c() {
        connected = false;
        callbacks.a();
    }

    public boolean isConnected() {
        return connected;
    }
}
