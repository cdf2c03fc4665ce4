// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), beside the
// availability check's stand-in: only the result codes the app and the availability check use.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
