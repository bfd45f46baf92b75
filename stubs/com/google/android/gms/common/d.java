// Stand-in for Google Play services (not served by any registry here): connection failure listener.
package com.google.android.gms.common;

public interface d {
    void a(a_2 connectionResult);
}
