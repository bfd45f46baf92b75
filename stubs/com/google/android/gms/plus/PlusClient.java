// Stand-in for Google Play services (not served by any registry here): the +1 client and its
// builder. It talks to no server; connecting and disconnecting only report to the callbacks.
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class PlusClient {
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    PlusClient(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void connect() {
        // Connects at once, calling onConnected before returning; the library connects
        // asynchronously.
        connected = true;
        callbacks.onConnected(null);
    }

    public void disconnect() {
        connected = false;
        callbacks.onDisconnected();
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final ConnectionCallbacks callbacks;

        /**
         * The failure listener is ignored, so onConnectionFailed never fires.
         */
        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failureListener) {
            this.callbacks = callbacks;
        }

        public Builder clearScopes() {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(callbacks);
        }
    }
}
