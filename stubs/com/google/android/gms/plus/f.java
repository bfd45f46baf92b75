// Stand-in for Google Play services (not served by any registry here): the +1 click listener.
package com.google.android.gms.plus;

public interface f {
}
