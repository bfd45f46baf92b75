// Stand-in for Google Play services (not served by any registry here): a connection result.
package com.google.android.gms.common;

/**
 * Empty here; the library's class carries an error code and resolution.
 */
public class ConnectionResult {
}
