// Stand-in for Google Play services (not served by any registry here): connection callbacks.
package com.google.android.gms.common;

import android.os.Bundle;

public interface c {
    /** connected */
    void a(Bundle connectionHint);

    /** disconnected */
    void a();
}
