// Stand-in for Google Play services' availability check, GooglePlayServicesUtilLight
// (com.google.android.gms.common); the real one checks the Play services app of a device: here
// Play services count as available when their package, com.google.android.gms, is installed.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtilLight {
    static final String GMS_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException ex) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
